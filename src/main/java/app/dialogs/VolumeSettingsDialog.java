package app.dialogs;

import com.talvero.R;

import app.beeper.BeeperThread;
import app.alerts3.AudioSettings;
import app.base.BaseDialogFragment;
import com.talvero.controllers.DeviceManager;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;

/**
 * A dialog that is used for changing the app's volume
 * settings.
 */
public class VolumeSettingsDialog extends BaseDialogFragment implements SeekBar.OnSeekBarChangeListener {

	/**
	 * Creates a new instance of {@link VolumeSettingsDialog}.
	 *
	 * @return A new instance of {@link VolumeSettingsDialog}.
	 */
	public static VolumeSettingsDialog newInstance() {
		return new VolumeSettingsDialog();
	}

	/**
	 * Inherited from {@link BaseDialogFragment#onCreateDialog(Bundle)}.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.volume_settings_dlg, null, false);

		masterSwitch = contentView.findViewById(R.id.audio_toggle);
		// Turning the master switch off disables every other control, but their checked values are
		// kept and still saved.
		masterSwitch.setOnCheckedChangeListener((b, i) -> onMasterToggled(b, i));

		firstSwitch = contentView.findViewById(R.id.demo_audio_toggle);

		secondSwitch = contentView.findViewById(R.id.duck_audio_toggle);

		thirdSwitch = contentView.findViewById(R.id.force_device_toggle);

		leftPercentText = contentView.findViewById(R.id.left_percent);
		rightPercentText = contentView.findViewById(R.id.right_percent);

		leftSeekBar = contentView.findViewById(R.id.left_vol_seekbar);
		// Progress runs 0 to 100 so that dividing by 100 gives the stored 0.0 to 1.0 volume.
		leftSeekBar.setMax(100);
		leftSeekBar.setOnSeekBarChangeListener(this);

		rightSeekBar = contentView.findViewById(R.id.right_vol_seekbar);
		rightSeekBar.setMax(100);
		rightSeekBar.setOnSeekBarChangeListener(this);

		resetButton = contentView.findViewById(R.id.reset_btn);
		resetButton.setOnClickListener((v) -> applySettings(v));

		// Must run after every view lookup, because loadSettings writes to all the controls.
		loadSettings();

		return new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.alert_volume))
				.setPositiveButton(getString(R.string.save), (d, w) -> onSaveClicked(d, w))
				.setNegativeButton(getString(R.string.cancel), null)
				.setView(contentView)
				.create();
	}

	/**
	 * Used for enabling and disabling user input to all controls. The value of <code>
	 * enabled</code> is passed to each control's <code>setEnabled</code> function.
	 * @param enabled
	 * 		A <code>boolean</code> indicating whether controls should be enabled or disabled.
	 */
	public final void setControlsEnabled(boolean enabled) {
		firstSwitch.setEnabled(enabled);
		secondSwitch.setEnabled(enabled);
		leftSeekBar.setEnabled(enabled);
		rightSeekBar.setEnabled(enabled);
		thirdSwitch.setEnabled(enabled);
		resetButton.setEnabled(enabled);
	}

	public final void onMasterToggled(CompoundButton button, boolean isChecked) {
		setControlsEnabled(isChecked);
	}

	public final void onSaveClicked(DialogInterface dlg, int button) {
		saveSettings();
	}

	/**
	 * Seek bar progress becomes a fraction here, for example 75 becomes 0.75. The previous
	 * settings are overwritten with no check.
	 */
	public final void saveSettings() {
		audioSettings.setAudioEnabled(masterSwitch.isChecked());
		audioSettings.setDemoAudioEnabled(firstSwitch.isChecked());
		audioSettings.setAllowDucking(secondSwitch.isChecked());
		audioSettings.setForceAudioThroughSpeakers(thirdSwitch.isChecked());
		audioSettings.setMainAudioVolume((float)leftSeekBar.getProgress() / 100f);
		audioSettings.setMutedAudioVolume((float)rightSeekBar.getProgress() / 100f);
		audioSettings.save(getContext());

		// Enable detections on the device manager
		DeviceManager.getInstance(getContext()).setDetectionEnabled(true);
	}

	/**
	 * The float is truncated, not rounded, to a percentage, so 0.999 shows as 99%. Setting the
	 * progress also calls onProgressChanged, which writes the same values back.
	 */
	public final void loadSettings() {

		boolean masterEnabled = audioSettings.getAudioEnabled();
		masterSwitch.setChecked(masterEnabled);
		setControlsEnabled(masterEnabled); // initialize state to match master switch

		firstSwitch.setChecked(audioSettings.getDemoAudioEnabled());

		secondSwitch.setChecked(audioSettings.getAllowDucking());

		thirdSwitch.setChecked(audioSettings.getForceAudioThroughSpeakers());

		leftPercentText.setText(String.format("%d%%", (int)(audioSettings.getMainAudioVolume() * 100f)));
		rightPercentText.setText(String.format("%d%%", (int)(audioSettings.getMutedAudioVolume() * 100f)));

		leftSeekBar.setProgress((int)(audioSettings.getMainAudioVolume() * 100f));
		rightSeekBar.setProgress((int)(audioSettings.getMutedAudioVolume() * 100f));
	}

	/**
	 * Inherited from {@link SeekBar.OnSeekBarChangeListener}.
	 * @param seekBar
	 * 		The object that has fired the event.
	 * @param progress
	 * 		The current progress.
	 * @param fromUser
	 * 		<code>true</code> if the progress changed based on the users movements (drags).
	 * 		<code>false</code> if the value was changed programmatically.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Any bar other than the left one is treated as the muted-volume bar.
		if (seekBar.getId() == R.id.left_vol_seekbar) {
			float value = ((float)progress / 100f);
			audioSettings.setMainAudioVolume(value);
			effectThread.setVolume(value);
			leftPercentText.setText(String.format("%d%%", progress));
		} else {
			float value = ((float)progress / 100f);
			audioSettings.setMutedAudioVolume(value);
			rightPercentText.setText(String.format("%d%%", progress));

			// The muted preview plays at main times muted, for example 0.8 * 0.5 = 0.4, so it
			// always sounds quieter than the main volume.
			effectThread.setVolume(audioSettings.getMainAudioVolume() * value);
		}
	}

	/**
	 * Inherited from {@link SeekBar.OnSeekBarChangeListener}.
	 * @param seekBar
	 * 		The object that has fired the event.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Preview tones play while a bar is being dragged and stop when it is released.
		effectThread.onStateChanged(8, 0xff);
	}

	/**
	 * Inherited from {@link SeekBar.OnSeekBarChangeListener}.
	 * @param seekBar
	 * 		The object that has fired the event.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		effectThread.onStateChanged(0, 0xff);
	}

	/**
	 * Pushes the stored main volume and quiet factor to the effect thread.
	 * @param buttonView
	 * 		The reset button that was clicked.
	 */
	private void applySettings(View buttonView) {
		// Reset plays the stored volumes, which the seek bars have already updated even before a
		// save.
		effectThread.setVolume(audioSettings.getMainAudioVolume());
		effectThread.setQuietFactor(audioSettings.getMutedAudioVolume());
		effectThread.onStateChanged(1, -1);
	}

	/**
	 * Inherited from {@link BaseDialogFragment#onCreate(Bundle)}.
	 */
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Settings and the preview thread are created here and not in onCreateDialog, so both
		// exist before loadSettings and the seek bar callbacks run.
		audioSettings = AudioSettings.load(getContext());
		effectThread = new BeeperThread(getContext(), audioSettings);
		effectThread.start();
	}

	/**
	 * Inherited from {@link BaseDialogFragment#onDestroy()}.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The preview thread is stopped here so it does not keep running after the dialog is gone.
		if (effectThread != null) {
			effectThread.quit();
		}
	}

	//region Fields
	public AudioSettings audioSettings;
	public BeeperThread effectThread;
	public SwitchCompat masterSwitch;
	public AppCompatSeekBar leftSeekBar;
	public AppCompatSeekBar rightSeekBar;
	public SwitchCompat firstSwitch;
	public SwitchCompat secondSwitch;
	public SwitchCompat thirdSwitch;
	public TextView leftPercentText;
	public TextView rightPercentText;
	public AppCompatButton resetButton;
	//endregion
}
