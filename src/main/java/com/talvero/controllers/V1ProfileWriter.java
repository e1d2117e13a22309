package com.talvero.controllers;

import app.band.IntRange;
import app.listeners.ResultCallback;
import app.callbacks.Connection;
import device.DeviceModel;
import app.radar.model.AutoMuteController;
import app.radar.model.BoxState;
import app.radar.model.SweepDefinition;
import app.radar.model.LegacyDeviceFlags;
import app.radar.model.ProfileData;
import app.profile.Profile;
import app.io.DebugLog;
import app.io.RadarUtils;
import app.io.V1Controller;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

/**
 * Writes profile settings to the V1 and the SAVVY.
 *
 * Status messages and results are posted to the main thread's handler.
 */
public class V1ProfileWriter {
	/**
	 * Bound to the main looper, so every status, error and result callback runs on the UI thread.
	 * The callbacks made directly through ResultCallback run on whatever thread the connection
	 * uses.
	 */
	public android.os.Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Set once by cancel and never cleared, so an instance can drive only one applyProfile run; a
	 * later run on the same instance stops at the first step that checks this flag.
	 */
	public boolean cancelled = false;

	public final void cancel() {
		cancelled = true;
		// Dropping every queued callback and message means status, error or result runnables that
		// are posted but not yet run are discarded. That includes the delayed success from
		// applyCustomSweeps. Once cancel has run, nothing further reaches the caller from this
		// handler.
		handler.removeCallbacksAndMessages(null);
	}

	public final void postStatus(final StringCallback callback, final String status) {
		handler.post(new Runnable() {
			@Override public void run() {
				callback.onResult(status);
			}
		});
	}

	public final void postError(final ProfileCallback profileCallback, final String error) {
		handler.post(new Runnable() {
			@Override public void run() {
				profileCallback.onProfileResult(null, error);
			}
		});
	}

	public final void postResult(final ProfileCallback profileCallback, final Profile profile) {
		handler.post(new Runnable() {
			@Override public void run() {
				profileCallback.onProfileResult(profile, null);
			}
		});
	}

	/**
	 * Unlike reportWriteFailure, this neither cancels nor posts. It calls resultCallback
	 * synchronously on the current thread, passing message rather than error. When message is
	 * null, as in checkSavvySettings, the failure reaches the next step as a null error, and the
	 * chain carries on as if it had succeeded.
	 */
	public final boolean reportIfError(String error, ResultCallback resultCallback, String message) {
		if (error != null) {
			resultCallback.onComplete(message);
			return true;
		}

		return false;
	}

	public final boolean reportWriteFailure(String error, ProfileCallback profileCallback, String message) {
		if (error != null) {
			DebugLog.logDebug("V1ProfileWriter", "Failed profile write failed: " + message);
			// The writer is cancelled before the error is posted. Later callbacks from the
			// connection then return early, so the caller gets exactly one error. The error is
			// posted after removeCallbacksAndMessages, so it survives the cancel.
			cancel();
			postError(profileCallback, message);

			return true;
		}

		return false;
	}

	/**
	 * Override the SAVVY's thumb wheel.
	 * @param bluetoothCallback Called when the work is done
	 * @param profile Settings that should be written to the SAVVY
	 * @param statusCallback Called with status messages that should be displayed to the user
	 */
	public final void overrideThumbwheel(final ResultCallback bluetoothCallback, final Connection bluetoothService, final app.profile.ProfileData profile, final StringCallback statusCallback, String error) {
		if (cancelled) {
			return;
		}

		if (reportIfError(error, bluetoothCallback, "Failed to override SAVVY thumbwheel.")) {
			return;
		}

		// Next override the unmute setting
		overrideUnmute(bluetoothService, profile, statusCallback, bluetoothCallback);
	}

	/**
	 * Override the SAVVY's mute threshold speed
	 * @param bluetoothCallback Called when the work is done
	 * @param savvyProfileData Settings that should be written to the SAVVY
	 * @param statusCallback Called with status messages that should be displayed to the user
	 */
	public final void overrideMuteThreshold(final ResultCallback bluetoothCallback, final app.profile.ProfileData savvyProfileData, final StringCallback statusCallback, final Connection bluetoothService, String error) {
		if (cancelled) {
			return;
		}

		// Here, error comes from the SAVVY factory-default request started in checkSavvySettings,
		// not from a mute-threshold write.
		if (reportIfError(error, bluetoothCallback, "Failed to send factory default request to SAVVY.")) {
			return;
		}

		// Then we override the mute threshold.
		if (savvyProfileData.thresholdOverride) {
			// If we are in imperial mode then we immediately
			// convert speed to km before writing to the SAVVY.
			byte muteThreshold = (byte)savvyProfileData.speedThreshold;
			if (savvyProfileData.unitConversion) {
				// RadarUtils.milesToKm is applied to the raw speed first and the result is cast
				// afterwards, so the stored value is in km.
				muteThreshold = (byte)RadarUtils.milesToKm(savvyProfileData.speedThreshold);
			}

			postStatus(statusCallback, "Overriding the SAVVY's mute threshold speed.");

			bluetoothService.setSavvyMuteSpeed(muteThreshold, new ResultCallback() {
				@Override
				public void onComplete(String error) {
					overrideThumbwheel(bluetoothCallback, bluetoothService, savvyProfileData, statusCallback, error);
				}
			});
		} else {
			overrideUnmute(bluetoothService, savvyProfileData, statusCallback, bluetoothCallback);
		}
	}

	/**
	 * Override the SAVVY's unmute settings
	 * @param bluetoothCallback Called when the work is done
	 * @param savvyProfileData Settings that should be written to the SAVVY
	 * @param statusCallback Called with status messages that should be displayed to the user
	 */
	public final void overrideUnmute(final Connection bluetoothService, final app.profile.ProfileData savvyProfileData, final StringCallback statusCallback, final ResultCallback bluetoothCallback) {
		// First we override the unmute setting.
		postStatus(statusCallback, "Overriding the SAVVY's unmute setting.");

		bluetoothService.setSavvyUnmute(savvyProfileData.unmuteEnabled, new ResultCallback() {
			@Override
			public void onComplete(String error) {
				verifySavvyUnmute(bluetoothCallback, statusCallback, bluetoothService, savvyProfileData, error);
			}
		});
	}

	/**
	 * Verify the SAVVY unmute settings
	 * @param bluetoothCallback Called when the work is done
	 * @param savvyProfileData Settings that should be written to the SAVVY
	 * @param statusCallback Called with status messages that should be displayed to the user
	 * @param error An optional error indicating that the unmute override operation failed
	 */
	public final void verifySavvyUnmute(final ResultCallback bluetoothCallback, final StringCallback statusCallback, final Connection bluetoothService, final app.profile.ProfileData savvyProfileData, String error) {
		if (cancelled) {
			return;
		}

		if (reportIfError(error, bluetoothCallback, "Failed to set the SAVVY's unmute settings")) {
			return;
		}

		postStatus(statusCallback, "Reading back the SAVVY's settings.");

		bluetoothService.readSavvyStatus((result, readError) -> verifySavvySettings(bluetoothCallback, savvyProfileData, (BoxState) result, readError));
	}

	/**
	 * Verify that the SAVVY's settings are correct after making them
	 * @param callback Called when the work is done
	 * @param savvyProfileData Settings that we should verify
	 * @param boxState The actual status reported by the SAVVY
	 * @param error An error indicating that we couldn't get the data from the SAVVY
	 */
	public final void verifySavvySettings(ResultCallback callback, app.profile.ProfileData savvyProfileData, BoxState boxState, String error) {
		if (cancelled) {
			return;
		}

		if (reportIfError(error, callback, "Failed to read back the SAVVY's settings")) {
			return;
		}

		boolean isUnmuting = boxState.isUnmuteEnabled();
		boolean isOverride = boxState.isOverride();

		// Only the unmute and override flags are checked on readback. The mute speed that was
		// written is not compared here.
		if (savvyProfileData.unmuteEnabled != isUnmuting || savvyProfileData.thresholdOverride != isOverride) {
			callback.onComplete("Failed to set the SAVVY's settings");
		} else {
			callback.onComplete(null);
		}
	}

	/**
	 * Reset the V1 to factory defaults
	 * @param bluetoothCallback Called when the work is done
	 * @param bluetoothService Connection to the V1
	 * @param profile Profile that should be written to the V1
	 * @param statusCallback Called with status messages that should be displayed to the user
	 */
	public final void setFactoryDefaults(final Connection bluetoothService, final Profile profile, final StringCallback statusCallback, final ProfileCallback bluetoothCallback) {
		postStatus(statusCallback, "Setting the V1's settings to factory defaults.");

		bluetoothService.restoreFactoryDefaults(bluetoothService.getAddress(), new ResultCallback() {
			@Override public void onComplete(String error) {
				resetFactory(bluetoothCallback, bluetoothService, profile, statusCallback, error);
			}
		});
	}

	/**
	 * Write the profile's custom frequencies to the V1
	 * @param bluetoothCallback Called when the work is done
	 * @param bluetoothService Connection to the V1
	 * @param profile Profile that should be written to the V1
	 * @param statusCallback Called with status messages that should be displayed to the user
	 */
	public final void writeCustomFrequencies(final Connection bluetoothService, final Profile profile, final StringCallback statusCallback, final ResultCallback bluetoothCallback) {
		postStatus(statusCallback, "Writing Custom Frequencies to the V1");

		// Write the frequencies to the V1
		List<IntRange> frequencies = profile.getCustomSweeps();

		// The write result is an Integer index into the entries. Zero means every entry was
		// accepted; a nonzero value names the entry the V1 rejected.
		bluetoothService.writeCustomSweeps(RadarUtils.wrapAsEntries(frequencies), (result, writeError) -> checkFrequencyWrite(bluetoothCallback, statusCallback, bluetoothService, profile, (Integer) result, writeError));
	}

	/**
	 * Check that we successfully wrote the updated CUSTOM FREQUENCIES
	 * @param bluetoothCallback Called when the work is done
	 * @param bluetoothService Connection to the V1
	 * @param profile Profile that should be written to the V1
	 * @param statusCallback Called with status messages that should be displayed to the user
	 * @param index The index of the sweep entry that caused an error, or zero for success
	 * @param error Optional error that indicates that we couldn't write the data to the V1
	 */
	public final void checkFrequencyWrite(final ResultCallback bluetoothCallback, final StringCallback statusCallback, final Connection bluetoothService, final Profile profile, Integer index, String error) {
		if (cancelled) {
			return;
		}

		if (reportIfError(error, bluetoothCallback, "An error occurred while writing custom sweeps")) {
			return;
		}

		// Comparing with != auto-unboxes index, so a null result with a null error throws
		// NullPointerException here.
		if (index != 0) {
			bluetoothCallback.onComplete("Failed to write Custom Frequencies, frequencies #" + index + " has invalid parameters");
			return;
		}

		postStatus(statusCallback, "Reading back the custom Frequencies from the V1...");

		bluetoothService.readCustomSweeps((result, frequenciesError) -> applyCustomFrequencies(bluetoothCallback, profile, statusCallback, (List<SweepDefinition>) result, frequenciesError));
	}

	/**
	 * Apply CUSTOM FREQUENCIES to the specified profile
	 * @param bluetoothCallback Callback to invoke when the work is done
	 * @param profile Profile that we want to apply the frequencies to
	 * @param statusCallback Called with status messages that should be displayed to the user
	 * @param frequencies List of custom frequency entries we want to store in the profile
	 * @param error Optional error that indicates the V1 could not read back the frequencies
	 */
	public final void applyCustomFrequencies(final ResultCallback bluetoothCallback, final Profile profile, final StringCallback statusCallback, java.util.List<SweepDefinition> frequencies, String error) {
		if (cancelled) {
			return;
		}

		if (reportIfError(error, bluetoothCallback, "Failed to read back the updated Custom Frequencies")) {
			return;
		}

		// Update the profile
		profile.setCustomSweeps(RadarUtils.cloneSweeps(frequencies));

		postStatus(statusCallback, "Applying Custom Frequencies to profile...");

		bluetoothCallback.onComplete(null);
	}

	/**
	 * Check the contents of the status byte to see if we need to override the SAVVY settings
	 * @param bluetoothCallback Called when the work is done
	 * @param bluetoothService Connection to the V1
	 * @param profile Profile that should be written to the V1
	 * @param boxState A structure that represents the current SAVVY settings
	 * @param error An optional error reported by the V1 if a failure occured
	 */
	public final void checkSavvySettings(final ResultCallback bluetoothCallback, final Profile profile, final StringCallback statusCallback, final Connection bluetoothService, final BoxState boxState, String error) {
		if (cancelled) {
			return;
		}

		// A null message is passed here, so a failed SAVVY status read completes bluetoothCallback
		// with null. The chain then continues as if the SAVVY settings were correct.
		if (reportIfError(error, bluetoothCallback, null)) {
			return;
		}

		boolean isUnmuting = boxState.isUnmuteEnabled();
		boolean isOverride = boxState.isOverride();

		int thumbwheel = boxState.getThumbwheel();

		final app.profile.ProfileData savvyProfileData = profile.getSavvySettings();
		boolean settingsOK = savvyProfileData.unmuteEnabled == isUnmuting;
		settingsOK = settingsOK && savvyProfileData.thresholdOverride == isOverride;
		// Every one of the three values must match before the SAVVY is left alone. A single
		// difference triggers a SAVVY factory reset followed by a full rewrite of its settings.
		settingsOK = settingsOK && savvyProfileData.speedThreshold == thumbwheel;

		if (!settingsOK) {
			postStatus(statusCallback, "Setting the SAVVY's settings to factory default.");

			// The SAVVY is reset before its settings are overridden so that each override starts
			// from a known state; the unmute, override and mute-speed writes follow in the chain
			// that starts at overrideMuteThreshold.
			bluetoothService.restoreFactoryDefaults(DeviceModel.SAVVY, new ResultCallback() {
				@Override public void onComplete(String error) {
					overrideMuteThreshold(bluetoothCallback, savvyProfileData, statusCallback, bluetoothService, error);
				}
			});
		} else {
			bluetoothCallback.onComplete(null);
		}
	}

	/**
	 * Check the SAVVY's status to see if we need to override the unmute mode
	 * @param bluetoothCallback Called when the work is done
	 * @param bluetoothService Connection to the V1
	 * @param profile Profile that should be written to the V1
	 */
	public final void readDeviceSettings(final Connection bluetoothService, final Profile profile, final StringCallback statusCallback, final ResultCallback bluetoothCallback) {
		postStatus(statusCallback, "Reading the SAVVY's settings...");

		bluetoothService.readSavvyStatus((result, readError) -> checkSavvySettings(bluetoothCallback, profile, statusCallback, bluetoothService, (BoxState) result, readError));
	}

	/**
	 * Check the factory reset result and then check the SAVVY's settings.
	 * @param bluetoothCallback Called when the work is done
	 * @param bluetoothService Connection to the V1
	 * @param profile Profile that should be written to the V1
	 * @param statusCallback Called with status messages that should be displayed to the user
	 */
	public final void resetFactory(final ProfileCallback bluetoothCallback, final Connection bluetoothService, final Profile profile, final StringCallback statusCallback, String error) {
		if (cancelled) {
			return;
		}

		if (reportWriteFailure(error, bluetoothCallback, "Failed to set the V1's settings to factory defaults.")) {
			return;
		}

		readDeviceSettings(bluetoothService, profile, statusCallback, new ResultCallback() {
			@Override public void onComplete(String error) {
				switchMode(bluetoothCallback, statusCallback, bluetoothService, profile, error);
			}
		});
	}

	/**
	 * Change the V1's mode to match the profile mode we want
	 * @param bluetoothCallback Called when the work is done
	 * @param bluetoothService Connection to the V1
	 * @param profile Profile that should be written to the V1
	 * @param error An optional error indicating that a previous write operation failed
	 */
	public final void switchMode(final ProfileCallback bluetoothCallback, final StringCallback statusCallback, final Connection bluetoothService, final Profile profile, String error) {
		// The message passed is the incoming error itself, so the caller sees whatever text the
		// earlier step reported. That is the reportIfError message from the SAVVY sub-chain.
		if (reportWriteFailure(error, bluetoothCallback, error)) {
			return;
		}

		postStatus(statusCallback, "Changing the V1's mode...");

		bluetoothService.changeMode(profile.getMode(), new ResultCallback() {
			@Override public void onComplete(String error) {
				refreshMode(bluetoothCallback, bluetoothService, profile, statusCallback, error);
			}
		});
	}

	/**
	 * Write the profile's user settings again after the mode change.
	 * @param bluetoothCallback Called when the work is done
	 * @param bluetoothService Connection to the V1
	 * @param profile Profile that should be written to the V1
	 * @param statusCallback Called with status messages that should be displayed to the user
	 */
	public final void refreshMode(final ProfileCallback bluetoothCallback, final Connection bluetoothService, final Profile profile, final StringCallback statusCallback, String error) {
		if (cancelled) {
			return;
		}

		if (reportWriteFailure(error, bluetoothCallback, "Failed to change the V1's mode")) {
			return;
		}

		// We need to write the user bytes again.
		writeProfileBytes(bluetoothService, profile.getUserBytes(), statusCallback, new ResultCallback() {
			@Override
			public void onComplete(String error) {
				finishModeSwitch(bluetoothCallback, statusCallback, profile, bluetoothService, error);
			}
		});
	}

	/**
	 * Set the V1's display to match the profile.
	 * @param bluetoothCallback Called when the work is done
	 * @param bluetoothService Connection to the V1
	 * @param profile Profile that should be written to the V1
	 * @param statusCallback Called with status messages that should be displayed to the user
	 */
	public final void finishModeSwitch(final ProfileCallback bluetoothCallback, final StringCallback statusCallback, final Profile profile, final Connection bluetoothService, String error) {
		if (reportWriteFailure(error, bluetoothCallback, error)) {
			return;
		}

		// Finally, set the display the way the profile wants it.
		postStatus(statusCallback, "Turning on the V1's display");

		final boolean turnOn = !profile.isDisplayOff();

		// The second argument is false at every setDisplayOn call in this class.
		bluetoothService.setDisplayOn(turnOn, false, new ResultCallback() {
			@Override
			public void onComplete(String error) {
				if (cancelled) {
					return;
				}

				if (reportWriteFailure(error, bluetoothCallback, String.format("Failed to turn %s the V1's display", turnOn ? "on" : "off"))) {
					return;
				}

				postResult(bluetoothCallback, profile);
			}
		});
	}

	/**
	 * Apply factory default settings to the V1
	 * @param bluetoothCallback Called when the work is done
	 * @param bluetoothService Connection to the V1
	 * @param profile Profile that should be written to the V1
	 * @param statusCallback Called with status messages that should be displayed to the user
	 */
	public final void writeFactoryDefaults(final Connection bluetoothService, final V1Controller v1Controller, final Profile profile, final StringCallback statusCallback, final ProfileCallback bluetoothCallback) {
		postStatus(statusCallback, "Writing factory default settings to the V1");

		bluetoothService.restoreFactoryDefaults(bluetoothService.getAddress(), new ResultCallback() {
			@Override
			public void onComplete(String error) {
				restoreSweepData(bluetoothCallback, statusCallback, bluetoothService, v1Controller, profile, error);
			}
		});
	}

	/**
	 * Read the sweep data from the V1 after the factory reset.
	 * @param bluetoothCallback Called when the work is done
	 * @param bluetoothService Connection to the V1
	 * @param profile Profile that should be written to the V1
	 * @param statusCallback Called with status messages that should be displayed to the user
	 * @param error Error that indicates that a previous write operation failed
	 */
	public final void restoreSweepData(final ProfileCallback bluetoothCallback, final StringCallback statusCallback, final Connection bluetoothService, final V1Controller v1Controller, final Profile profile, String error) {
		if (cancelled) {
			return;
		}

		if (reportWriteFailure(error, bluetoothCallback, "Failed to restore the V1's factory default settings")) {
			return;
		}

		postStatus(statusCallback, "Reading sweep data from the V1");

		bluetoothService.readSweepData(v1Controller.getFirmwareVersion(), (result, readError) -> verifySweepReadback(bluetoothCallback, v1Controller, statusCallback, bluetoothService, profile, (ProfileData) result, readError));
	}

	/**
	 * Apply the sweep data read from the V1 and read back the user settings
	 */
	public final void verifySweepReadback(final ProfileCallback bluetoothCallback, final V1Controller v1Controller, final StringCallback statusCallback, final Connection bluetoothService, final Profile profile, ProfileData result, String error) {
		if (cancelled) {
			return;
		}

		if (reportWriteFailure(error, bluetoothCallback, "Failed to read back the V1's sweep data")) {
			return;
		}

		// Ensure the sweeps are set to what they should be.
		v1Controller.applySettings(result);

		// Once we've set the sweeps correctly, read back the user settings
		// and make sure everything matches up.
		postStatus(statusCallback, "Reading back user settings from the V1");

		bluetoothService.readUserBytes((userBytes, readError) -> verifyUserSettingsMatch(bluetoothCallback, profile, statusCallback, bluetoothService, (byte[]) userBytes, readError));
	}

	/**
	 * Compare the user settings after writing factory defaults
	 */
	public final void verifyUserSettingsMatch(final ProfileCallback bluetoothCallback, final Profile profile, final StringCallback statusCallback, final Connection bluetoothService, byte[] result, String error) {
		if (cancelled) {
			return;
		}

		if (reportWriteFailure(error, bluetoothCallback, "Failed to read the V1's user settings")) {
			return;
		}

		// In the factory-default path, the profile's user bytes are expected to equal what the V1
		// holds after the reset; any difference aborts the run.
		byte[] original = profile.getUserBytes();

		// It should have the factory defaults
		if (!java.util.Arrays.equals(original, result)) {
			DebugLog.logDebug("V1ProfileWriter", "User bytes don't match the factory defaults");
			// Cancelled first, as in reportWriteFailure, so the error posted after the purge is
			// delivered.
			cancel();
			postError(bluetoothCallback, "Failed to write the factory default settings to the V1");
			return;
		}

		postStatus(statusCallback, "Writing factory settings to the SAVVY");

		bluetoothService.restoreFactoryDefaults(DeviceModel.SAVVY, new ResultCallback() {
			@Override
			public void onComplete(String error) {
				verifyFactoryRestore(bluetoothCallback, statusCallback, bluetoothService, profile, error);
			}
		});
	}

	/**
	 * Check the SAVVY's factory reset and read back its status
	 * @param bluetoothCallback Called when the work is done
	 * @param bluetoothService Connection to the V1
	 * @param profile Profile that should be written to the V1
	 * @param error An optional error indicating that the SAVVY factory reset failed
	 */
	public final void verifyFactoryRestore(final ProfileCallback bluetoothCallback, final StringCallback statusCallback, final Connection bluetoothService, final Profile profile, String error) {
		if (cancelled) {
			return;
		}

		if (reportWriteFailure(error, bluetoothCallback, "Failed to restore the SAVVY's factory default settings")) {
			return;
		}

		postStatus(statusCallback, "Reading back the SAVVY status");

		bluetoothService.readSavvyStatus((result, readError) -> ensureDefaultThenDisplayOn(bluetoothService, bluetoothCallback, statusCallback, profile, (BoxState) result, readError));
	}

	/**
	 * Ensure the SAVVY is not unmuting and turn on the V1
	 * @param bluetoothService Connection to the V1
	 * @param bluetoothCallback Called when the work is done
	 * @param profile Profile that should be written to the V1
	 * @param boxState Current state of the SAVVY
	 * @param error Error from reading the SAVVY status
	 */
	public final void ensureDefaultThenDisplayOn(final Connection bluetoothService, final ProfileCallback bluetoothCallback, final StringCallback statusCallback, final Profile profile, BoxState boxState, String error) {
		if (cancelled) {
			return;
		}

		// Checked before boxState is used, because a lost connection can produce a null state
		// without an error. That case is then reported as a connection failure rather than treated
		// as the no-SAVVY path.
		if (!bluetoothService.isConnected()) {
			cancel();
			postError(bluetoothCallback, "App is not connected...");
			return;
		}

		// A null boxState is read here as having no SAVVY. The V1 display is still turned on and
		// the run succeeds without any SAVVY check. The read error is not examined in this method.
		if (boxState == null) {
			postStatus(statusCallback, "Turning on the V1's display");

			bluetoothService.setDisplayOn(true, false, new ResultCallback() {
				@Override
				public void onComplete(String error) {
					completeDisplayOn(bluetoothCallback, profile, error);
				}
			});
			return;
		}

		// This is the default state the check accepts: unmute enabled and override off. Any other
		// combination aborts the run without turning the display on.
		if (boxState.isUnmuteEnabled() && !boxState.isOverride()) {
			app.profile.ProfileData savvyProfileData = profile.getSavvySettings();
			// The profile copy takes on the SAVVY's reported state, so the saved profile matches
			// the device.
			savvyProfileData.loadFrom(boxState);

			postStatus(statusCallback, "Turning on the V1's display");

			bluetoothService.setDisplayOn(true, false, new ResultCallback() {
				@Override
				public void onComplete(String error) {
					finishPowerOn(bluetoothCallback, profile, error);
				}
			});
		} else {
			cancel();
			postError(bluetoothCallback, "SAVVY settings are not in a default state!");
		}
	}

	/**
	 * Turn on the V1's display
	 * @param bluetoothCallback Called when the work is done
	 * @param profile Profile that should be written to the V1
	 * @param error An optional error indicating that the settings write operation failed
	 */
	public final void completeDisplayOn(ProfileCallback bluetoothCallback, Profile profile, String error) {
		if (cancelled) {
			return;
		}

		if (reportWriteFailure(error, bluetoothCallback, "Failed to turn on the V1's display")) {
			return;
		}

		// Cancelling before the result is posted blocks any stray later callback, and postResult
		// queues after the purge, so the result is still delivered.
		cancel();
		postResult(bluetoothCallback, profile);
	}

	/**
	 * Turn on the V1's display
	 * @param bluetoothCallback Called when the work is done
	 * @param profile Profile that should be written to the V1
	 * @param error An optional error indicating that the settings write operation failed
	 */
	public final void finishPowerOn(ProfileCallback bluetoothCallback, Profile profile, String error) {
		if (cancelled) {
			return;
		}

		if (reportWriteFailure(error, bluetoothCallback, "Failed to turn on the V1's display")) {
			return;
		}

		cancel();
		postResult(bluetoothCallback, profile);
	}

	/**
	 * Compare the custom sweeps in the profile with those on the V1 and decide whether or not
	 * we need to write a new set of custom sweeps.
	 * @param bluetoothCallback Called when the work is done
	 * @param profile Profile that should be written to the V1
	 * @param bluetoothService Connection to the V1
	 * @param result Sweep data read back from the V1
	 * @param error An optional error indicating that the custom sweep data could not be read from the V1
	 */
	public final void compareSweepsAndReset(final ResultCallback bluetoothCallback, final Profile profile, final StringCallback statusCallback, final Connection bluetoothService, final V1Controller v1Controller, ProfileData result, String error) {
		if (cancelled) {
			return;
		}

		if (reportIfError(error, bluetoothCallback, "Failed to read the V1's sweep data.")) {
			return;
		}

		// Only unmuted entries count toward the totals. Two lists with the same unmuted count are
		// then also checked entry by entry.
		java.util.List<IntRange> v1Sweeps = RadarUtils.cloneSweeps(result.sweepDefinitions);
		final int v1SweepCount = RadarUtils.countUnmuted(v1Sweeps);

		java.util.List<IntRange> customSweeps = profile.getCustomSweeps();
		int profileSweepCount = RadarUtils.countUnmuted(customSweeps);

		boolean sweepsEqual = v1SweepCount == profileSweepCount;

		// We have the correct number. Now we need to check values.
		if (sweepsEqual) {
			// This check runs one way only. Each profile sweep must appear somewhere in the V1's
			// list, but extra or duplicated V1 entries are not detected once the unmuted counts
			// agree.
			for (int i = 0; i < customSweeps.size(); ++i) {
				IntRange x = customSweeps.get(i);
				boolean found = false;
				for (int j = 0; j < v1Sweeps.size(); ++j) {
					IntRange y = v1Sweeps.get(j);
					if (y.equals(x)) {
						found = true;
						break;
					}
				}

				if (!found) {
					sweepsEqual = false;
					break;
				}
			}
		}

		// If the sweeps match the user custom setting we want to use then
		// we can return OK, otherwise write the factory defaults so we can
		// apply the sweeps immediately after.
		if (sweepsEqual) {
			bluetoothCallback.onComplete(null);
		} else {
			postStatus(statusCallback, "Writing factory default settings to the V1.");

			// The V1 is factory-reset before the profile's custom sweeps are written, so that the
			// new sweep list starts from the defaults.
			bluetoothService.restoreFactoryDefaults(bluetoothService.getAddress(), new ResultCallback() {
				@Override
				public void onComplete(String error) {
					writeSweepList(bluetoothCallback, statusCallback, customSweeps, bluetoothService, profile, v1Controller, error);
				}
			});
		}
	}

	/**
	 * Write the custom sweeps to the V1 after the factory reset.
	 * @param bluetoothCallback Called when the work is done
	 * @param customSweeps Sweeps we should write to the V1
	 * @param bluetoothService Connection to the V1
	 * @param profile Profile that should be written to the V1
	 * @param error An optional error indicating that the V1's factory default setting write operation failed
	 */
	public final void writeSweepList(final ResultCallback bluetoothCallback, final StringCallback statusCallback, final java.util.List<IntRange> customSweeps, final Connection bluetoothService, final Profile profile, final V1Controller v1Controller, String error) {
		if (cancelled) {
			return;
		}

		if (reportIfError(error, bluetoothCallback, "An error occurred while setting the factory default settings.")) {
			return;
		}

		postStatus(statusCallback, "Writing custom sweeps to the V1.");

		bluetoothService.writeCustomSweeps(RadarUtils.wrapAsEntries(customSweeps), (result, writeError) -> checkSweepWrite(bluetoothCallback, statusCallback, bluetoothService, profile, v1Controller, (Integer) result, writeError));
	}

	/**
	 * Check that we successfully wrote the updated CUSTOM SWEEPS
	 * @param bluetoothCallback Called when the work is done
	 * @param statusCallback Called with status messages that should be displayed to the user
	 * @param bluetoothService Connection to the V1
	 * @param profile Profile that should be written to the V1
	 * @param result The index of the sweep entry that caused an error, or zero for success
	 * @param error Optional error that indicates that we couldn't write the data to the V1
	 */
	public final void checkSweepWrite(final ResultCallback bluetoothCallback, final StringCallback statusCallback, final Connection bluetoothService, final Profile profile, final V1Controller v1Controller, Integer result, String error) {
		if (cancelled) {
			return;
		}

		if (reportIfError(error, bluetoothCallback, "An error occurred while writing custom sweeps.")) {
			return;
		}

		// Unboxing throws NullPointerException if the write reports neither an error nor an index.
		int index = result;
		if (index != 0) {
			bluetoothCallback.onComplete(String.format("Failed to write sweeps, sweep # %d has invalid parameters", index));
			return;
		}

		postStatus(statusCallback, "Reading back the custom sweeps from the V1...");

		bluetoothService.readCustomSweeps((sweeps, readError) -> applyCustomSweeps(bluetoothCallback, statusCallback, profile, v1Controller, (List<SweepDefinition>) sweeps, readError));
	}

	/**
	 * Apply custom sweeps to the specified profile
	 * @param bluetoothCallback Callback to invoke when the work is done
	 * @param profile Profile that we want to apply the sweeps to
	 * @param sweeps List of custom sweep entries we want to store in the profile
	 * @param error Optional error that indicates the V1 could not read back the sweeps
	 */
	public final void applyCustomSweeps(final ResultCallback bluetoothCallback, final StringCallback statusCallback, final Profile profile, final V1Controller v1Controller, java.util.List<SweepDefinition> sweeps, String error) {
		if (cancelled) {
			return;
		}

		if (reportIfError(error, bluetoothCallback, "Failed to read back the custom sweeps")) {
			return;
		}

		postStatus(statusCallback, "Applying custom sweeps to profile...");

		// Update the profile
		profile.setCustomSweeps(RadarUtils.cloneSweeps(sweeps));

		// Wait the controller's delay before reporting success.
		int seconds = v1Controller.getSweepDelaySeconds();

		seconds = seconds * 1000;

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				deliverSuccess(bluetoothCallback);
			}
		}, seconds);
	}

	public static void deliverSuccess(ResultCallback callback) {
		callback.onComplete(null);
	}

	/**
	 * Compare the V1's user settings with the profile and decide how to apply the profile
	 * @param bluetoothCallback Called when the work is done
	 * @param profile Profile that should be written to the V1
	 * @param bluetoothService Connection to the V1
	 * @param v1Controller Information about the connected V1
	 * @param statusCallback Called with status messages that should be displayed to the user
	 * @param user User settings read from the V1
	 * @param error An optional error indicating that the user settings could not be read
	 */
	public final void compareProfileSettings(final ProfileCallback bluetoothCallback, final Profile profile, final Connection bluetoothService, final V1Controller v1Controller, final StringCallback statusCallback, byte[] user, String error) {
		if (cancelled) {
			return;
		}

		if (reportWriteFailure(error, bluetoothCallback, "Failed to read the V1's user settings")) {
			return;
		}

		// user holds the bytes the V1 reports now. In the code this V1 state is named
		// factoryDefault, and the profile's bytes are parsed as ourDefault.
		LegacyDeviceFlags factoryDefault = new LegacyDeviceFlags(user);
		LegacyDeviceFlags ourDefault = new LegacyDeviceFlags(profile.getUserBytes());

		// Use the mode the V1 currently reports.
		ourDefault.setMode(factoryDefault.getMode());

		// When speed is off, the chain only reconciles the custom sweeps and leaves the rest of
		// the V1 as is. Otherwise the whole V1 is reset to factory defaults and the profile is
		// rewritten.
		if (ourDefault.isSpeedOff()) {
			// Check the custom sweeps and write them if needed.
			readSweepsThenVerify(bluetoothService, v1Controller, profile, statusCallback, bluetoothCallback);
		} else {
			// Otherwise reset the V1 to factory defaults and apply the profile.
			setFactoryDefaults(bluetoothService, profile, statusCallback, bluetoothCallback);
		}
	}

	public final void readSweepsThenVerify(Connection bluetoothService, V1Controller v1Controller, final Profile profile, final StringCallback statusCallback, final ProfileCallback bluetoothCallback) {
		readSweepData(bluetoothService, v1Controller, profile, statusCallback, new ResultCallback() {
			@Override
			public void onComplete(String error) {
				writeFactoryAndSwitch(bluetoothCallback, bluetoothService, profile, statusCallback, error);
			}
		});
	}

	/**
	 * When the sweeps already match, compareSweepsAndReset completes right away. Otherwise it
	 * resets the V1 and writes the profile's sweeps, waiting getSweepDelaySeconds before it
	 * reports.
	 */
	public final void readSweepData(final Connection bluetoothService, final V1Controller v1Controller, final Profile profile, final StringCallback statusCallback, final ResultCallback bluetoothCallback) {
		postStatus(statusCallback, "Reading the V1's sweep data.");

		bluetoothService.readSweepData(v1Controller.getFirmwareVersion(), (result, readError) -> compareSweepsAndReset(bluetoothCallback, profile, statusCallback, bluetoothService, v1Controller, (ProfileData) result, readError));
	}

	public final void writeFactoryAndSwitch(final ProfileCallback bluetoothCallback, final Connection bluetoothService, final Profile profile, final StringCallback statusCallback, String error) {
		if (reportWriteFailure(error, bluetoothCallback, error)) {
			return;
		}

		// Check the SAVVY's settings before writing the user settings.
		readDeviceSettings(bluetoothService, profile, statusCallback, new ResultCallback() {
			@Override public void onComplete(String error) {
				writeUserAndSwitch(bluetoothCallback, bluetoothService, profile, statusCallback, error);
			}
		});
	}

	public final void writeUserAndSwitch(final ProfileCallback bluetoothCallback, final Connection bluetoothService, final Profile profile, final StringCallback statusCallback, String error) {
		if (reportWriteFailure(error, bluetoothCallback, error)) {
			return;
		}

		// Write the user proc bytes to the V1.
		writeProfileBytes(bluetoothService, profile.getUserBytes(), statusCallback, new ResultCallback() {
			@Override public void onComplete(String error) {
				switchModeIfNoError(bluetoothCallback, statusCallback, bluetoothService, profile, error);
			}
		});
	}

	public final void switchModeIfNoError(final ProfileCallback bluetoothCallback, final StringCallback statusCallback, final Connection bluetoothService, final Profile profile, String error) {
		if (reportWriteFailure(error, bluetoothCallback, error)) {
			return;
		}

		// Switch to the profile's mode.
		postStatus(statusCallback, "Changing the V1's mode...");

		bluetoothService.changeMode(profile.getMode(), new ResultCallback() {
			@Override public void onComplete(String error) {
				toggleDisplayAfterSwitch(bluetoothCallback, statusCallback, profile, bluetoothService, error);
			}
		});
	}

	public final void toggleDisplayAfterSwitch(final ProfileCallback bluetoothCallback, final StringCallback statusCallback, final Profile profile, final Connection bluetoothService, String error) {
		if (cancelled) {
			return;
		}

		if (reportWriteFailure(error, bluetoothCallback, "Failed to change the V1's mode")) {
			return;
		}

		postStatus(statusCallback, "Turning on the V1's display");

		final boolean turnOn = !profile.isDisplayOff();

		bluetoothService.setDisplayOn(turnOn, false, new ResultCallback() {
			@Override
			public void onComplete(String error) {
				setDisplayPowerFormatted(bluetoothCallback, turnOn, profile, error);
			}
		});
	}

	public final void setDisplayPowerFormatted(final ProfileCallback bluetoothCallback, final boolean turnOn, final Profile profile, String error) {
		if (cancelled) {
			return;
		}

		if (reportWriteFailure(error, bluetoothCallback, String.format("Failed to turn %s the V1's display", turnOn ? "on" : "off"))) {
			return;
		}

		postResult(bluetoothCallback, profile);
	}

	/**
	 * Write the user procedure and verify that they were written as intended.
	 * @param bluetoothService Connection to the V1
	 * @param procBytes Bytes we are writing to the V1
	 * @param statusCallback Called with status messages that should be displayed to the user
	 * @param callback Called when the work is done
	 */
	public final void writeProfileBytes(final Connection bluetoothService, byte[] procBytes, StringCallback statusCallback, final ResultCallback callback) {
		postStatus(statusCallback, "Writing the profile settings to the V1");

		bluetoothService.writeUserBytes(procBytes, new ResultCallback() {
			@Override public void onComplete(String error) {
				readBackAfterWrite(callback, statusCallback, bluetoothService, procBytes, error);
			}
		});
	}

	/**
	 * Read back the user settings and verify what we wrote
	 * @param bluetoothCallback Called when the work is done
	 * @param bluetoothService Connection to the V1
	 * @param procBytes Bytes we are writing to the V1
	 * @param error An error indicating that the previous settings write operation failed
	 */
	public final void readBackAfterWrite(final ResultCallback bluetoothCallback, final StringCallback statusCallback, final Connection bluetoothService, final byte[] procBytes, String error) {
		if (cancelled) {
			return;
		}

		if (reportIfError(error, bluetoothCallback, "Failed to write the V1's user settings")) {
			return;
		}

		// We've successfully written our bytes, now read back the settings.
		postStatus(statusCallback, "Reading back the V1's user settings");

		bluetoothService.readUserBytes((result, readError) -> verifyUserSettings(bluetoothCallback, statusCallback, procBytes, (byte[]) result, readError));
	}

	/**
	 * Compare our written settings to what the V1 ended up storing.
	 * @param bluetoothCallback Called when the work is done
	 * @param procBytes Bytes we wrote to the V1
	 * @param result Bytes the V1 gave back us.
	 * @param error An optional error reported by the V1
	 */
	public final void verifyUserSettings(ResultCallback bluetoothCallback, StringCallback statusCallback, byte[] procBytes, byte[] result, String error) {
		if (cancelled) {
			return;
		}

		if (reportIfError(error, bluetoothCallback, "Failed to read back the V1's user settings")) {
			return;
		}

		// Make sure what we wrote equals what we just read back.
		postStatus(statusCallback, "Verifying the V1's user settings are correct");

		// A byte-for-byte comparison. A length difference or any changed byte counts as a failed
		// write, and a null array on only one side counts as a mismatch too.
		if (!java.util.Arrays.equals(procBytes, result)) {
			bluetoothCallback.onComplete("Failed to update the V1's user settings.");
		} else {
			bluetoothCallback.onComplete(null);
		}
	}

	/**
	 * Interface implemented by callers to receive the updated profile or an error message.
	 */
	public interface ProfileCallback {
		void onProfileResult(Profile profile, String errorMessage);
	}

	/**
	 * Interface implemented by callers receive status callbacks from the update process
	 * that tell us how far our work has progressed.
	 */
	public interface StringCallback {
		void onResult(String str);
	}

	/**
	 * Apply the specified profile to the specified V1. Any changes made will be applied to the profile object
	 * so that it can be saved off.
	 * @param bluetoothService Controller for the V1
	 * @param v1Controller Information about the connected V1
	 * @param profile Profile we want to apply
	 * @param bluetoothCallback Called when the work is done
	 */
	public void applyProfile(final Connection bluetoothService, final V1Controller v1Controller, final Profile profile, final StringCallback statusCallback, final ProfileCallback bluetoothCallback) {
		// Clone the profile to preserve to changes made.
		final Profile newVersion = profile.clone();

		// The profile is cloned first so every step below mutates only the copy; the caller's
		// profile stays as it was, and the copy is what a success result delivers.
		if (newVersion.isFactoryDefault()) {
			// We are restoring factory defaults.
			writeFactoryDefaults(bluetoothService, v1Controller, newVersion, statusCallback, bluetoothCallback);
		} else {
			// Firmware version 4.0 and later gets the user settings written directly; older
			// versions need the V1's current settings read first.
			if (v1Controller.getFirmwareVersion() >= 4.0) {
				writeUserSettingsStart(bluetoothService, newVersion, statusCallback, bluetoothCallback);
			} else {
				readUserSettings(bluetoothService, v1Controller, newVersion, statusCallback, bluetoothCallback);
			}
		}
	}

	/**
	 * Write the profile's user settings to the V1
	 * @param bluetoothService Controller for the V1
	 * @param profile Profile we want to apply
	 * @param bluetoothCallback Called when the work is done
	 */
	public final void writeUserSettingsStart(final Connection bluetoothService, final Profile profile, final StringCallback statusCallback, final ProfileCallback bluetoothCallback) {
		// Write the profile's user bytes to the V1.
		final byte[] procBytes = profile.getUserBytes();
		writeProfileBytes(bluetoothService, procBytes, statusCallback, new ResultCallback() {
			@Override public void onComplete(String error) {
				applySettingsBytes(bluetoothCallback, procBytes, bluetoothService, profile, statusCallback, error);
			}
		});
	}

	/**
	 * Write custom frequencies if the settings use them, then check the SAVVY's settings
	 * @param bluetoothCallback Called when the work is done
	 * @param procBytes Bytes we are writing to the V1
	 * @param bluetoothService Connection to the V1
	 * @param profile Profile we want to apply
	 * @param error An optional error indicating a previous write operation failed
	 */
	public final void applySettingsBytes(final ProfileCallback bluetoothCallback, final byte[] procBytes, final Connection bluetoothService, final Profile profile, final StringCallback statusCallback, String error) {
		if (cancelled) {
			return;
		}

		if (reportWriteFailure(error, bluetoothCallback, error)) {
			return;
		}

		// The procedure seems to have been written.
		final AutoMuteController proc = new AutoMuteController(procBytes);

		// Whether custom frequencies are written depends on the procedure bytes, parsed by
		// AutoMuteController, not on the profile's sweep list.
		if (proc.usesCustomFrequencies()) {
			writeCustomFrequencies(bluetoothService, profile, statusCallback, new ResultCallback() {
				@Override public void onComplete(String error) {
					resetThenSetMode(bluetoothCallback, bluetoothService, profile, statusCallback, error);
				}
			});
		} else {
			readDeviceSettings(bluetoothService, profile, statusCallback, new ResultCallback() {
				@Override public void onComplete(String error) {
					applyModeWithToggle(bluetoothCallback, statusCallback, bluetoothService, profile, error);
				}
			});
		}
	}

	/**
	 * Check the SAVVY's settings, then write the mode to the V1
	 * @param bluetoothCallback Called when the work is done
	 * @param bluetoothService Connection to the V1
	 * @param profile Profile that should be written to the V1
	 * @param error An optional error indicating that the custom frequency write operation failed
	 */
	public final void resetThenSetMode(final ProfileCallback bluetoothCallback, final Connection bluetoothService, final Profile profile, final StringCallback statusCallback, String error) {
		if (cancelled) {
			return;
		}

		if (reportWriteFailure(error, bluetoothCallback, error)) {
			return;
		}

		readDeviceSettings(bluetoothService, profile, statusCallback, new ResultCallback() {
			@Override public void onComplete(String error) {
				setModeThenToggle(bluetoothCallback, statusCallback, bluetoothService, profile, error);
			}
		});
	}

	public final void setModeThenToggle(final ProfileCallback bluetoothCallback, final StringCallback statusCallback, final Connection bluetoothService, final Profile profile, String error) {
		if (cancelled) {
			return;
		}

		if (reportWriteFailure(error, bluetoothCallback, error)) {
			return;
		}

		// We are ready to write the mode to the V1
		postStatus(statusCallback, "Changing the V1's mode...");

		bluetoothService.changeMode(profile.getMode(), new ResultCallback() {
			@Override public void onComplete(String error) {
				toggleDisplay(bluetoothCallback, statusCallback, profile, bluetoothService, error);
			}
		});
	}

	/**
	 * Turn the V1 on
	 * @param bluetoothCallback Called when the work is done
	 * @param bluetoothService Connection to the V1
	 * @param profile Profile that should be written to the V1
	 * @param error An optional error indicating that the mode write operation failed
	 */
	public final void toggleDisplay(final ProfileCallback bluetoothCallback, final StringCallback statusCallback, Profile profile, Connection bluetoothService, String error) {
		if (cancelled) {
			return;
		}

		if (reportWriteFailure(error, bluetoothCallback, "Failed to change the V1's mode")) {
			return;
		}

		// Now turn it back on.
		postStatus(statusCallback, "Turning on the V1's display");

		final boolean turnOn = !profile.isDisplayOff();

		bluetoothService.setDisplayOn(turnOn, false, new ResultCallback() {
			@Override
			public void onComplete(String error) {
				onDisplayPowerChanged(bluetoothCallback, turnOn, profile, error);
			}
		});
	}

	public final void onDisplayPowerChanged(final ProfileCallback bluetoothCallback, final boolean turnOn, final Profile profile, String error) {
		if (cancelled) {
			return;
		}

		if (reportWriteFailure(error, bluetoothCallback, "Failed to turn " + (turnOn ? "on" : "off") + " the V1's display")) {
			return;
		}

		postResult(bluetoothCallback, profile);
	}

	/**
	 * Read the V1's user settings and compare them with the profile
	 * @param bluetoothService Controller for the V1
	 * @param profile Profile we want to apply
	 * @param bluetoothCallback Called when the work is done
	 */
	public final void readUserSettings(final Connection bluetoothService, final V1Controller v1Controller, final Profile profile, final StringCallback statusCallback, final ProfileCallback bluetoothCallback) {
		postStatus(statusCallback, "Reading the V1's user settings.");

		bluetoothService.readUserBytes((result, readError) -> compareProfileSettings(bluetoothCallback, profile, bluetoothService, v1Controller, statusCallback, (byte[]) result, readError));
	}

	/**
	 * Change the V1's mode
	 * @param bluetoothCallback Called when the work is done
	 * @param bluetoothService Connection to the V1
	 * @param profile Profile that should be written to the V1
	 * @param error An optional error indicating a previous write operation failed
	 */
	public final void applyModeWithToggle(final ProfileCallback bluetoothCallback, final StringCallback statusCallback, final Connection bluetoothService, final Profile profile, String error) {
		if (cancelled) {
			return;
		}

		if (reportWriteFailure(error, bluetoothCallback, error)) {
			return;
		}

		// If we are here, we are writing to the V1, so update to the correct mode.
		postStatus(statusCallback, "Changing the V1's mode...");

		bluetoothService.changeMode(profile.getMode(), new ResultCallback() {
			@Override public void onComplete(String modeError) {
				// The earlier error, errorOrNull, is passed along but never read; only modeError
				// decides whether the chain fails.
				toggleDisplayAfterModeChange(error, bluetoothCallback, statusCallback, profile, bluetoothService, modeError);
			}
		});
	}

	public final void toggleDisplayAfterModeChange(String errorOrNull, final ProfileCallback bluetoothCallback, final StringCallback statusCallback, final Profile profile, Connection bluetoothService, String error) {
		if (cancelled) {
			return;
		}

		if (reportWriteFailure(error, bluetoothCallback, "Failed to change the V1's mode")) {
			return;
		}

		// Now turn the display back on
		postStatus(statusCallback, "Turning on the V1's display");

		final boolean turnOn = !profile.isDisplayOff();

		bluetoothService.setDisplayOn(turnOn, false, new ResultCallback() {
			@Override
			public void onComplete(String error) {
				// At this point we have everything written to the V1.
				reportDisplayPowerChange(bluetoothCallback, turnOn, profile, error);
			}
		});
	}

	public final void reportDisplayPowerChange(final ProfileCallback bluetoothCallback, final boolean turnOn, final Profile profile, String error) {
		if (cancelled) {
			return;
		}

		if (reportWriteFailure(error, bluetoothCallback, "Failed to turn " + (turnOn ? "on" : "off") + " the V1's display")) {
			return;
		}

		postResult(bluetoothCallback, profile);
	}


}
