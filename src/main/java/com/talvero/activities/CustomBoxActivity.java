/*
 * Lets the user edit the frequency bounds of a band's custom boxes and returns the edited list as
 * the activity result. onCreate reads display ranges, custom boxes and police boxes from the
 * launching intent, clones each custom box into editedBoxes, and builds one range view per display
 * range plus one pair of bound fields per box. Typing in either field of a pair updates the
 * matching edited box and redraws the range views. When a field loses focus it is validated, and
 * Apply validates every box before returning. The per-box lists and the field arrays share one
 * indexing, so position i ties together the fields, the edited box, the received box and the
 * police box.
 */
package com.talvero.activities;

import com.talvero.R;
import app.alerts3.AlertProfile;
import app.band.IntRange;
import app.io.RadarUtils;
import app.radar.model.Band;

import app.io.DualTextWatcher;

import app.bluetooth.BaseActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.talvero.views.FrequencyRangeView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class CustomBoxActivity extends BaseActivity {
    public Band band;
    /**
     * List of IntRange values the boxes are checked against; it sets how many range views exist
     * and is the reference for every in-band check.
     */
    public List displayRanges;
    /**
     * Boxes as received; applyBoundsChange reads their bounds as a fallback when a field is empty,
     * and nothing here edits them.
     */
    public List customBoxes;
    /**
     * Indexed like the boxes; an edited box is marked primary when its range equals the police box
     * at the same index.
     */
    public List policeBoxes;
    /**
     * Working copies that every edit and every validation targets, and that Apply returns.
     */
    public List editedBoxes;

    /**
     * Filled by buildRangeViews; lowerEdits[i] and upperEdits[i] belong to box i, and identity
     * lookups in these arrays recover i from a field.
     */
    public FrequencyRangeView[] rangeViews;
    public EditText[] lowerEdits, upperEdits;
    public TextView statusText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_box);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowHomeEnabled(true);
        bar.setHomeAsUpIndicator(R.drawable.ic_arrow_down_black_24dp);

        statusText = (TextView) findViewById(R.id.txt_custom_box_status);

        Intent argIntent = getIntent();
        displayRanges = argIntent.getParcelableArrayListExtra("EXTRA_DISPLAY_RANGES");
        customBoxes = argIntent.getParcelableArrayListExtra("EXTRA_CUSTOM_BOXES");
        editedBoxes = new ArrayList();

        // The clone() results are what the user edits, so the received list can still supply
        // fallback bounds for empty fields.
        for (int i = 0; i < customBoxes.size(); i++) {
            editedBoxes.add(((AlertProfile) customBoxes.get(i)).clone());
        }

        policeBoxes = argIntent.getParcelableArrayListExtra("EXTRA_POLICE_BOXES");

        band = RadarUtils.getBandFromIntent(argIntent);
        bar.setTitle(getString(R.string.BAND_BOX_FORMAT, band.toString()));
        // Passing editedBoxes hands the range views the same list that applyBoundsChange changes.
        buildRangeViews(band, displayRanges, editedBoxes);
    }

    public final void buildRangeViews(Band band, List displayRanges, List customBoxes) {
        LinearLayout rangeBoxContainer = (LinearLayout) findViewById(R.id.linlay_frequency_ranges_container);
        LayoutInflater inflater = LayoutInflater.from(this);

        rangeViews = new FrequencyRangeView[displayRanges.size()];
        for (int i = 0; i < rangeViews.length; i++) {
            FrequencyRangeView rangeView = (FrequencyRangeView) inflater.inflate(R.layout.frequency_range_view, rangeBoxContainer, false);
            rangeView.setFrequencies((IntRange) displayRanges.get(i));
            // Every view gets the same box list, so invalidating them after an edit is what makes
            // the new bounds show.
            rangeView.setCustomBoxes(customBoxes);
            rangeBoxContainer.addView(rangeView);

            rangeViews[i] = rangeView;
        }

        LinearLayout boxLayouts = (LinearLayout) findViewById(R.id.linlay_custom_boxes);

        //Create the views for each custom box
        DecimalFormat freqFormat = new DecimalFormat("#.000");

        // Sized to the box count; slot i stays tied to box i for the lifetime of the screen.
        lowerEdits = new EditText[customBoxes.size()];
        upperEdits = new EditText[customBoxes.size()];

        for (int i = 0, size = customBoxes.size(); i < size; i++) {
            AlertProfile box = (AlertProfile) customBoxes.get(i);

            LinearLayout boxLayout = (LinearLayout) inflater.inflate(R.layout.custom_box_layout, boxLayouts, false);
            TextView boxLabel = (TextView) boxLayout.findViewById(R.id.txt_custom_box_label);

            // With a single box the label carries no number; otherwise boxes are numbered from 1,
            // so the second of three reads "... Box 2:".
            if (size == 1) {
                boxLabel.setText(String.format("%s Box:", band.toString()));
            } else {
                boxLabel.setText(String.format("%s Box %d:", band.toString(), i+1));
            }

            final EditText lowerEdit = (EditText) boxLayout.findViewById(R.id.edittxt_frequency_lower_bound);
            final EditText upperEdit = (EditText) boxLayout.findViewById(R.id.edittxt_frequency_upper_bound);

            lowerEdits[i] = lowerEdit;
            upperEdits[i] = upperEdit;

            // A null box leaves both fields with their layout defaults, but they are still stored,
            // added to the layout and given listeners.
            if (box != null) {
                if (box.enabled) {
                    // Stored bounds are integers shown divided by 1000 with three decimals, e.g. a
                    // low of 33400 is shown as "33.400".
                    lowerEdit.setText(freqFormat.format(box.frequencyRange.low / 1000f));
                    lowerEdit.setHint(R.string.EDIT_TXT_LOW_FREQ_BOX_HINT);
                    lowerEdit.setEnabled(true);
                    upperEdit.setText(freqFormat.format(box.frequencyRange.high / 1000f));
                    upperEdit.setHint(R.string.EDIT_TXT_HIGH_FREQ_BOX_HINT);
                    upperEdit.setEnabled(true);
                } else {
                    // A disabled box shows the NO text in both fields and locks them, so no bounds
                    // can be typed for it.
                    lowerEdit.setText(R.string.NO);
                    lowerEdit.setEnabled(false);
                    upperEdit.setText(R.string.NO);
                    upperEdit.setEnabled(false);
                }
            }

            boxLayouts.addView(boxLayout);

            // Validation runs only when a field loses focus, not on each keystroke.
            lowerEdit.setOnFocusChangeListener((View v, boolean hasFocus) -> onFieldFocusChanged(v, hasFocus));
            upperEdit.setOnFocusChangeListener((View v, boolean hasFocus) -> onFieldFocusChanged(v, hasFocus));

            // The watcher reports both fields of the pair together, so applyBoundsChange always
            // reads the current low and high text.
            new DualTextWatcher(lowerEdit, upperEdit).setListener((lower, upper) -> {
                applyBoundsChange(lower, upper);
            });
        }
    }

    /**
     * Compares by reference rather than equals and returns -1 when the view is not in the array,
     * including for an empty array.
     */
    public static int indexOfView(View view, View[] views) {
        for (int i = 0; i < views.length; i++) {
            if (view == views[i]) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns true at the first range containing freq; an empty list gives false, so every bound
     * would then fail the band checks.
     */
    public static boolean isInAnyRange(int freq, List displayRanges) {
        for (int i = 0; i < displayRanges.size(); i++) {
            IntRange range = (IntRange) displayRanges.get(i);

            if (range.contains(freq)) {
                return true;
            }
        }

        return false;
    }

    public final void applyBoundsChange(EditText editLow, EditText editHigh) {
        // Only the lower field is looked up; its index also addresses the matching upper field and
        // box.
        int index = indexOfView(editLow, lowerEdits);

        if (index == -1) {
            Log.e("CustomBoxActivity", "Some how, we didn't find the index of " + editLow);
            return;
        }

        AlertProfile originalBoxProfile = (AlertProfile) customBoxes.get(index);

        // An empty field falls back to the bound of the box as received, not the last edited
        // value; e.g. clearing the low field of a box received as 33400–36000 sets the edited low
        // back to 33400.
        int newLow = editLow.getText().length() != 0 ? RadarUtils.parseFrequencyInput(editLow) : originalBoxProfile.frequencyRange.low;
        int newHigh = editHigh.getText().length() != 0 ? RadarUtils.parseFrequencyInput(editHigh) : originalBoxProfile.frequencyRange.high;

        AlertProfile editedBox = (AlertProfile) editedBoxes.get(index);
        editedBox.frequencyRange.set(newLow, newHigh);
        // Expects policeBoxes to hold an entry at this index; primary becomes true only when the
        // edited range equals that police range.
        editedBox.primary = ((IntRange) policeBoxes.get(index)).equals(editedBox.frequencyRange);

        // The range views draw from editedBoxes, so invalidating all of them picks up the new
        // bounds.
        for (int i = 0; i < rangeViews.length; i++) {
            rangeViews[i].invalidate();
        }
    }

    public final void onFieldFocusChanged(View view, boolean hasFocus) {
        //when a field loses focus...
        if (!hasFocus) {
            EditText edit = (EditText) view;
            validateField(edit);
        }
    }

    /**
     * Clears any earlier error before the shake; with a non-null reason the error text is set only
     * in onAnimationEnd, so it appears after the shake, while a null reason just shakes with no
     * error.
     */
    public static void showFieldError(Context context, EditText editTxt, String errrorReason) {
        //Clear the previous error first
        editTxt.setError(null);
        Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);

        //Show the error message after the animation is done...
        if (errrorReason != null) {
            shake.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    editTxt.setError(errrorReason);
                }
            });
        }

        editTxt.setAnimation(shake);
    }

    public final void validateField(EditText field) {
        // The field may be either bound, so lowerEdits is searched first and then upperEdits.
        int rightIndex = indexOfView(field, lowerEdits);
        if (rightIndex == -1) {
            rightIndex = indexOfView(field, upperEdits);

            if (rightIndex == -1) {
                Log.e("CustomBoxActivity", "Some how, we didn't find the index of " + field);
                return;
            }
        }

        EditText lowerEdit = lowerEdits[rightIndex];

        IntRange range = ((AlertProfile) editedBoxes.get(rightIndex)).frequencyRange;

        // Checks run in order: a range without span or reduced to a point stops with the
        // lower-bound error, while an unset range shows its message but does not return, so the
        // band check below still runs.
        if (!range.hasSpan() || range.isPoint()) {
            statusText.setText(getString(R.string.STATUS_INVALID_LOW_BOUND));
            showFieldError(this, lowerEdit, "Invalid Lower Bound");
            return;
        }

        if (range.isUnset()) {
            statusText.setText(getString(R.string.STATUS_MUST_HAVE_BOX_STRING));
            showFieldError(this,lowerEdit, "Zero isn't allowed!");
            showFieldError(this, lowerEdit, "Zero isn't allowed!");
        }

        // Only the bound belonging to the field that lost focus is checked against the display
        // ranges, so leaving the low field never reports on the high bound.
        if (field == lowerEdit) {
            if (!(isInAnyRange(range.low, displayRanges))) {
                statusText.setText(getString(R.string.STATUS_LOWER_BOUND_RANGE_EXCEEDS_BAND));
                showFieldError(this, field, "Lower bound exceeds band");
            }
        } else if (field == upperEdits[rightIndex]) {
            if (!isInAnyRange(range.high, displayRanges)) {
                statusText.setText(getString(R.string.STATUS_UPPER_BOUND_RANGE_EXCEEDS_BAND));
                showFieldError(this, field, "Upper bound exceeds band");
            }
        }
    }

    public void onApplyClicked(View view) {
        // Boxes are checked in order; the first failure shows its error and returns, leaving the
        // screen open, and only when every box passes is the result sent.
        for (int i = 0; i < editedBoxes.size(); i++) {
            EditText lowerEdit = lowerEdits[i];

            AlertProfile editedBoxProfile = (AlertProfile) editedBoxes.get(i);
            IntRange range = editedBoxProfile.frequencyRange;

            // Unset and spanless ranges both stop here, each with its own status text.
            if (range.isUnset() || !range.hasSpan()) {
                if (range.isUnset()) {
                    statusText.setText(getString(R.string.STATUS_MUST_HAVE_BOX_STRING));
                    showFieldError(this, lowerEdit, "Invalid Lower Bound");
                } else {
                    statusText.setText(getString(R.string.STATUS_INVALID_LOW_BOUND));
                    showFieldError(this,lowerEdit, "Zero isn't allowed!");
                    showFieldError(this, lowerEdit, "Zero isn't allowed!");
                }

                return;
            }

            if (!isInAnyRange(range.low, displayRanges)) {
                statusText.setText(getString(R.string.STATUS_LOWER_BOUND_RANGE_EXCEEDS_BAND));
                showFieldError(this, lowerEdit, "Lower bound exceeds band");
                return;
            }

            if (!isInAnyRange(range.high, displayRanges)) {
                statusText.setText(getString(R.string.STATUS_UPPER_BOUND_RANGE_EXCEEDS_BAND));
                showFieldError(this, upperEdits[i], "Upper bound exceeds band");
                return;
            }
        }

        Intent returnIntent = new Intent();
        // The cast holds because onCreate created editedBoxes as an ArrayList.
        returnIntent.putParcelableArrayListExtra("EXTRA_CUSTOM_BOXES", (ArrayList) editedBoxes);
        // The band travels as its enum ordinal, its position in Band's declaration.
        returnIntent.putExtra("EXTRA_BAND", band.ordinal());

        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation goes through onBackPressed instead of returning a result through Apply.
        onBackPressed();
        return false;
    }
}
