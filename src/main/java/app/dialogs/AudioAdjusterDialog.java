/*
 * Shows a seek-bar layout bound to a device view model and turns that model's two live streams
 * into popups: a status string opens a retry/cancel error dialog, and a result opens an info
 * dialog. The error dialog's button clicks come back through onButtonClicked and are matched by
 * tag. Retry reconnects the same model through the device manager, and cancel dismisses this
 * dialog.
 */
package app.dialogs;

import app.binding.SeekBarBinding;
import app.upgrade2.DeviceViewModel;
import app.base.BaseDialogFragment;
import com.talvero.R;
import com.talvero.controllers.DeviceManager;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

public class AudioAdjusterDialog extends BaseDialogFragment implements DialogClickListener, DialogDismissListener {

	/**
	 * Factory function for creating new instances.
	 * @param readVolumeSettings
	 * 		Stored in the fragment arguments under {@link #READ_VOL_SETTINGS_KEY}.
	 * @return
	 * 		A new instance of {@link AudioAdjusterDialog}.
	 */
	public static AudioAdjusterDialog newInstance(boolean readVolumeSettings) {
		AudioAdjusterDialog frag =  new AudioAdjusterDialog();
		Bundle args = new Bundle();
		args.putBoolean(READ_VOL_SETTINGS_KEY, readVolumeSettings);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle onSavedInstanceState) {

		SeekBarBinding seekBarBinding = SeekBarBinding.inflate(LayoutInflater.from(getActivity()));

		// The provider is keyed to this fragment, so the lookup in onButtonClicked returns this
		// same model instance while the fragment lives.
		DeviceViewModel deviceViewModel = new ViewModelProvider(this).get(DeviceViewModel.class);
		seekBarBinding.setViewModel(deviceViewModel);

		// Observing with this fragment as lifecycle owner ties both subscriptions to its lifetime;
		// a null status is ignored by showErrorDialog.
		deviceViewModel.getStatusData().observe(this, v -> showErrorDialog((String)v));
		deviceViewModel.getResultData().observe(this, v -> showInfoDialog((Void)v));

		return new AlertDialog.Builder(getActivity())
				.setPositiveButton(getString(R.string.upload), null)
				.setView(seekBarBinding.getRoot())
				.create();
	}

	@Override
	public void onButtonClicked(@NonNull BaseDialogFragment dialog, DialogInterface which, int whichButton) {
		String tag = dialog.getTag();
		// Clicks from any dialog without this tag, or with no tag at all, fall through and do
		// nothing.
		if (tag != null && tag.equals(VOLUME_ERROR_DIALOG_TAG)) {
			if (whichButton == Dialog.BUTTON_POSITIVE) {
				DeviceViewModel model = new ViewModelProvider(this).get(DeviceViewModel.class);
				// Retry reconnects the existing model rather than building a new one, so its
				// observers from onCreateDialog keep receiving the outcome.
				model.connect(DeviceManager.getInstance(getContext()));
			} else if (whichButton == Dialog.BUTTON_NEGATIVE) {
				dismiss();
			}
		}
	}

	@Override
	public void onDismissed(@NonNull BaseDialogFragment dialog, DialogInterface which) {
		String tag = dialog.getTag();
		if (VOLUME_ERROR_DIALOG_TAG.equals(tag)) {
			// Nothing is done when the error dialog is dismissed.
		}
	}

	public final void showErrorDialog(String statusMessage) {
		if (statusMessage != null) {
			// The dialog is shown through the child fragment manager under
			// VOLUME_ERROR_DIALOG_TAG, which is the tag onButtonClicked and onDismissed compare
			// against.
			new AlertDialogFragment.AlertDialogBuilder(getActivity())
					.setIconId(android.R.drawable.ic_dialog_alert)
					.setTitleRes(R.string.bluetooth_upload_error_dialog_title)
					.setMessage(statusMessage)
					.setPositiveButtonRes(R.string.retry)
					.setNegativeButtonRes(R.string.cancel)
					.show(getChildFragmentManager(), VOLUME_ERROR_DIALOG_TAG);
		}
	}

	public final void showInfoDialog(Void notUsed) {
		// The argument is not read; each result event shows the same fixed title and text.
		new AlertDialog.Builder(getActivity())
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.bluetooth_adj_vol_info_dialog_title)
				.setMessage(R.string.bluetooth_adj_vol_info_text)
				.setPositiveButton(R.string.ok, null)
				.show();
	}

	private final static String VOLUME_ERROR_DIALOG_TAG = "com.talvero.fragments.dialogs.AudioAdjusterDialogFragment.VOLUME_ERROR_DIALOG_TAG";
	private final static String READ_VOL_SETTINGS_KEY = "com.talvero.fragments.dialogs.AudioAdjusterDialogFragment.READ_VOL_SETTINGS_KEY";

}
