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
import com.talvero.controllers.DeviceManager;

import java.util.Arrays;

import app.adapters.StringListAdapter;
import app.logic.LogicMode;

/**
 * Bottom sheet listing sweep labels; the chosen row's position maps to a LogicMode.
 */
public class SweepPickerSheet extends BottomSheetDialogFragment {

    private static final String EURO_MODE_KEY = "com.talvero.fragments.EURO_MODE_KEY";
    private static final String CUSTOM_SWEEPS_KEY = "com.talvero.fragments.CUSTOM_SWEEPS_KEY";

    public static SweepPickerSheet newInstance(boolean isEuroMode, boolean hasCustomSweeps) {
        final Bundle bundle = new Bundle();
        bundle.putBoolean(EURO_MODE_KEY, isEuroMode);
        bundle.putBoolean(CUSTOM_SWEEPS_KEY, hasCustomSweeps);
        final SweepPickerSheet dialog = new SweepPickerSheet();
        dialog.A1(bundle);
        return dialog;
    }

    /**
     * From firmware 4.1 the custom-sweeps flag is ignored; only the euro mode picks the list.
     */
    public final String[] getSweepLabels(boolean isEuroMode, boolean hasCustomSweeps) {
        final boolean atLeast41 = V1Controller.getInstance().getFirmwareVersion() >= 4.1;
        if (atLeast41) {
            if (isEuroMode) {
                return L().getStringArray(2130903042);
            } else {
                return L().getStringArray(2130903048);
            }
        } else {
            // Below 4.1, custom sweeps matter only in euro mode; a non-euro mode always gets the
            // same list as 4.1.
            if (isEuroMode && hasCustomSweeps) {
                return L().getStringArray(2130903041);
            } else if (isEuroMode && hasCustomSweeps == false) {
                return L().getStringArray(2130903042);
            } else {
                return L().getStringArray(2130903048);
            }
        }
    }

    public final String describeCategory(LogicMode logicMode, String[] sweepLabels) {
        if (logicMode == LogicMode.Unknown) {
            return S(2131952116);
        } else {
            // Clamps the index; e.g. ordinal 5 with 3 labels shows label 2. An empty array still
            // gives index 0.
            final int index = Math.max(Math.min(logicMode.ordinal(), sweepLabels.length - 1), 0);
            final String sweep = sweepLabels[index];
            return T(2131952117, sweep);
        }
    }

    public final void onOptionPicked(View v, String option, int position) {
        this.N1();
        // The list position is used as an enum ordinal, so the label order must match
        // LogicMode.values().
        final LogicMode logicMode = LogicMode.values()[position];
        // The parent fragment is preferred; the activity is used only when the parent does not
        // listen.
        if (this.E() instanceof OptionListener) {
            ((OptionListener)this.E()).onPicked(logicMode);
        } else if (this.l() instanceof OptionListener) {
            ((OptionListener)this.l()).onPicked(logicMode);
        }
    }

    public final void onCloseClicked(View v) {
        N1();
    }

    @Override
    public void m0(Bundle savedInstanceState) {
        super.m0(savedInstanceState);

        final BottomSheetDialog d = (BottomSheetDialog) Q1();
        final FrameLayout bottomSheet = d.findViewById(2131361986);
        final BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.q0(bottomSheet);
        // Opens fully expanded; the peek height of 0 leaves no half-open state.
        bottomSheetBehavior.W0(BottomSheetBehavior.STATE_EXPANDED);
        bottomSheetBehavior.R0(0);
    }

    @Override
    public View x0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(2131558480, container, false);
        final Bundle bundle = q();
        // Both flags default to false when the arguments lack them.
        final boolean isEuroMode = bundle.getBoolean(EURO_MODE_KEY, false);
        final boolean hasCustomSweeps = bundle.getBoolean(CUSTOM_SWEEPS_KEY, false);

        final String[] sweepLabels = getSweepLabels(isEuroMode, hasCustomSweeps);
        // The header shows the mode currently reported by the device, not the one being picked.
        final String expectedSweep = describeCategory(DeviceManager.getInstance(u1()).getLogicMode(), sweepLabels);

        final TextView message = view.findViewById(2131362485);
        message.setText(expectedSweep);
        final RecyclerView list = view.findViewById(2131362153);
        list.setLayoutManager(new LinearLayoutManager(s()));
        final StringListAdapter adapter = new StringListAdapter(Arrays.asList(sweepLabels), 2131558478, 2131362450, (v, option, position) -> onOptionPicked(v, (String)option, position));
        list.setAdapter(adapter);
        final Button button = view.findViewById(2131361920);
        button.setOnClickListener(click -> onCloseClicked(click));
        return view;
    }

    public interface OptionListener {

        void onPicked(LogicMode logicMode);

    }
}
