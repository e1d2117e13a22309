/*
 * Shows a non-cancelable alert with an OK button. It closes when OK is tapped or five seconds
 * after the fragment starts, whichever comes first. Both paths go through notifyDismissed, which
 * blocks upgrades on the DeviceManager, dismisses the dialog and informs a DismissListener. Only
 * the OK path stores the current time in private preferences. shouldShowPromo reads that time back
 * so callers can skip the dialog for the rest of that calendar day.
 */
package app.flags;

import com.talvero.R;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;

import androidx.appcompat.app.AlertDialog;

import com.talvero.controllers.DeviceManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class PromoDialogFragment extends DialogFragment {

    /**
     * Runs on the main looper so the timeout callback reaches the fragment on the UI thread;
     * onStop clears every pending message on this handler.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    public static PromoDialogFragment newInstance() {
        return new PromoDialogFragment();
    }

    public static void saveDismissTime(Context context, long timeInMillis) {
        final SharedPreferences prefs = context.getSharedPreferences("ValentinePreferences", Context.MODE_PRIVATE);
        prefs.edit().putLong("LAST_TIME_DISMISSED", timeInMillis).apply();
    }

    /**
     * Returns true when no dismiss time was ever saved, because the default 0 is not today, or
     * when the saved time falls on another day. A timeout saves nothing, so it does not suppress
     * the promo.
     */
    public static boolean shouldShowPromo(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("ValentinePreferences", Context.MODE_PRIVATE);
        final long lastTimeDismissed = prefs.getLong("LAST_TIME_DISMISSED", 0);
        final boolean dismissedToday = DateUtils.isToday(lastTimeDismissed);
        return dismissedToday == false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reposted on every start, so a dialog stopped at 3 seconds and then restarted waits a
        // fresh 5 seconds.
        handler.postDelayed(() -> onDelayExpired(), 5 * 1000);
    }

    @Override
    public void onStop() {
        super.onStop();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.promo_dialog_title);
        builder.setMessage(R.string.promo_dialog_message);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> onConfirmClicked(dialog, which));
        return builder.create();
    }

    public final void notifyDismissed() {
        // Upgrade blocking happens before dismissal and the listener call, on both the OK path and
        // the timeout path.
        DeviceManager.getInstance(getContext()).setUpgradeBlocked(true);
        dismiss();
        final Fragment parent = getParentFragment();
        // The parent fragment takes precedence over the host activity; if neither implements
        // DismissListener, no one is informed.
        if (parent instanceof DismissListener) {
            ((DismissListener)parent).onDismissed(this);
        } else {
            final FragmentActivity hostActivity = getActivity();
            if (hostActivity instanceof DismissListener) {
                ((DismissListener)hostActivity).onDismissed(this);
            }
        }
    }

    public final void onConfirmClicked(DialogInterface dialog, int which) {
        saveDismissTime(getContext(), System.currentTimeMillis());
        notifyDismissed();
    }

    public final void onDelayExpired() {
        notifyDismissed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes and not cancelable by back press or an outside
        // touch, so it ends only through notifyDismissed.
        setRetainInstance(true);
        setCancelable(false);
    }

    public interface DismissListener {

        void onDismissed(DialogFragment fragment);

    }
}
