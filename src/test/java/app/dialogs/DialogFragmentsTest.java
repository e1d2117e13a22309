/*
 * Shows the app's alert and text-input dialog fragments over a bare host activity and checks what
 * reaches the host. The host implements both listener interfaces and records each callback as a
 * string in events, which the tests compare with expected lists.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.talvero.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.base.BaseDialogFragment;

@RunWith(RobolectricTestRunner.class)
public class DialogFragmentsTest {

    public static class Host extends FragmentActivity
            implements DialogClickListener, TextInputDialogFragment.InputListener {
        /**
         * Callbacks in arrival order: a button click is stored as TAG:button and a submitted input
         * as input:TEXT.
         */
        final List<String> events = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Set before super.onCreate so the theme is in place before the activity or its
            // dialogs inflate anything.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onButtonClicked(BaseDialogFragment dialog, DialogInterface which, int whichButton) {
            events.add(dialog.getDialogTag() + ":" + whichButton);
        }

        @Override
        public void onInputSubmitted(TextInputDialogFragment dialog, CharSequence text) {
            events.add("input:" + text);
            // Answers every submission with an error, so the second test can check that a rejected
            // input leaves the dialog open with the error on its field.
            dialog.showError("taken");
        }
    }

    private static Host startHost() {
        // setup() runs create, start and resume, so fragments can be shown right away.
        return Robolectric.buildActivity(Host.class).setup().get();
    }

    @Test
    public void alertButtonReachesTheHostUnderTheDialogTag() {
        Host host = startHost();
        AlertDialogFragment dialog = new AlertDialogFragment.AlertDialogBuilder(host)
                .setTitle("Connection lost").setPositiveButtonRes(R.string.reconnect).setNegativeButtonRes(R.string.ok)
                .show(host.getSupportFragmentManager(), "CONNECTION");
        // The fragment transaction from show() runs on the main looper, and idling it creates the
        // dialog; without this, getDialog() would still be null.
        ShadowLooper.idleMainLooper();

        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs anything the click posted before events is read.
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("CONNECTION:" + DialogInterface.BUTTON_NEGATIVE), host.events);
    }

    @Test
    public void submitSendsTheHintForEmptyTextAndKeepsTheDialogForItsError() {
        Host host = startHost();
        TextInputDialogFragment.TextInputBuilder builder = new TextInputDialogFragment.TextInputBuilder(host);
        builder.title = "Profile name";
        builder.hint = "Highway";
        builder.positiveText = "Save";
        // The text field is left empty, so the submission the host receives is the hint.
        TextInputDialogFragment dialog = builder.show(host.getSupportFragmentManager(), "NAME");
        ShadowLooper.idleMainLooper();

        AlertDialog shown = (AlertDialog) dialog.getDialog();
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("input:Highway"), host.events);
        // Still shown because the host set an error rather than accepting the input.
        assertTrue(shown.isShowing());
        assertEquals("taken", dialog.editText.getError().toString());
    }
}
