/*
 * Shows a non-cancelable progress dialog while the profile passed in the arguments is written to
 * the device. onCreate starts V1ProfileWriter.applyProfile with the connection and settings from
 * DeviceManager, sends progress text to setMessage and the outcome to onWriteResult. A failure is
 * broadcast locally and the dialog closes. A success refreshes stored profile data, may turn off
 * upgrade settings, then saves through ProfileRegistry. The registry's callback, onWriteSuccess,
 * records the profile as recent, applies it, broadcasts success and dismisses. The instance is
 * retained across configuration changes, and the message text is kept in saved state.
 */
package app.dialogs;

import app.alerts3.EsavvySettings;
import app.device.Link;
import app.io.DebugLog;
import app.io.V1Controller;
import app.profile.Profile;
import app.radar.model.ProfileData;
import app.base.BaseDialogFragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvero.R;

import com.talvero.controllers.DeviceManager;
import com.talvero.controllers.ProfileRegistry;
import com.talvero.controllers.V1ProfileWriter;

public class ProfileWriteDialog extends BaseDialogFragment {
  public ProgressBar progressBar;
  public TextView messageView;

  /**
   * The profile travels as a Parcelable under the EXTRA_PROFILE key, the same key used as the
   * extra in both result broadcasts.
   */
  public static ProfileWriteDialog newInstance(Profile profile) {
    Bundle args = new Bundle();
    args.putParcelable("com.talvero.fragments.dialogs.EXTRA_PROFILE", profile);
    ProfileWriteDialog dialog = new ProfileWriteDialog();
    dialog.setArguments(args);
    return dialog;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Stores the latest progress text so onCreateDialog can restore it when the dialog is rebuilt.
    if (messageView != null) {
      outState.putCharSequence("com.talvero.fragments.dialogsMESSAGE_TEXT_KEY", messageView.getText());
    }
  }

  // Construct views
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    // Both the fragment and the AlertDialog are set non-cancelable, so back presses or outside
    // taps cannot close it mid-write. Only onWriteResult or onWriteSuccess dismiss it.
    setCancelable(false);

    @SuppressLint("InflateParams")
    View root = LayoutInflater.from(getActivity())
        .inflate(R.layout.profile_write_dialog, null);

    progressBar = (ProgressBar) root.findViewById(R.id.profile_write_progress);
    messageView = (TextView) root.findViewById(R.id.profile_write_message);

    AlertDialog.Builder builder =
        new AlertDialog.Builder(getActivity());

    builder.setCancelable(false)
        .setTitle(R.string.profile_write_title)
        .setView(root);

    // The write has no known total, so the bar spins instead of showing a fraction.
    progressBar.setIndeterminate(true);

    // A restored dialog shows the saved progress text. A fresh one shows the starting message.
    if (savedInstanceState != null) {
      messageView.setText(savedInstanceState.getCharSequence("com.talvero.fragments.dialogsMESSAGE_TEXT_KEY"));
    } else {
      messageView.setText(R.string.profile_write_started);
    }

    return builder.create();
  }

  /**
   * Called from the writer's progress callback. Messages are ignored until onCreateDialog has
   * created messageView.
   */
  public final void setMessage(final String message) {
    if (messageView != null) {
      messageView.setText(message);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // A retained fragment is not recreated on configuration changes, so onCreate, and the write it
    // starts, runs once for each dialog.
    setRetainInstance(true);

    Bundle args = getArguments();

    // With no arguments, no write starts and the dialog only shows its initial text.
    if (args == null)
      return;

    // Uses the application context for the singletons and the broadcast manager, so they are not
    // tied to the hosting activity.
    Context context = getContext().getApplicationContext();

    Profile profile = args.getParcelable("com.talvero.fragments.dialogs.EXTRA_PROFILE");

    // Progress and the final result are reported through local broadcasts.
    final LocalBroadcastManager broadcastHelper = LocalBroadcastManager.getInstance(context);

    final DeviceManager deviceManager = DeviceManager.getInstance(context);
    ProfileRegistry registry = ProfileRegistry.getInstance(context);
    Link link = deviceManager.getConnection();
    V1Controller v1 = deviceManager.getSettings();

    // The second callback receives the written profile and an error string. onWriteResult treats a
    // null error as success.
    new V1ProfileWriter().applyProfile(link, v1, profile,
        message -> setMessage(message),
        (writtenProfile, error) -> onWriteResult(broadcastHelper,deviceManager, registry, writtenProfile, error));
  }

  public final void onWriteResult(LocalBroadcastManager broadcastHelper, DeviceManager deviceManager, ProfileRegistry registry, Profile profile, String error) {
    // A non-null error is logged and broadcast as PROFILE_WRITE_FAILURE with the profile and
    // message. The dialog then closes without saving the profile.
    if (error != null) {
      DebugLog.logDebug("ProfileWriteDialog", String.format("Write error: %s", error));
      Intent intent = new Intent("com.talvero.fragments.dialogs.PROFILE_WRITE_FAILURE");
      intent.putExtra("com.talvero.fragments.dialogs.EXTRA_PROFILE", profile);
      intent.putExtra("com.talvero.fragments.dialogs.EXTRA_FAILURE_MESSAGE", error);
      broadcastHelper.sendBroadcast(intent);
      dismiss();
    } else {
      Context context = getContext();

      // Profile data is refreshed only when the device manager already holds some. The upgrade
      // check below then needs both that data and enabled upgrade settings.
      if (deviceManager.hasProfileData()) {
        ProfileData profileData = new ProfileData(profile.getData());
        deviceManager.getProfileData().update(profileData);

        if (deviceManager.hasProfileData() && deviceManager.getUpgradeSettings().enabled) {
          // When the data counts a SAVVY unit, the upgrade settings are disabled, saved and
          // applied, and then listeners are told.
          if (profileData.count > 0) {
            // will need to save and apply disabled state
            EsavvySettings usettings = deviceManager.getUpgradeSettings();
            usettings.enabled = false;
            EsavvySettings.save(context, usettings);
            deviceManager.applyUpgradeSettings(context, usettings);

            broadcastHelper.sendBroadcast(new Intent("com.talvero.controllers.ACTION_ESAVVY_DISABLED_PHYSICAL_CONNECTED"));

          }
        }
      }
      // The success steps run in the registry's callback, with the profile it passes back rather
      // than the one that was written.
      registry.saveAndNotify(context, profile, (savedProfile) -> onWriteSuccess(registry, context, deviceManager, broadcastHelper, savedProfile));
    }

  }

  /**
   * Runs after the save. The profile is added to recents and applied before PROFILE_WRITE_SUCCESS
   * goes out, and the dialog closes last.
   */
  public final void onWriteSuccess(ProfileRegistry registry, Context context, DeviceManager deviceManager, LocalBroadcastManager broadcastHelper, Profile savedProfile) {
    registry.addRecentProfile(context, savedProfile);
    deviceManager.applyProfile(savedProfile);

    // Report success to listeners.
    Intent intent = new Intent("com.talvero.fragments.dialogs.PROFILE_WRITE_SUCCESS");
    intent.putExtra("com.talvero.fragments.dialogs.EXTRA_PROFILE", savedProfile);
    broadcastHelper.sendBroadcast(intent);
    dismiss();
  }
}
