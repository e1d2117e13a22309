/*
 * Bottom sheet that lists sweep labels for the current region setting, shows the device's present
 * mode in a header, and reports the picked row as a LogicMode. newInstance stores two flags in the
 * arguments. onCreateView reads them, picks a label array through getSweepLabels, describes the
 * current mode through describeCategory and fills a RecyclerView. Picking a row dismisses the
 * sheet and calls an OptionListener on the parent fragment, or else on the activity.
 * onActivityCreated opens the sheet fully expanded.
 */
package app.flags;

import app.io.V1Controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.talvero.R;
import com.talvero.controllers.DeviceManager;

import java.util.Arrays;

import app.adapters.StringListAdapter;
import app.logic.LogicMode;

public class SweepPickerSheet extends BottomSheetDialogFragment {

    private static final String EURO_MODE_KEY = "com.talvero.fragments.EURO_MODE_KEY";
    private static final String CUSTOM_SWEEPS_KEY = "com.talvero.fragments.CUSTOM_SWEEPS_KEY";

    public static SweepPickerSheet newInstance(boolean isEuroMode, boolean hasCustomSweeps) {
        final Bundle bundle = new Bundle();
        bundle.putBoolean(EURO_MODE_KEY, isEuroMode);
        bundle.putBoolean(CUSTOM_SWEEPS_KEY, hasCustomSweeps);
        final SweepPickerSheet dialog = new SweepPickerSheet();
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * At firmware 4.1 or later only the euro flag matters. Below 4.1 the custom flag also selects
     * a separate euro array. For example, euro with custom sweeps gives sweep_labels_euro_custom
     * on firmware 4.0 but sweep_labels_euro on 4.1.
     */
    public final String[] getSweepLabels(boolean isEuroMode, boolean hasCustomSweeps) {
        final boolean atLeast41 = V1Controller.getInstance().getFirmwareVersion() >= 4.1;
        if (atLeast41) {
            if (isEuroMode) {
                return getResources().getStringArray(R.array.sweep_labels_euro);
            } else {
                return getResources().getStringArray(R.array.sweep_labels_usa);
            }
        } else {
            if (isEuroMode && hasCustomSweeps) {
                return getResources().getStringArray(R.array.sweep_labels_euro_custom);
            } else if (isEuroMode && hasCustomSweeps == false) {
                return getResources().getStringArray(R.array.sweep_labels_euro);
            } else {
                return getResources().getStringArray(R.array.sweep_labels_usa);
            }
        }
    }

    public final String describeCategory(LogicMode logicMode, String[] sweepLabels) {
        if (logicMode == LogicMode.Unknown) {
            return getString(R.string.sweep_picker_mode_unknown);
        } else {
            // Clamps the ordinal into the label range, so ordinal 5 with three labels shows label
            // 2 instead of reading past the end.
            final int index = Math.max(Math.min(logicMode.ordinal(), sweepLabels.length - 1), 0);
            final String sweep = sweepLabels[index];
            return getString(R.string.sweep_picker_mode_current, sweep);
        }
    }

    public final void onOptionPicked(View v, String option, int position) {
        this.dismiss();
        // Row position is used directly as the enum ordinal, so label row i must line up with the
        // LogicMode constant of ordinal i. A position beyond the enum's size throws.
        final LogicMode logicMode = LogicMode.values()[position];
        // The sheet is already dismissed before the listener runs; the parent fragment is
        // preferred over the activity, and if neither implements OptionListener the pick is
        // dropped.
        if (this.getParentFragment() instanceof OptionListener) {
            ((OptionListener)this.getParentFragment()).onPicked(logicMode);
        } else if (this.getActivity() instanceof OptionListener) {
            ((OptionListener)this.getActivity()).onPicked(logicMode);
        }
    }

    public final void onCloseClicked(View v) {
        dismiss();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final BottomSheetDialog d = (BottomSheetDialog) getDialog();
        final FrameLayout bottomSheet = d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        final BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        // Opens fully expanded, and with a peek height of 0 the collapsed state shows none of the
        // sheet.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomSheetBehavior.setPeekHeight(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.sweep_picker_sheet, container, false);
        // The arguments are set only by newInstance, so the sheet must be created through it for
        // these reads to work.
        final Bundle bundle = getArguments();
        final boolean isEuroMode = bundle.getBoolean(EURO_MODE_KEY, false);
        final boolean hasCustomSweeps = bundle.getBoolean(CUSTOM_SWEEPS_KEY, false);

        final String[] sweepLabels = getSweepLabels(isEuroMode, hasCustomSweeps);
        // The header describes the mode DeviceManager reports now, against the same label array
        // the list shows.
        final String expectedSweep = describeCategory(DeviceManager.getInstance(requireContext()).getBogeyMode(), sweepLabels);

        final TextView message = view.findViewById(R.id.sweep_picker_header);
        message.setText(expectedSweep);
        final RecyclerView list = view.findViewById(R.id.sweep_picker_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter callback passes the option as an Object, hence the cast before
        // onOptionPicked.
        final StringListAdapter adapter = new StringListAdapter(Arrays.asList(sweepLabels), R.layout.string_list_row, R.id.row_text, (v, option, position) -> onOptionPicked(v, (String)option, position));
        list.setAdapter(adapter);
        final Button button = view.findViewById(R.id.row_button);
        button.setOnClickListener(click -> onCloseClicked(click));
        return view;
    }

    public interface OptionListener {

        void onPicked(LogicMode logicMode);

    }
}
