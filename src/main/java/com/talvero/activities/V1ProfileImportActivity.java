package com.talvero.activities;

import com.talvero.R;
import app.alerts3.AlertProfile;

import android.Manifest;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;

import app.band.BandRanges;

import app.bluetooth.BaseActivity;

import com.talvero.controllers.ProfileRegistry;

import androidx.core.app.ActivityCompat;

import androidx.core.content.ContextCompat;

import app.dialogs.AlertDialogFragment;
import app.dialogs.DialogClickListener;
import app.dialogs.ProgressDialogFragment;
import app.dialogs.TextInputDialogFragment;

import app.base.BaseDialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;

import app.profile.Profile;

import app.radar.model.Band;

import app.io.DebugLog;
import app.io.UserSettings;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class V1ProfileImportActivity extends BaseActivity implements DialogClickListener, TextInputDialogFragment.InputListener {

    private void startImport(Intent intent) {
        readProfileFromIntent(intent);
    }

    /**
     * Open the {@link V1ProfileActivity}, displaying the imported {@link Profile}.
     * @param profile Profile to display.
     */
    @UiThread
    public final void openProfileEditor(Profile profile) {
        Intent intent = new Intent(getApplicationContext(), V1ProfileActivity.class);
        intent.putExtra("PROFILE_IMPORT", true);
        intent.putExtra("com.talvero.controllers.profile.EXTRA_PROFILE", profile);
        startActivity(intent);
        finish();
    }

    /**
     * Mark the {@link AlertProfile} objects whose frequency range matches the range of their band
     * as primary.
     * @param profile Profile whose alert profiles are updated.
     */
    public final void markSelectedSettings(Profile profile) {
        // Each band's list is assumed non-empty; Ka must hold at least three entries or get
        // throws.
        AlertProfile xBand = profile.getBandProfiles().getAlerts(Band.X).get(0);
        xBand.primary = BandRanges.rangeOf(app.band.Band.X).equals(xBand.frequencyRange);
        AlertProfile kBand = profile.getBandProfiles().getAlerts(Band.K).get(0);
        kBand.primary = BandRanges.rangeOf(app.band.Band.K).equals(kBand.frequencyRange);
        AlertProfile kuBand = profile.getBandProfiles().getAlerts(Band.Ku).get(0);
        kuBand.primary = BandRanges.rangeOf(app.band.Band.Ku).equals(kuBand.frequencyRange);
        List<AlertProfile> kaProfiles = profile.getBandProfiles().getAlerts(Band.Ka);
        AlertProfile kaLo = kaProfiles.get(0);
        kaLo.primary = BandRanges.rangeOf(app.band.Band.Ka_Lo).equals(kaLo.frequencyRange);
        AlertProfile kaMid = kaProfiles.get(1);
        kaMid.primary = BandRanges.rangeOf(app.band.Band.Ka_Mid).equals(kaMid.frequencyRange);
        AlertProfile kaHi = kaProfiles.get(2);
        kaHi.primary = BandRanges.rangeOf(app.band.Band.Ka_Hi).equals(kaHi.frequencyRange);
    }

    /**
     * Remove the fragment with the given tag, if it is present.
     * @param tag The fragment's tag.
     * @param active {@code true} to commit the removal with {@code commit()}, {@code false} to
     *               commit it with {@code commitNow()}.
     */
    public void setDialogVisible(String tag, boolean active) {
        FragmentManager fragments = getSupportFragmentManager();
        Fragment dialog = fragments.findFragmentByTag(tag);

        if (dialog != null) {
            FragmentTransaction transaction = fragments.beginTransaction();
            transaction.remove(dialog);

            if (active) {
                transaction.commit();
            } else {
                transaction.commitNow();
            }
        }
    }

    /**
     * Display an {@link AlertDialogFragment} using the {@code title} and {@code message}
     * parameters as input. This method is intended to be called from the UI thread.
     * @param title Title for the {@link AlertDialogFragment}.
     * @param message Message to be displayed in the {@link AlertDialogFragment}.
     */
    @UiThread
    public final void showMessageDialog(@StringRes int title, @StringRes int message) {
        // The progress dialog is removed synchronously with commitNow so it is gone before the
        // message dialog is added.
        setDialogVisible("PROGRESS_DIALOG", false);
        new AlertDialogFragment.AlertDialogBuilder(this)
                .setTitleRes(title)
                .setMessageRes(message)
                .setPositiveButtonRes(R.string.ok_button)
                .show(getSupportFragmentManager(), "com.talvero.activities.PROFILE_IMPORT_DIALOG_TAG");
    }

    /**
     * Show a message dialog. It does not matter if this is called from a worker thread or a the UI
     * thread.
     * @param title Message's title.
     * @param message Message text.
     */
    public final void showMessageOnUiThread(@StringRes int title, @StringRes int message) {
        // Already on the main thread the dialog is shown directly; otherwise the call is posted so
        // fragment work stays on the UI thread.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            showMessageDialog(title, message);
        } else {
            runOnUiThread(() -> {
                showMessageDialogOnUi(title, message);
            });
        }
    }

    /**
     * {@inheritDoc}
     *
     * Handle button clicks generated by the alert dialogs.
     */
    @Override
    public void onButtonClicked(BaseDialogFragment dialog, DialogInterface which, int witch) {
        final String tag = dialog.getTag();

        // This tag is shared by the message dialog and the import name dialog, so a click on
        // either closes the activity.
        if ("com.talvero.activities.PROFILE_IMPORT_DIALOG_TAG".equals(tag)) {
            finish();
        }

        else if ("com.talvero.activities.OVERWRITE_PROFILE_DIALOG_TAG".equals(tag)) {
            // Only the positive button overwrites; any other button leaves both profiles untouched
            // and the activity open.
            if (witch == DialogInterface.BUTTON_POSITIVE) {
                Bundle intentExtras = dialog.getArguments();
                Bundle info = intentExtras.getBundle("DIALOG_BUNDLE");
                Profile existingProfile = info.getParcelable("EXITING_PROFILE");
                Profile importedProfile = info.getParcelable("IMPORT_PROFILE");

                // Give the imported profile the existing profile's name.
                importedProfile.setName(existingProfile.getName());

                // Replace the existing profile with the imported profile.
                ProfileRegistry registry = ProfileRegistry.getInstance(this);
                registry.replaceProfile(dialog.getContext(), existingProfile, importedProfile, this::onProfileMerged);
            } // else do nothing
        }

        else if ("com.talvero.activities.PERMISSION_RATIONALE_DIALOG_TAG".equals(tag)
                || "com.talvero.activities.PERMISSION_DENIED_DIALOG_TAG".equals(tag)) {

            // Positive on either permission dialog asks again with the same request code that
            // onRequestPermissionsResult checks.
            if (witch == DialogInterface.BUTTON_POSITIVE) {
                String[] permissions = new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(this, permissions, 10280);
            } // else "cancel" was tapped

            else {
                // Declining ends the import and closes the activity after a short toast.
                Toast.makeText(this, R.string.import_storage_declined, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * Handle profile submission from the profile import dialog. The submitted name is validated,
     * then the {@link ProfileRegistry} is used to save the profile.
     */
    @Override
    public void onInputSubmitted(TextInputDialogFragment dialog, CharSequence input) {
        // Get the imported profile.
        Bundle intentExtras = dialog.getArguments();
        Profile importedProfile = intentExtras.getParcelable("DIALOG_PARCELABLE");

        ProfileRegistry profileRegistry = ProfileRegistry.getInstance(this);

        // Empty input is rejected in place and the dialog stays open for another try.
        if (TextUtils.isEmpty(input)) {
            dialog.showError(getString(R.string.profile_name_empty));
            return;
        }

        // The factory default name is reserved, since the registry lists it first ahead of all
        // saved profiles.
        if ("Factory Default Profile".contentEquals(input)) {
            dialog.showError(getString(R.string.import_name_reserved));
            return;
        }

        // A name clash does not save yet; the overwrite dialog carries both profiles so
        // onButtonClicked can replace on confirmation.
        Profile existingProfile = profileRegistry.findProfile(input);
        if (existingProfile != null) {
            Bundle info = new Bundle();
            info.putParcelable("EXITING_PROFILE", existingProfile);
            info.putParcelable("IMPORT_PROFILE", importedProfile);
            new AlertDialogFragment.AlertDialogBuilder(this)
                    .setTitleRes(R.string.import_overwrite_title)
                    .setMessage(getString(R.string.import_overwrite_message, input))
                    .setPositiveButtonRes(R.string.profile_replace)
                    .setNegativeButtonRes(R.string.cancel)
                    .setCancelable(false)
                    .setDialogBundle(info)
                    .show(getSupportFragmentManager(), "com.talvero.activities.OVERWRITE_PROFILE_DIALOG_TAG");
            return;
        }

        // The input dialog is closed only once the name is accepted and unused.
        dialog.dismissDialog();

        // Name the profile, and save it.
        importedProfile.setName(input.toString());
        profileRegistry.saveAndNotify(this, importedProfile, this::onProfileSaved);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // The import runs only on the first creation; after a recreation the saved state is
        // non-null and the read is not started again.
        if (null == state) {
            new ProgressDialogFragment.Builder(this)
                    .setTitleRes(R.string.import_progress_title)
                    .setMessageRes(R.string.import_progress_message)
                    .show(getSupportFragmentManager(), "PROGRESS_DIALOG");

            final Intent intent = getIntent();
            // Reading from a Uri or file can block, so it runs off the UI thread.
            new Thread(() -> startImport(intent)).start();
        }
    }

    /**
     * Respond to the user's permission being granted, or denied.
     *
     * @param requestCode the request code passed with the permission request
     * @param permissions requested permissions
     * @param grantResult array containing the user's choice
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResult) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResult);

        // Only the storage request with code 10280 is handled; an empty result array, as on an
        // interrupted request, is ignored.
        if (requestCode == 10280 && permissions.length > 0 && grantResult.length > 0 &&
                Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[0])) {
            if (grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                // Jump to read from intent.
                new Thread(this::retryReadFromIntent).start();
                return;
            }

            // Show a dialog that tells the user that permission was denied.
            new AlertDialogFragment.AlertDialogBuilder(this)
                    .setMessageRes(R.string.import_storage_denied_message)
                    .setPositiveButtonRes(R.string.continue_button)
                    .setNegativeButtonRes(R.string.cancel)
                    .setCancelable(false)
                    .show(getSupportFragmentManager(), "com.talvero.activities.PERMISSION_DENIED_DIALOG_TAG");
        }
    }

    @WorkerThread
    public final boolean hasStoragePermission() {
        // Called from the worker thread; the request has to be posted to the UI thread because it
        // shows dialogs.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            runOnUiThread(this::requestStoragePermission);
            return false;
        }

        return true;
    }

    /**
     * Read the profile selected by the intent, either from its data {@link Uri} or from the
     * "profiledata" string extra, then ask the user to confirm the import.
     * @param intent Intent selecting the profile.
     */
    @WorkerThread
    public final void readProfileFromIntent(Intent intent) {
        try {
            InputStream inputStream;
            Uri data = intent.getData();

            if (data != null) {
                if (ContentResolver.SCHEME_CONTENT.equals(data.getScheme())) {
                    inputStream = getContentResolver().openInputStream(data);
                    if (inputStream == null) {
                        DebugLog.logInfo("SplashActivity", "Failed to retrieve the profile from the ContentResolver.");
                        showMessageOnUiThread(R.string.import_invalid_title, R.string.import_invalid_message);
                        return;
                    }
                } // else the Uri points to a file

                else {
                    // When permission is missing this returns early; the permission flow on the UI
                    // thread later calls retryReadFromIntent to start over.
                    if (hasStoragePermission()) {
                        File file = new File(data.getPath());
                        inputStream = new FileInputStream(file);
                    } // else, just return, we do not have permission yet.
                    else {
                        return;
                    }
                }
            } // else the profile data is passed as a string extra

            else {
                // Without a data Uri the "profiledata" extra is expected; if it is absent getBytes
                // throws and the catch below shows the invalid-profile message.
                String profilestring = intent.getStringExtra("profiledata");
                inputStream = new ByteArrayInputStream(profilestring.getBytes("UTF-8"));
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            // The mark lets the same reader be rewound after UserSettings.load consumes it, so
            // Profile.fromJson parses the stream from the start. The reader buffers up to the mark
            // limit at once, so the limit is one that a profile file stays well under.
            reader.mark(1 << 20);

            // Read the settings data. Files without a name are rejected, and so are
            // profiles whose level is above 2.
            UserSettings settings = UserSettings.load(reader);
            // Without this reset Profile.fromJson would start where the settings parse stopped and see
            // no data.
            reader.reset();

            // A missing settings object, null name or empty name all get the same "invalid
            // profile" message as an unreadable file.
            if (settings == null || settings.getName() == null || settings.getName().isEmpty()) {
                showMessageOnUiThread(R.string.import_invalid_title, R.string.import_invalid_message);
                return;
            }

            // Level 3 and above are refused with their own message; levels up to 2 continue.
            if (settings.getLevel() > 2) {
                showMessageOnUiThread(R.string.import_level_too_new_title, R.string.import_level_too_new_message);
                return;
            }

            final Profile profile = Profile.fromJson(reader);
            reader.close();

            if (profile == null) {
                // The file is not a valid profile.
                showMessageOnUiThread(R.string.import_invalid_title, R.string.import_invalid_message);
                return;
            }

            markSelectedSettings(profile);
            runOnUiThread(() -> showImportConfirmDialog(profile));
        } catch (Exception e) {
            showMessageOnUiThread(R.string.import_invalid_title, R.string.import_invalid_message);
        }
    }

    /**
     * Request the storage permission, showing a rationale dialog first when one should be shown.
     * This method is intended to be called on the UI thread.
     */
    @UiThread
    public final void requestStoragePermission() {
        // The progress dialog is removed first so the rationale or system prompt is not hidden
        // behind it.
        setDialogVisible("PROGRESS_DIALOG", false);

        // A rationale dialog is shown when the platform says one is due; its positive button then
        // makes the request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            new AlertDialogFragment.AlertDialogBuilder(this)
                    .setMessageRes(R.string.import_storage_rationale_message)
                    .setPositiveButtonRes(R.string.continue_button)
                    .setNegativeButtonRes(R.string.cancel)
                    .setCancelable(false)
                    .show(getSupportFragmentManager(), "com.talvero.activities.PERMISSION_RATIONALE_DIALOG_TAG");
        }

        else {
            final String[] permissions = new String[] { Manifest.permission.READ_EXTERNAL_STORAGE };
            ActivityCompat.requestPermissions(this, permissions, 10280);
        }
    }

    /**
     * Show a dialog that displays some text describing the imported profile then asks for a new
     * profile name. This is intended to be displayed on the UI thread.
     * @param importedProfile Profile information.
     */
    @UiThread
    public final void showImportConfirmDialog(Profile importedProfile) {
        // Here the removal uses commit, so it is queued rather than run before the input dialog is
        // shown.
        setDialogVisible("PROGRESS_DIALOG", true);
        new TextInputDialogFragment.TextInputBuilder(this)
                .setTitleRes(R.string.profile_name_title)
                .setMessageRes(R.string.profile_name_message)
                .setPositiveButtonRes(R.string.profile_name_save)
                .setNegativeButtonRes(R.string.cancel)
                .setHint(importedProfile.getName())
                .setMaxCharacterLength(40)
                .setMaxLines(1)
                .setParcelable(importedProfile)
                .setCancelable(false)
                .show(getSupportFragmentManager(), "com.talvero.activities.PROFILE_IMPORT_DIALOG_TAG");
    }

    @UiThread
    public final void onProfileMerged(Profile updatedProfile) {
        openProfileEditor(updatedProfile);
    }

    @WorkerThread
    public final void retryReadFromIntent() {
        Intent intent = getIntent();
        readProfileFromIntent(intent);
    }

    @UiThread
    public final void onProfileSaved(Profile self) {
        openProfileEditor(self);
    }

    @UiThread
    public final void showMessageDialogOnUi(@StringRes int title, @StringRes int message) {
        showMessageDialog(title, message);
    }
}
