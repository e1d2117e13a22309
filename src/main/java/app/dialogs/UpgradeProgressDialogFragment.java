/*
 * Displays upgrade progress as two bars with texts, bound through DualProgressBinding to a
 * ProgressModel, inside a dialog the user cannot cancel. After recreation the starting values come
 * from the saved instance state; otherwise they come from the arguments set by one of the two
 * factories, with string defaults for missing texts. Between onStart and onStop, a local broadcast
 * receiver updates the bound model from progress broadcasts and dismisses the dialog on the update
 * or failure actions. onSaveInstanceState copies the current model values, so a recreated dialog
 * resumes where the bars were.
 */
package app.dialogs;

import com.talvero.R;
import app.binding.DualProgressBinding;
import app.base.BaseDialogFragment;
import app.progress.ProgressModel;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class UpgradeProgressDialogFragment extends BaseDialogFragment {
    /**
     * Null until onCreateDialog inflates it; the receiver and onSaveInstanceState both depend on
     * that order.
     */
    public DualProgressBinding binding;

    /**
     * Sets only title and message, so onCreateDialog uses its default texts and leaves both
     * progress values at ProgressModel's initial values.
     */
    public static UpgradeProgressDialogFragment newInstance(String title, String message) {
        final Bundle args = new Bundle();
        args.putString("com.talvero.fragments.dialogs.KEY_TITLE", title);
        args.putString("com.talvero.fragments.dialogs.KEY_MESSAGE", message);

        UpgradeProgressDialogFragment dialog = new UpgradeProgressDialogFragment();
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Seeds both progress bars and texts, so onCreateDialog starts from these values instead of the defaults.
     */
    public static UpgradeProgressDialogFragment newProgressInstance(String title, String message,
                                                                    String overallProgressText, int overallProgress,
                                                                    String deviceProgressText, int deviceProgress) {
        final Bundle args = new Bundle();
        args.putString("com.talvero.fragments.dialogs.KEY_TITLE", title);
        args.putString("com.talvero.fragments.dialogs.KEY_MESSAGE", message);
        args.putString("com.talvero.fragments.dialogs.KEY_OVERALL_PROGRESS_TEXT", overallProgressText);
        args.putString("com.talvero.fragments.dialogs.KEY_DEVICE_PROGRESS_TEXT", deviceProgressText);
        args.putInt("com.talvero.fragments.dialogs.KEY_OVERALL_PROGRESS", overallProgress);
        args.putInt("com.talvero.fragments.dialogs.KEY_DEVICE_PROGRESS", deviceProgress);

        UpgradeProgressDialogFragment dialog = new UpgradeProgressDialogFragment();
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        final DualProgressBinding binding = this.binding;
        // Before onCreateDialog runs nothing is saved, and onCreateDialog falls back to the arguments.
        if (binding == null) {
            return;
        }

        final ProgressModel model = binding.getItem();
        if (model == null) {
            return;
        }

        // Uses the same keys as the arguments, so onCreateDialog reads either Bundle with one code
        // path.
        outState.putString("com.talvero.fragments.dialogs.KEY_OVERALL_PROGRESS_TEXT", model.getOverallProgressText());
        outState.putString("com.talvero.fragments.dialogs.KEY_DEVICE_PROGRESS_TEXT", model.getDeviceProgressText());
        outState.putInt("com.talvero.fragments.dialogs.KEY_OVERALL_PROGRESS", model.getOverallProgress());
        outState.putInt("com.talvero.fragments.dialogs.KEY_DEVICE_PROGRESS", model.getDeviceProgress());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Progress broadcasts update the bars; the failure and update actions both close the
        // dialog.
        final IntentFilter filter = new IntentFilter("com.talvero.services.ACTION_UPGRADE_PROGRESS");
        filter.addAction("com.talvero.services.ACTION_UPGRADE_FAILED");
        filter.addAction("com.talvero.services.UPGRADE_ACTION_UPDATE");

        // Registered when started and removed in onStop, so updates only arrive while the dialog is
        // visible.
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(upgradeReceiver, filter);
    }

    @Override
    public void onStop() {
        // Unregistered before super.onStop, so no broadcast reaches the receiver after the
        // fragment stops.
        LocalBroadcastManager.getInstance(getContext())
                .unregisterReceiver(upgradeReceiver);

        super.onStop();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        binding = DualProgressBinding.inflateDualItem(layoutInflater, null, false);

        final Bundle arguments = getArguments();
        // Title and message are always taken from the arguments, because onSaveInstanceState does
        // not store them.
        final String title = arguments.getString("com.talvero.fragments.dialogs.KEY_TITLE");
        final String message = arguments.getString("com.talvero.fragments.dialogs.KEY_MESSAGE");
        // After recreation the saved values replace the arguments; e.g. a dialog created with
        // overall progress 10 and saved at 60 comes back at 60. Keys missing from the chosen
        // Bundle fall to the defaults below, not to the other Bundle.
        final Bundle args = savedInstanceState == null ? arguments : savedInstanceState;
        ProgressModel progress = new ProgressModel();

        String overallProgressText = args.getString("com.talvero.fragments.dialogs.KEY_OVERALL_PROGRESS_TEXT");
        if (overallProgressText == null) {
            // initial overall progress text, formatted with 0
            overallProgressText = getString(R.string.device_number, 0);
        }

        progress.setOverallStepText(overallProgressText);

        String deviceProgressText = args.getString("com.talvero.fragments.dialogs.KEY_DEVICE_PROGRESS_TEXT");
        if (deviceProgressText == null) {
            // initial device progress text
            deviceProgressText = getString(R.string.global_upgrade);
        }

        progress.setDeviceProgressText(deviceProgressText);

        // Set only when the key is present, so an absent value keeps ProgressModel's own initial
        // value instead of getInt's 0.
        if (args.containsKey("com.talvero.fragments.dialogs.KEY_OVERALL_PROGRESS")) {
            progress.setOverallProgress(args.getInt("com.talvero.fragments.dialogs.KEY_OVERALL_PROGRESS"));
        }

        if (args.containsKey("com.talvero.fragments.dialogs.KEY_DEVICE_PROGRESS")) {
            progress.setDeviceProgress(args.getInt("com.talvero.fragments.dialogs.KEY_DEVICE_PROGRESS"));
        }

        binding.setItem(progress);
        // Pushes the model values into the views now, before the dialog is first drawn, instead of
        // on the next frame.
        binding.executePendingBindings();

        // 2131231178 is the dialog's icon resource
        return new AlertDialog.Builder(getContext())
                .setIcon(R.drawable.upgrade_install_icon)
                .setTitle(title)
                .setMessage(message)
                .setView(binding.getRoot())
                .create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Back presses and outside touches do not close the dialog; only the receiver's dismiss or
        // a caller's dismiss does.
        setCancelable(false);
    }

    public BroadcastReceiver upgradeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.talvero.services.ACTION_UPGRADE_PROGRESS".equals(action)) {
                // A progress broadcast without this extras Bundle is ignored.
                Bundle args = intent.getBundleExtra("com.talvero.upgrades.PROGRESS_INFORMATION");
                if (args != null) {
                    // Changes the model bound to the view in place; binding is set in onCreateDialog, which
                    // runs before the receiver is registered.
                    final ProgressModel progress = binding.getItem();

                    // Every field is overwritten on each broadcast, so a missing extra comes
                    // through as a null text or a progress of 0.
                    progress.setOverallStepText(
                            args.getString("com.talvero.services.EXTRA_UPGRADE_PROGRESS_OVERALL_STEP_TEXT"));

                    progress.setOverallProgress(
                            args.getInt("com.talvero.services.EXTRA_UPGRADE_PROGRESS_OVERALL_PROGRESS"));

                    progress.setDeviceProgressText(
                            args.getString("com.talvero.services.EXTRA_UPGRADE_PROGRESS_DEVICE_PROGRESS_TEXT"));

                    progress.setDeviceProgress(
                            args.getInt("com.talvero.services.EXTRA_UPGRADE_PROGRESS_DEVICE_PROGRESS"));
                }
            } else if ("com.talvero.services.UPGRADE_ACTION_UPDATE".equals(action)
                    || "com.talvero.services.ACTION_UPGRADE_FAILED".equals(action)) {
                // The update action and the failure action both end the dialog in the same way.
                UpgradeProgressDialogFragment.this.dismiss();
            }
        }
    };

}
