/*
 * Edits one frequency sweep, either new or taken out of the received list, previews it against the
 * display ranges and returns the updated sweep list as the activity result. onCreate removes an
 * edited sweep from sweeps and remembers its position in editIndex; buildSweepViews wires the two
 * bound fields to previewSweep, which rewrites the shared preview range on every change.
 * onApplyClicked validates the input, puts it back at the remembered position or at the end, then
 * clamps or splits it against displaySections. A split is returned only after the user confirms a
 * dialog, so the pending list waits in splitSweeps, which is saved across recreation for
 * onButtonClicked to use.
 */
package com.talvero.activities;

import com.talvero.R;
import app.band.IntRange;
import app.dialogs.AlertDialogFragment;
import app.dialogs.DialogClickListener;

import app.io.RadarUtils;

import app.io.DualTextWatcher;

import app.bluetooth.BaseActivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talvero.views.PreviewCustomSweepsView;

import app.base.BaseDialogFragment;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class CustomSweepActivity extends BaseActivity implements DialogClickListener {
    /**
     * Sweeps as received, minus the one being edited; onApplyClicked works on a copy, so a
     * rejected apply leaves this list unchanged.
     */
    public ArrayList sweeps;
    public EditText lowerInput, upperInput;
    /**
     * Position the edited sweep had in the list, or -1 for a new sweep; used to put the result
     * back in the same place.
     */
    public int editIndex = -1;
    /**
     * minSweeps is checked only when the input is left empty; maxSweeps only when an input must be
     * split.
     */
    public int maxSweeps, minSweeps;
    /**
     * The list built by a split, held until the split dialog's button returns it.
     */
    private ArrayList splitSweeps;

    /**
     * Sections each sweep end must fall into; they are also listed in the prompt text.
     */
    public List displaySections;

    /**
     * Writes the parsed bounds into editSweep itself, the one IntRange every preview view was
     * given at build time, then hands it to each view again so they redraw.
     */
    public static void previewSweep(IntRange editSweep, PreviewCustomSweepsView[] sweeps, EditText lowerInput, EditText upperInput) {
        int lowerFreq = RadarUtils.parseFrequencyInput(lowerInput);
        int upperFreq = RadarUtils.parseFrequencyInput(upperInput);

        editSweep.set(lowerFreq, upperFreq);
        for (PreviewCustomSweepsView sweep : sweeps) {
            sweep.setPreviewRange(editSweep);
        }
    }

    @Override
    public void onButtonClicked(BaseDialogFragment dialog, DialogInterface d, int buttonClicked) {
        String dialogTag = dialog.getTag();
        // Only the split dialog's tag leads to a return; the error dialogs use a different tag and
        // do nothing here.
        if ("SPLITS_SWEEPS_DIALOG_TAG".equals(dialogTag)) {
            returnSweeps(splitSweeps);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return false;
    }

    @Override
    public void onResumeFragments() {
        super.onResumeFragments();
        // The split dialog finds this activity through its host again after a recreate, so its
        // button still returns the sweeps.
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a split still pending in its dialog survives recreation; onCreate restores it
        // before building the layout.
        outState.putParcelableArrayList("splitSweeps", splitSweeps);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            splitSweeps = savedInstanceState.getParcelableArrayList("splitSweeps");
        }
        setContentView(R.layout.activity_custom_sweep);
        setupToolbar();

        //Get the intent and the parameters from the intent
        Intent callerIntent = getIntent();

        //Set the title of this activity
        setTitle(callerIntent.getStringExtra("com.talvero.activities.EXTRA_ACTIVITY_TITLE"));
        //Get the current sweeps
        sweeps = callerIntent.getParcelableArrayListExtra("com.talvero.activities.EXTRA_SWEEPS");
        //Check if the user is editing an existing sweep
        IntRange editSweep = callerIntent.getParcelableExtra("com.talvero.activities.EXTRA_EDIT_SWEEP");

        //If the's no existing sweep, then make an empty one
        if (editSweep == null) {
            // A new sweep starts as an empty IntRange, whose bounds also seed the field hints.
            editSweep = new IntRange();
        } else {
            //If there was an existing sweep, then we need to remove it from our list until the user presses apply/done
            editIndex = sweeps.indexOf(editSweep);
            // indexOf finds the sweep by equals, and editIndex keeps that position so
            // onApplyClicked can reinsert the result there.
            sweeps.remove(editIndex);
        }

        //We want to show the currently chosen sweeps, so add these as IntRanges
        List customSweepRanges = new ArrayList();
        // A separate list holding the same elements is what the preview views receive.
        customSweepRanges.addAll(sweeps);

        //Get the ranges to show from the intent that launched us
        ArrayList displayRanges = callerIntent.getParcelableArrayListExtra("com.talvero.activities.EXTRA_DISPLAY_RANGES");
        displaySections = callerIntent.getParcelableArrayListExtra("com.talvero.activities.EXTRA_DISPLAY_SWEEP_SECTIONS");
        // Defaults of 6 and 1 apply when the caller sends no limits.
        maxSweeps = callerIntent.getIntExtra("EXTRA_MAX_SWEEPS", 6);
        minSweeps = callerIntent.getIntExtra("EXTRA_MIN_SWEEPS", 1);

        buildSweepViews(displayRanges, editSweep, customSweepRanges, displaySections);
    }

    public final void buildSweepViews(List displayRanges, IntRange editSweep, List customSweeps, List displaySections) {
        //Preview panels
        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout rangeBoxContainer = (LinearLayout) findViewById(R.id.linlay_frequency_ranges_container);

        PreviewCustomSweepsView[] rangeViews = new PreviewCustomSweepsView[displayRanges.size()];
        for (int i = 0; i < rangeViews.length; i++) {
            PreviewCustomSweepsView rangeView = (PreviewCustomSweepsView) inflater.inflate(R.layout.preview_custom_sweeps_view, rangeBoxContainer, false);
            // Every view gets the same editSweep object, which previewSweep later changes in
            // place.
            rangeView.setPreviewRange(editSweep);
            rangeView.setFrequencies((IntRange) displayRanges.get(i));
            rangeView.setSweepRanges(customSweeps);
            rangeBoxContainer.addView(rangeView);
            rangeViews[i] = rangeView;
        }

        // Bounds are shown divided by 1000 with three decimals, e.g. 24125 becomes "24.125".
        NumberFormat freqFormat = new DecimalFormat("##.000");

        lowerInput = (EditText) findViewById(R.id.edittxt_sweep_lower_bound);
        // Current bounds appear as hints rather than text, so both fields start empty.
        lowerInput.setHint(freqFormat.format(editSweep.low / 1000f));

        upperInput = (EditText) findViewById(R.id.edittxt_sweep_upper_bound);
        upperInput.setHint(freqFormat.format(editSweep.high / 1000f));

        // Any change to either field re-parses both and refreshes all previews.
        new DualTextWatcher(lowerInput, upperInput).setListener((lower, upper) -> {
            previewSweep(editSweep, rangeViews, lower, upper);
        });

        StringBuilder ranges = new StringBuilder();
        // One numbered line per section, e.g. "1. 24.000 to 24.250"; trim later drops the final
        // newline.
        for (int i = 0; i < displaySections.size(); i++) {
            IntRange range = (IntRange) displaySections.get(i);
            ranges.append(i + 1);
            ranges.append(". ");
            ranges.append(freqFormat.format(range.low / 1000D));
            ranges.append(" to ");
            ranges.append(freqFormat.format(range.high / 1000D));
            ranges.append("\n");
        }

        TextView isolateSweepText = (TextView) findViewById(R.id.txt_isolate_sweep_question);
        isolateSweepText.setText(getString(R.string.show_sweep_ranges, ranges.toString().trim()));
    }

    /**
     * Sends the given list back as EXTRA_SWEEPS with RESULT_OK and closes the screen.
     */
    public final void returnSweeps(ArrayList sweeps) {
        Intent successIntent = new Intent();
        successIntent.putParcelableArrayListExtra("com.talvero.activities.EXTRA_SWEEPS", sweeps);
        setResult(RESULT_OK, successIntent);
        finish();
    }

    /**
     * Resets both hints to zero and empties both fields.
     */
    public void onClearSweepClicked(View v) {
        lowerInput.setHint("0.000");
        upperInput.setHint("0.000");

        lowerInput.setText("");
        upperInput.setText("");
    }


    public void onApplyClicked(View v) {
        // A copy, so this.sweeps stays as it was whenever a check fails and the user stays on the
        // screen.
        ArrayList sweeps = new ArrayList(this.sweeps);
        int lowerFreq = RadarUtils.parseFrequencyInput(lowerInput);
        int upperFreq = RadarUtils.parseFrequencyInput(upperInput);
        IntRange userInput = new IntRange(lowerFreq, upperFreq);

        //If the user didn't enter anything, we should consider that acceptable as they might have just viewed the preset sweeps
        if (userInput.isUnset()) {
            // Empty input returns the existing list unchanged if it holds at least minSweeps; when
            // editing, that list no longer contains the removed sweep.
            if (sweeps.size() < minSweeps) {
                new AlertDialogFragment.AlertDialogBuilder(this)
                        .setTitleRes(R.string.DIALOG_TITLE_ERROR)
                        .setMessageFormat(R.string.DIALOG_MESSAGE_MIN_N_SWEEPS, minSweeps)
                        .setPositiveButtonRes(R.string.BUTTON_OK).show(getSupportFragmentManager(), "com.talvero.activities.SWEEP_ERROR_DIALOG_TAG");
                return;
            }

            returnSweeps(sweeps);
            return;
        }

        // A spanless range and a point range get different messages; the point case uses a plain
        // AlertDialog instead of the fragment builder.
        if (!userInput.hasSpan()) {
            new AlertDialogFragment.AlertDialogBuilder(this)
                    .setTitleRes(R.string.DIALOG_TITLE_ERROR)
                    .setMessageRes(R.string.message_sweep_must_have_size)
                    .setPositiveButtonRes(R.string.BUTTON_OK).show(getSupportFragmentManager(), "com.talvero.activities.SWEEP_ERROR_DIALOG_TAG");
            return;
        } else if (userInput.isPoint()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.DIALOG_TITLE_ERROR)
                    .setMessage(R.string.message_sweep_must_have_size_notice)
                    .setPositiveButton(R.string.BUTTON_OK, null)
                    .show();
            return;
        }

        // Reinserting at the edited position keeps the sweep order; new sweeps go to the end.
        if (editIndex != -1) {
            sweeps.add(editIndex, userInput);
        } else {
            sweeps.add(userInput);
        }

        //See which sections were selected
        IntRange sweepLowSection = null;
        IntRange sweepHighSection = null;
        // If sections overlap, the last section containing each end is the one kept.
        for (int i = 0, size = displaySections.size(); i < size; i++) {
            IntRange section = (IntRange) displaySections.get(i);

            if (section.contains(userInput.low)) {
                sweepLowSection = section;
            }

            if (section.contains(userInput.high)) {
                sweepHighSection = section;
            }
        }

        //If both are null, we have an invalid range
        if (sweepLowSection == null && sweepHighSection == null) {
            // The insertion is undone before the error is shown.
            sweeps.remove(userInput);

            new AlertDialogFragment.AlertDialogBuilder(this)
                    .setTitleRes(R.string.DIALOG_TITLE_ERROR)
                    .setMessageRes(R.string.error_invalid_sweep_range)
                    .setPositiveButtonRes(R.string.BUTTON_OK).show(getSupportFragmentManager(), "com.talvero.activities.SWEEP_ERROR_DIALOG_TAG");
            return;
        }

        //If only the low is null, clamp the low end to the section of the high end
        if (sweepLowSection == null) {
            // With sections 24000–24250 and 33400–36000, input 23900–24100 has only its high end
            // inside a section, so its low becomes 24000.
            userInput.low = sweepHighSection.low;
        }
        //If only the high is null, clamp the high end to the section of the low end
        else if (sweepHighSection == null) {
            // Likewise input 24100–24400 keeps its low end's section and its high becomes 24250.
            userInput.high = sweepLowSection.high;
        }
        //If they are not the same section, split the sweeps
        else if (sweepLowSection != sweepHighSection) {
            // maxSweeps counts the sweeps still allowed: the split part needs one of them, and a
            // new sweep one more.
            if (maxSweeps < (editIndex == -1 ? 2 : 1)) {
                sweeps.remove(userInput);
                new AlertDialog.Builder(this)
                        .setTitle(R.string.DIALOG_TITLE_ERROR)
                        .setMessage(R.string.DIALOG_MESSAGE_CANT_EXCEED_SWEEP_LIMIT)
                        .setPositiveButton(R.string.BUTTON_OK, null)
                        .setCancelable(true)
                        .show();
                return;
            }

            // With the sections above, input 24100–34000 spans both, so userInput becomes
            // 24100–24250 and a new sweep 33400–34000 is added.
            int originalHigh = userInput.high;
            userInput.setHigh(sweepLowSection.high);

            if (editIndex != -1) {
                // The split part goes right after the edited sweep, or at the end for a new one.
                sweeps.add(editIndex + 1, new IntRange(sweepHighSection.low, originalHigh));
            } else {
                sweeps.add(new IntRange(sweepHighSection.low, originalHigh));
            }

            // Held until the user taps OK in the split dialog, where onButtonClicked returns it.
            splitSweeps = sweeps;
            new AlertDialogFragment.AlertDialogBuilder(this)
                    .setTitleRes(R.string.title_sweep_splits)
                    .setMessageRes(R.string.message_sweep_splits)
                    .setPositiveButtonRes(R.string.BUTTON_OK).show(getSupportFragmentManager(), "SPLITS_SWEEPS_DIALOG_TAG");
            return;
        }

        // Reached when both ends lie in the same section or one end was clamped.
        returnSweeps(sweeps);
    }
}
