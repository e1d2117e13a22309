/*
 * Edits one detector profile and saves it, optionally writing it to the connected device
 * afterwards. onCreate takes the profile from the launching intent, or builds a new one, and keeps
 * that original in mProfile. All edits go to a working copy, mCurrentProfile, and to its flags in
 * mFlags. Sub-screens receive the working copy and hand an edited one back through
 * onActivityResult. Saving first resolves name conflicts through dialogs whose button callbacks
 * re-enter the save path, then checks speed-off sweeps and stores through ProfileRegistry;
 * onProfileSaveResult then either closes or starts a device write, whose outcome arrives as local
 * broadcasts.
 */
package com.talvero.activities;

import app.dialogs.AlertDialogFragment;
import app.dialogs.DialogClickListener;
import app.dialogs.DialogDismissListener;
import app.dialogs.ProfileWriteDialog;
import app.dialogs.TimeoutDialogFragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.CheckableAdapter;
import app.alerts3.AlertProfile;
import app.band.IntRange;
import app.alerts3.FrequencyBandAlerts;
import app.alerts3.SimpleCheckableItem;
import app.band.BandRanges;
import app.bluetooth.BaseActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.base.BaseDialogFragment;
import app.io.RadarUtils;
import app.logic.LogicMode;
import app.profile.Profile;
import app.radar.model.AutoMuteController;
import app.radar.model.Band;
import app.radar.model.DeviceFlags;
import app.radar.model.LegacyDeviceFlags;
import com.talvero.R;
import com.talvero.controllers.ProfileRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for editing and saving profile settings.
 * @see BaseActivity
 * @see DialogClickListener
 * @see DialogDismissListener
 * @see CSSettingsActivity
 * @see SpecialProfileSettingsActivity
 * @see MuteControlsActivity
 * @see KMutingSettingsActivity
 * @see ITBSettingsActivity
 * @see SAVVYSettingsActivity
 * @see com.talvero.controllers.ProfileRegistry
 */
public class V1ProfileActivity extends BaseActivity implements DialogClickListener, DialogDismissListener {

    /**
     * Saved-state key for the text typed into the name field, kept apart from the working profile
     * so a half-typed name survives recreation.
     */
    static final String EXTRA_PROFILE_NAME_ENTERED = "ENTERED_PROFILE_NAME_KEY";

    /**
     * The profile as it arrived, or the new default. Its name is the hint and the reference for
     * rename checks, and it is the old profile handed to replaceProfile.
     */
    public Profile mProfile;
    /**
     * Flags of the working copy. When mNewRev is true the code casts them to AutoMuteController,
     * otherwise to LegacyDeviceFlags, so the revision test and the flag subtype must agree.
     */
    public DeviceFlags mFlags;

    /**
     * Set again in onCreate from the firmware version before initViews runs. It picks the layout,
     * the flag subtype, the band list and the mode labels.
     */
    public boolean mNewRev = true;

    public Spinner mLogicModeSpinner;
    public ImageButton mSave;

    /**
     * Grid of band toggles rebuilt by refreshUi from buildBandSettings; each toggle is routed to
     * applyBandSetting.
     */
    public CheckableAdapter mLockoutsAdapter;
    /**
     * Filled with the labels from getModeOptions; a spinner position is read as a LogicMode
     * ordinal after clamping.
     */
    public ArrayAdapter<String> mLogicModeAdapter;

    public RadioButton mAdvanced;
    public RadioButton mVGraph;
    public LinearLayout mNewRevLayout;
    public LinearLayout mOldRevLayout;
    public TextView mCustomSweepsBtn;
    public TextView mKMuting;

    public EditText mProfileNameEdit;
    /**
     * Working copy that every editor changes and that save, validation and onSaveInstanceState
     * use.
     */
    public Profile mCurrentProfile;

    /**
     * Listen for broadcasts local to our app.
     */
    public BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Each branch returns, or is the last one, so a broadcast is handled by at most one
            // branch.
            String action = intent.getAction();

            if ("com.talvero.controllers.ACTION_ESAVVY_DISABLED_PHYSICAL_CONNECTED".equals(action)) {

                // Closes itself after 6000 ms, that is 6 s. Its tag is checked in the success
                // branch so the activity stays open while it shows.
                new TimeoutDialogFragment.TimeoutBuilder(V1ProfileActivity.this)
                        .setTimeoutMillis(6000L)
                        .setTitleRes(R.string.pro_alert_title_info)
                        .setMessageRes(R.string.esavvy_disabled_save_message)
                        .setPositiveButtonRes(R.string.pro_alert_btn_ok)
                        .setCancelable(true)
                        .show(getSupportFragmentManager(), "com.talvero.activities.ESAVVY_DISABLED_DIALOG_TAG");
                return;

            }

            if ("com.talvero.fragments.dialogs.PROFILE_WRITE_FAILURE".equals(action)) {
                // Removes the progress dialog before the error alert, so the two do not stack. The
                // failure text is taken from the broadcast extra as given.
                dismissDialog("PROFILE_WRITING_DIALOG_TAG");

                String error = intent.getStringExtra("com.talvero.fragments.dialogs.EXTRA_FAILURE_MESSAGE");

                new AlertDialogFragment.AlertDialogBuilder(V1ProfileActivity.this)
                        .setTitleRes(R.string.write_operation_failed)
                        .setMessage(error)
                        .setPositiveButtonRes(R.string.pro_alert_btn_ok)
                        .show(getSupportFragmentManager(), "WRITE_FAILED_DIALOG_TAG");

                return;
            }

            if ("com.talvero.fragments.dialogs.PROFILE_WRITE_SUCCESS".equals(action)) {

                // The toast confirms the write, then the progress dialog is removed; the activity
                // finishes unless the eSAVVY notice is still on screen.
                Toast.makeText(V1ProfileActivity.this, "Profile written to V1.",
                        Toast.LENGTH_SHORT).show();
                removeDialog("PROFILE_WRITING_DIALOG_TAG", true);

                // If esavvy was disabled physically, a dialog is already showing.
                if (hasDialog("com.talvero.activities.ESAVVY_DISABLED_DIALOG_TAG"))
                    return;

                finish();
            }
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        super.onStart();

        // Registered in onStart and unregistered in onStop, so write results only arrive while the
        // activity is started. Broadcasts sent while it is stopped are not received.
        IntentFilter filter = new IntentFilter();

        filter.addAction("com.talvero.controllers.ACTION_ESAVVY_DISABLED_PHYSICAL_CONNECTED");
        filter.addAction("com.talvero.fragments.dialogs.PROFILE_WRITE_FAILURE");
        filter.addAction("com.talvero.fragments.dialogs.PROFILE_WRITE_SUCCESS");

        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v1_profile_layout);

        Intent i = getIntent();
        // Null when the screen was opened to create a profile rather than edit one.
        mProfile = i.getParcelableExtra("com.talvero.controllers.profile.EXTRA_PROFILE");

        if(mProfile == null) {
            // A new profile takes the connected unit's firmware level and default sweeps.
            mProfile = new Profile(controller.getSettings().getFirmwareVersion(), "New Profile", null, controller.getSettings().getDefaultSweepDefinitions());
            mProfile.setName("New Profile");
        }

        mProfileNameEdit = findViewById(R.id.profile_name);

        // On recreation the working copy comes from saved state, so edits made before rotation
        // survive. The hint still shows the original name, and typed text is restored only when
        // non-empty, so an empty field falls back to the hint at save time.
        if(savedInstanceState != null) {
            mCurrentProfile = savedInstanceState.getParcelable("com.talvero.controllers.profile.EXTRA_PROFILE");
            CharSequence entered = savedInstanceState.getCharSequence(EXTRA_PROFILE_NAME_ENTERED);
            mProfileNameEdit.setHint(mProfile.getName());
            if (entered != null && (entered.length() != 0)) {
                mProfileNameEdit.setText(entered);
            }
        }
        else {
            // A fresh start edits a clone, leaving mProfile unchanged for the rename comparison
            // and for replaceProfile.
            mCurrentProfile = mProfile.clone();
            mProfileNameEdit.setHint(mProfile.getName());
        }

        double ver = mProfile.getFirmwareVersion();
        // For example, version 4.0 gives the legacy layout with mNewRev false, and 4.1 or higher
        // gives the newer one.
        mNewRev = ver >= 4.1;

        // Must come after mCurrentProfile and mNewRev are set, because the views are filled from
        // both.
        initViews();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("com.talvero.controllers.profile.EXTRA_PROFILE", mCurrentProfile);
        // The name text is stored even when empty; onCreate ignores an empty value when restoring.
        outState.putCharSequence(EXTRA_PROFILE_NAME_ENTERED, mProfileNameEdit.getText().toString());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dismissConnectionDialogs() {
        // Besides the base connection dialogs, this closes the write-progress, eSAVVY,
        // write-failure and name dialogs this screen can show.
        super.dismissConnectionDialogs();
        dismissDialog("PROFILE_WRITING_DIALOG_TAG");
        dismissDialog("com.talvero.activities.ESAVVY_DISABLED_DIALOG_TAG");
        dismissDialog("com.talvero.activities.ESAVVY_DISABLED_AFTER_WRITE_DIALOG_TAG");
        dismissDialog("WRITE_FAILED_DIALOG_TAG");
        dismissDialog("PROFILE_NAME_EXISTS_DIALOG_TAG");
        dismissDialog("PROFILE_NAME_DIALOG_TAG");
        dismissDialog("EXISTING_PROFILE_NAME_CHANGE_DIALOG_TAG");
    }

    /**
     * Initialize Views. This method is called from onCreate
     */
    private void initViews() {

        setupToolbar();

        CheckBox cb_euro_x = findViewById(R.id.euroXCB);
        CheckBox cb_rLaser = findViewById(R.id.rLaserCB);
        TextView euroXLabel = findViewById(R.id.euroXLabel);
        TextView rLaserLabel = findViewById(R.id.rLaserLabel);

        // Tapping a label flips its checkbox, which calls that checkbox's change listener. Only
        // the checkbox for the current revision gets a listener below.
        euroXLabel.setOnClickListener(view -> toggleCheckBox(cb_euro_x, view));

        rLaserLabel.setOnClickListener(view -> toggleSecondCheckBox(cb_rLaser, view));

        mCustomSweepsBtn = findViewById(R.id.customSweepsHeader);
        mCustomSweepsBtn.setOnClickListener(V1ProfileActivity.this::openCustomSettings);

        TextView specialProfileLink = findViewById(R.id.spLink);
        specialProfileLink.setOnClickListener(V1ProfileActivity.this::openSpecialProfileSettings);

        TextView mutingText = findViewById(R.id.muteControlHeader);
        mutingText.setOnClickListener(V1ProfileActivity.this::openMuteControls);

        mKMuting = findViewById(R.id.kMutingHeaderTV);
        mKMuting.setOnClickListener(V1ProfileActivity.this::openKMutingSettings);

        TextView muteIBT = findViewById(R.id.ibtHeaderTV);
        muteIBT.setOnClickListener(V1ProfileActivity.this::openItbSettings);

        TextView savvySettings = findViewById(R.id.esavvy_header);
        savvySettings.setOnClickListener(V1ProfileActivity.this::openSavvySettings);

        // Read here and replaced again in onActivityResult whenever a sub-screen returns a
        // profile.
        mFlags = mCurrentProfile.getDeviceFlags();

        // The radios are set before their listeners are attached further down, so this initial
        // check does not open the reset dialog.
        if(mFlags.isSpeedOff()) {
            ((RadioButton) findViewById(R.id.logicKa)).setChecked(true);
        }
        else {
            ((RadioButton) findViewById(R.id.advanced)).setChecked(true);
        }

        // Band toggles are laid out three per row.
        GridLayoutManager llm = new GridLayoutManager(this, 3);
        RecyclerView lockoutsView = findViewById(R.id.lockouts_view);
        lockoutsView.setLayoutManager(llm);

        // Only the item's title and checked state are used by the handler; the position is passed
        // along unused.
        mLockoutsAdapter = new CheckableAdapter((position, item) -> {
            applyBandSetting(position, item);
        });

        lockoutsView.setAdapter(mLockoutsAdapter);
        mLogicModeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);

        mLogicModeSpinner = findViewById(R.id.rdm_spinner);
        mLogicModeSpinner.setAdapter(mLogicModeAdapter);

        AdapterView.OnItemSelectedListener spinnerListener =
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {

                        // The position is clamped between AllBogeysKKa's ordinal and the highest
                        // mode allowed for the speed-off state. A position past that maximum
                        // stores the maximum mode, and one below AllBogeysKKa's ordinal stores
                        // AllBogeysKKa.
                        LogicMode maxMode = mFlags.isSpeedOff() ?  LogicMode.LogicKa : LogicMode.AdvancedLogic;
                        int maxIndex = maxMode.ordinal();
                        int modeIndex = Math.max(LogicMode.AllBogeysKKa.ordinal(), Math.min(position, maxIndex));
                        LogicMode mode = LogicMode.values()[modeIndex];
                        mCurrentProfile.setLogicMode(mode);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                };

        mLogicModeSpinner.setOnItemSelectedListener(spinnerListener);

        mAdvanced = findViewById(R.id.advanced);
        mVGraph = findViewById(R.id.logicKa);

        mSave = findViewById(R.id.done);
        mNewRevLayout = findViewById(R.id.newRevLayoutContainer);
        mOldRevLayout = findViewById(R.id.oldRevLayoutContainer);

        // Either radio opens the reset confirmation only when its checked state disagrees with the
        // current speed-off flag; see the two handlers.
        mAdvanced.setOnCheckedChangeListener(V1ProfileActivity.this::onAdvancedChecked);
        mVGraph.setOnCheckedChangeListener(V1ProfileActivity.this::onLogicKaChecked);

        // Init rev specific views
        if(mNewRev) {
            // Only the checkbox that matches the revision gets a state and a listener. The other
            // one keeps its layout default, and flipping it changes no flag.
            cb_rLaser.setChecked(((AutoMuteController)mFlags).isRLaserEnabled());
            cb_rLaser.setOnCheckedChangeListener(V1ProfileActivity.this::onRLaserToggled);
        }

        else {
            cb_euro_x.setChecked(((LegacyDeviceFlags)mFlags).isBit05Set());
            cb_euro_x.setOnCheckedChangeListener(V1ProfileActivity.this::onEuroToggled);
        }

        // Runs last, because it needs the adapters, spinner, layouts and flags set up above.
        refreshUi();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onSupportNavigateUp(){
        // Up navigation is handled as a back press.
        onBackPressed();
        return false;
    }

    /**
     * Decides how to save. First, a stored profile (id above zero) with an unchanged name is
     * validated and saved at once. Otherwise these are checked in order: an empty name, the
     * reserved factory name, a renamed stored profile, and a name owned by another profile. Each
     * of these shows a dialog and stops; a unique name is applied, validated and saved.
     */
    public void onSaveClicked(View v) {

        // An empty field falls back to the hint, which is the original name. So clearing the field
        // on a stored profile takes the unchanged-name path.
        CharSequence entered = mProfileNameEdit.getText().toString();

        if(entered.length() == 0) {
            entered = mProfileNameEdit.getHint();
        }

        if ((mCurrentProfile.getId()>0)&&(entered.equals(mProfile.getName()))) {
            if (isProfileValid(mCurrentProfile)) {
                saveProfile(mCurrentProfile);
            }
            return;
        }

        String name = entered.toString();

        // Only reached when both the field and the original name are empty.
        if (name.isEmpty()) {

            AlertDialogFragment dlg = new AlertDialogFragment.AlertDialogBuilder(V1ProfileActivity.this)
                    .setTitleRes(R.string.profile)
                    .setMessageRes(R.string.enter_profile_name)
                    .setCancelable(true)
                    .setPositiveButtonRes(R.string.btnOk)
                    .build();

            showDialog(dlg, "PROFILE_NAME_DIALOG_TAG");

            return;
        }

        // This exact name is refused for any profile, new or stored.
        if (entered.equals("Factory Default Profile")) {

            AlertDialogFragment nameExists = new AlertDialogFragment.AlertDialogBuilder(V1ProfileActivity.this)
                    .setTitleRes(R.string.profile)
                    .setMessageRes(R.string.invalid_profile_name_change)
                    .setCancelable(true)
                    .setPositiveButtonRes(R.string.btnOk)
                    .build();

            showDialog(nameExists, "PROFILE_NAME_DIALOG_TAG");

            return;
        }

        // A stored profile was renamed. The new name travels in the dialog bundle, and
        // onButtonClicked either saves under it, makes a new profile, or cancels.
        if ((mCurrentProfile.getId()>0)&&(!mProfile.getName().equals(name))) {

            Bundle b = new Bundle();
            b.putString("PROFILE_NAME_KEY", name);

            String msg = getString(R.string.profile_name_changed_msg, mCurrentProfile.getName(), name);

            new AlertDialogFragment.AlertDialogBuilder(V1ProfileActivity.this)
                    .setTitleRes(R.string.profile_name_changed)
                    .setMessage(msg)
                    .setPositiveButtonRes(R.string.name_change_save)
                    .setNeutralButtonRes(R.string.name_change_create_new)
                    .setNegativeButtonRes(R.string.cancel)
                    .setDialogBundle(b)
                    .show(getSupportFragmentManager(), "EXISTING_PROFILE_NAME_CHANGE_DIALOG_TAG");

            return;
        }

        // An id of 0, or no match, counts as free. Only new profiles, or stored ones whose typed
        // name equals the original, get here.
        Profile other = controller.getProfileByName(name);
        int existingId = other != null ? other.getId() : 0;

        // The name already belongs to another saved profile.

        if (existingId != 0) {

            // The bundle carries the conflicting id so the overwrite choice can adopt it in
            // onButtonClicked.
            Bundle b = new Bundle();
            b.putString("PROFILE_NAME_KEY", name);
            b.putInt("EXISTING_PROFILE_ID", existingId);

            String msg = getString(R.string.profile_name_exists, name);

            AlertDialogFragment dlg = new AlertDialogFragment.AlertDialogBuilder(V1ProfileActivity.this)
                    .setTitleRes(R.string.profile_name_exists_title)
                    .setMessage(msg)
                    .setPositiveButton(getString(R.string.btnOverWrite))
                    .setNegativeButtonRes(R.string.cancel)
                    .setDialogBundle(b)
                    .build();

            showDialog(dlg, "PROFILE_NAME_EXISTS_DIALOG_TAG");

            return;
        }

        // We now know this is a unique name.
        mCurrentProfile.setName(name);

        if (isProfileValid(mCurrentProfile)) {
            saveProfile(mCurrentProfile);
        }
    }

    /**
     * Checks only speed-off profiles: their intervals must match the default sweep definitions.
     * The speed-off test differs by flag type, using isRLaserSpeedOff for AutoMuteController flags
     * and isSpeedOff otherwise. Any other profile passes.
     */
    private boolean isProfileValid(Profile profile) {

        DeviceFlags flags  = profile.getDeviceFlags();
        boolean speedOff = false;

        if (flags instanceof AutoMuteController) {
            speedOff = ((AutoMuteController)flags).isRLaserSpeedOff();
        }
        else {
            speedOff = flags.isSpeedOff();
        }

        if(speedOff) {
            List<IntRange> speedOffAlerts = profile.getIntervals();
            List<IntRange> defaultAlerts = controller.getSettings().getDefaultSweepDefinitions();

            if(!validateProfileConfig(speedOffAlerts, defaultAlerts)) {
                return false;
            }
        }

        return true;
    }

    private boolean validateProfileConfig(List<IntRange> settings, List<IntRange> defaults) {

        // Each returned index is a sweep that failed to match. For example, two indexes give an
        // error listing both, with a count of 2, and the save stops.
        int[] badIndexes = RadarUtils.findUnmatchedIndexes(settings, defaults);

        if(badIndexes.length != 0) {

            String errorMessage = RadarUtils.describeBadSweeps(this, badIndexes, badIndexes.length);

            // Shown under the write-progress tag, so dismissConnectionDialogs also closes it.
            new AlertDialogFragment.AlertDialogBuilder(this)
                    .setTitleRes(R.string.pro_alert_title_error_speed_off)
                    .setMessage(errorMessage)
                    .setPositiveButtonRes(R.string.pro_alert_btn_ok)
                    .show(getSupportFragmentManager(), "PROFILE_WRITING_DIALOG_TAG");
        }

        return badIndexes.length == 0;
    }

    /**
     * Callback from ProfileRegistry after storing. A null profile means storing failed and no
     * device write is tried. Otherwise it either closes, refuses the write, or opens the write
     * dialog.
     */
    public final void onProfileSaveResult(Profile current) {

        if(current == null) {
            new AlertDialogFragment.AlertDialogBuilder(this)
                    .setTitleRes(R.string.profile_save_failed_title)
                    .setMessageRes(R.string.profile_save_failed_message)
                    .setCancelable(true)
                    .show(getSupportFragmentManager(), "PROFILE_WRITING_DIALOG_TAG");
            return;
        }

        // With no connected detector (none, or the demo playing), or while a write is already in
        // progress, the profile has already been stored, so the activity closes without writing.
        if(!controller.isConnectedToDevice() || controller.isSearching() || !controller.isIdle()) {
            // Storing already succeeded, so closing loses nothing.
            finish();
            return;
        }

        // The device write is refused while eSAVVY is on and alerts are active, the state in which
        // eSAVVY cannot be disabled.
        if(controller.getUpgradeSettings().enabled && controller.getDeviceList().size() > 0) {

            // Same tag as the progress dialog, so it replaces that slot and is closed on
            // disconnect.
            new AlertDialogFragment.AlertDialogBuilder(this)
                    .setTitleRes(R.string.esavvy_cannot_be_disabled)
                    .setMessageRes(R.string.esavvy_cannot_be_disabled_explanation)
                    .setPositiveButtonRes(R.string.btnOk)
                    .show(getSupportFragmentManager(), "PROFILE_WRITING_DIALOG_TAG");

            return;
        }

        // The write's outcome returns as the success or failure broadcast handled by mReceiver,
        // which finishes the activity or shows the error.
        ProfileWriteDialog.newInstance(current)
                .show(getSupportFragmentManager(), "PROFILE_WRITING_DIALOG_TAG");
    }

    /**
     * Used when a stored profile is renamed, so the registry gets both the old and the new
     * profile. Like saveProfile, it reports back to onProfileSaveResult.
     */
    public final void saveProfileChanges(Profile oldProfile, Profile current) {

        ProfileRegistry.getInstance(this).replaceProfile(this,
                oldProfile, current, (current_) -> onProfileSaveResult(current_));
    }

    public final void saveProfile(Profile current) {

        // Stores the profile under its own id, which may be the adopted id of an overwritten
        // profile, then reports to onProfileSaveResult.
        ProfileRegistry.getInstance(this)
                .saveAndNotify(this, current, (current_) -> onProfileSaveResult(current_));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled sub-screen, or one with no data, leaves the working copy untouched.
        if(resultCode != RESULT_OK ||
                data == null) return;

        Profile current = data.getParcelableExtra("com.talvero.controllers.profile.EXTRA_PROFILE");

        if(current == null) return;

        // Take over the edited profile.
        mCurrentProfile = current;
        // A result from any sub-screen replaces the working copy and flags. Only the custom-sweeps
        // screen (request 1005) triggers a redraw, so the others update state without changing the
        // visible controls.
        mFlags = current.getDeviceFlags();

        if(requestCode == 1005) {
            refreshUi();
        }
    }

    /**
     * Checking Logic Ka while speed-off is not set only asks for confirmation. The flags change in
     * onButtonClicked on the positive button, and the negative button restores the radios.
     */
    public final void onLogicKaChecked(CompoundButton buttonView, boolean isChecked) {

        if(isChecked && !mFlags.isSpeedOff()) {

            String message = mNewRev ? getString(R.string.change_flags_to_logic_ka)
                    : getString(R.string.change_flags_to_speed_off);

            new AlertDialogFragment.AlertDialogBuilder(this)
                    .setTitleRes(R.string.profile_reset_title)
                    .setMessage(message)
                    .setPositiveButtonRes(R.string.btnOk)
                    .setNegativeButtonRes(R.string.cancel)
                    .show(getSupportFragmentManager(), "PROFILE_RESET_DIALOG_TAG");
        }
    }

    /**
     * Mirror of onLogicKaChecked for leaving speed-off, sharing the same dialog tag and messages.
     */
    public final void onAdvancedChecked(CompoundButton buttonView, boolean isChecked) {

        if(isChecked && mFlags.isSpeedOff()) {

            String message = mNewRev ? getString(R.string.change_flags_to_logic_ka)
                    : getString(R.string.change_flags_to_speed_off);

            new AlertDialogFragment.AlertDialogBuilder(this)
                    .setTitleRes(R.string.profile_reset_title)
                    .setMessage(message)
                    .setPositiveButtonRes(R.string.btnOk)
                    .setNegativeButtonRes(R.string.cancel)
                    .show(getSupportFragmentManager(), "PROFILE_RESET_DIALOG_TAG");
        }
    }

    /**
     * The cast holds because this listener is attached only when mNewRev is true; onEuroToggled is
     * attached only for the legacy revision.
     */
    public final void onRLaserToggled(CompoundButton buttonView, boolean isChecked) {
        ((AutoMuteController)mFlags).setRLaserEnabled(isChecked);
    }

    public final void onEuroToggled(CompoundButton buttonView, boolean isChecked) {
        ((LegacyDeviceFlags)mFlags).setBit05(isChecked);
    }

    /**
     * Both toggles flip the box and ignore the view; each exists for one label.
     */
    public static void toggleCheckBox(CheckBox cb, View v) {
        cb.setChecked(!cb.isChecked());
    }

    public static void toggleSecondCheckBox(CheckBox cb, View v) {
        cb.setChecked(!cb.isChecked());
    }

    /**
     * Every sub-screen gets the current working copy, each with its own request code, and its
     * result comes back through onActivityResult.
     */
    private void openCustomSettings(View v) {
        Intent intent = new Intent(V1ProfileActivity.this, CSSettingsActivity.class);
        intent.putExtra("com.talvero.controllers.profile.EXTRA_PROFILE", mCurrentProfile);
        startActivityForResult(intent, 1005);
    }

    private void openSpecialProfileSettings(View v) {
        Intent intent = new Intent(V1ProfileActivity.this, SpecialProfileSettingsActivity.class);
        intent.putExtra("com.talvero.controllers.profile.EXTRA_PROFILE", mCurrentProfile);
        startActivityForResult(intent, 1001);
    }

    public final void openMuteControls(View v) {
        Intent intent = new Intent(V1ProfileActivity.this, MuteControlsActivity.class);
        intent.putExtra("com.talvero.controllers.profile.EXTRA_PROFILE", mCurrentProfile);
        startActivityForResult(intent, 1002);
    }

    public final void openKMutingSettings(View v) {
        Intent intent = new Intent(V1ProfileActivity.this, KMutingSettingsActivity.class);
        intent.putExtra("com.talvero.controllers.profile.EXTRA_PROFILE", mCurrentProfile);
        startActivityForResult(intent, 1003);
    }

    public final void openItbSettings(View v) {
        Intent intent = new Intent(V1ProfileActivity.this, ITBSettingsActivity.class);
        intent.putExtra("com.talvero.controllers.profile.EXTRA_PROFILE", mCurrentProfile);
        startActivityForResult(intent, 1000);
    }

    public final void openSavvySettings(View v) {
        Intent intent = new Intent(V1ProfileActivity.this, SAVVYSettingsActivity.class);
        intent.putExtra("com.talvero.controllers.profile.EXTRA_PROFILE", mCurrentProfile);
        startActivityForResult(intent, 1004);
    }


    /**
     * Resets the working profile for the speed-off state it is given. With speed-off, every alert
     * in the four bands is cleared and the logic mode becomes AllBogeysKKa. Without it, all alerts
     * are enabled and only Ka's are marked active, and the mode is AdvancedLogic on new revisions
     * or AllBogeysKKa on legacy ones.
     */
    public final void applyProfileDefaults(boolean speedOff) {

        if(speedOff) {
            mFlags.setBit4(true);
            mFlags.setBit2(true); //Set ka on
            mFlags.setBit1(true); //Set k on
            mFlags.setBit3(true); //Set laser on
            mFlags.setBit5(false); //Set ku off
            mFlags.setBit0(true); //Set x on
            if(mNewRev) {
                ((AutoMuteController)mFlags).setRLaserAlert(true);
            }
            else {
                ((LegacyDeviceFlags)mFlags).setBit22(false); //turn off Euro
            }

            // Every alert in K, Ka, Ku and X ends up disabled, unlocked, unmuted and inactive.
            mCurrentProfile.setLogicMode(LogicMode.AllBogeysKKa);

            FrequencyBandAlerts alertSet = mCurrentProfile.getBandAlerts();
            Band bands[] = new Band[]{Band.K, Band.Ka, Band.Ku, Band.X  };

            for(Band b : bands) {

                List<AlertProfile> alerts = alertSet.getAlerts(b);
                setBandAlerts(alerts, false, false, false, false);

            }
        }

        else {
            mFlags.setBit4(false);
            mFlags.setBit3(true); //Set laser on
            mFlags.setBit2(true); //Set ka on
            mFlags.setBit1(true); //Set k on
            mFlags.setBit5(false); //Set ku off
            mFlags.setBit0(true); //Set x on

            if(mNewRev) {
                mCurrentProfile.setLogicMode(LogicMode.AdvancedLogic);
                ((AutoMuteController)mFlags).setRLaserAlert(true);
            }

            else {
                mCurrentProfile.setLogicMode(LogicMode.AllBogeysKKa);
                ((LegacyDeviceFlags)mFlags).setBit22(false); //turn off Euro
            }

            FrequencyBandAlerts alertSet = mCurrentProfile.getBandAlerts();
            Band bands[] = new Band[]{Band.K, Band.Ka, Band.Ku, Band.X  };

            for(Band b : bands) {

                List<AlertProfile> alerts = alertSet.getAlerts(b);
                // For example, K alerts become enabled, unlocked, unmuted and inactive, while Ka
                // alerts get the same values except active set to true.
                setBandAlerts(alerts, true, false, false, b == Band.Ka);

            }
        }

        // Band ranges go back to the firmware defaults, except for a legacy profile without
        // speed-off, which keeps its ranges.
        if(mNewRev || speedOff) {
            mCurrentProfile.setBandRanges(BandRanges.rangesFor(mCurrentProfile.getFirmwareVersion()));
        }
    }

    /**
     * A null list is ignored. Otherwise all four fields of every alert are overwritten in place.
     */
    public static void setBandAlerts(List<AlertProfile> alerts,
                                     boolean enabled, boolean locked, boolean muted,
                                     boolean active) {

        if(alerts == null) return;

        for(int x = 0; x < alerts.size(); x++) {
            AlertProfile alert = alerts.get(x);
            alert.enabled = enabled;
            alert.locked = locked;
            alert.muted = muted;
            alert.active = active;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onButtonClicked(BaseDialogFragment fragment, DialogInterface dlgInterface, int button) {

        // Untagged dialogs are ignored; unknown tags go to the base class.
        String tag = fragment.getTag();

        if(tag == null) return;

        switch (tag) {

            case "EXISTING_PROFILE_NAME_CHANGE_DIALOG_TAG": {

                // Save keeps the stored identity: the profile is validated, renamed from the
                // bundle, and passed with the original to replaceProfile.
                if (button == DialogInterface.BUTTON_POSITIVE) {

                    if (isProfileValid(this.mCurrentProfile)) {

                        Bundle b = ((AlertDialogFragment) fragment).getDialogBundle();
                        String name = b.getString("PROFILE_NAME_KEY");

                        mCurrentProfile.setName(name);
                        saveProfileChanges(mProfile, mCurrentProfile);
                    }

                } else if (button == DialogInterface.BUTTON_NEUTRAL) {

                    // Create-new sets id -1, so the re-entered onSaveClicked fails its
                    // id-above-zero checks and runs the empty, reserved and taken-name checks. It
                    // reads the name field, which still holds this name.
                    Bundle b = ((AlertDialogFragment) fragment).getDialogBundle();
                    String name = b.getString("PROFILE_NAME_KEY");

                    mCurrentProfile.setName(name);
                    mCurrentProfile.setId(-1);

                    //Go through the regular process.
                    onSaveClicked(mSave);
                }

                break;
            }

            case "PROFILE_NAME_EXISTS_DIALOG_TAG": {

                // Overwrite adopts the conflicting profile's id, defaulting to 0 when absent, so
                // the save lands on that profile.
                if (button == DialogInterface.BUTTON_POSITIVE) {

                    Bundle b = ((AlertDialogFragment) fragment).getDialogBundle();

                    int id = b.getInt("EXISTING_PROFILE_ID", 0);
                    String name = b.getString("PROFILE_NAME_KEY");

                    mCurrentProfile.setName(name);
                    mCurrentProfile.setId(id);

                    if (isProfileValid(mCurrentProfile)) {
                        saveProfile(mCurrentProfile);
                    }
                }

                break;
            }

            case "PROFILE_RESET_DIALOG_TAG": {

                if (button == DialogInterface.BUTTON_POSITIVE) {

                    // Switches to the opposite of the current speed-off state, then redraws the
                    // spinner, band list and layouts.
                    applyProfileDefaults(!mFlags.isSpeedOff());
                    refreshUi();
                }

                else if(button == DialogInterface.BUTTON_NEGATIVE) {

                    // Undoes the user's tap by re-checking the radio that matches the flags. Its
                    // listener does not reopen the dialog, because the checked state then agrees
                    // with the flags.
                    if(mFlags.isSpeedOff()) {
                        ((RadioButton) findViewById(R.id.logicKa)).setChecked(true);
                    }
                    else {
                        ((RadioButton) findViewById(R.id.advanced)).setChecked(true);
                    }
                }

                break;
            }

            default:
                super.onButtonClicked(fragment, dlgInterface, button);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDismissed(BaseDialogFragment fragment, DialogInterface dlgInterface) {

        // Only the eSAVVY after-write notice closes the activity when dismissed.
        String tag = fragment.getTag();

        if ((tag != null) && tag.equals("com.talvero.activities.ESAVVY_DISABLED_AFTER_WRITE_DIALOG_TAG")) {
            finish();
        }
    }

    /**
     * Builds the toggle list from the revision and speed-off state. The titles must match the
     * cases in applyBandSetting. For example, a new revision without speed-off gives Laser, R.
     * Laser, Ka, K and X, and a legacy speed-off profile gives Laser, Euro X and Ku.
     */
    public final List<SimpleCheckableItem> buildBandSettings(DeviceFlags flags) {

        List<SimpleCheckableItem> lockouts = new ArrayList<SimpleCheckableItem>();

        if(mNewRev) {
            lockouts.add(new SimpleCheckableItem("Laser", flags.isBit3Set()));
            lockouts.add(new SimpleCheckableItem("R. Laser", ((AutoMuteController) flags).isRLaserAlert()));
            if (flags.isSpeedOff()) {
                lockouts.add(new SimpleCheckableItem("Ku Band", flags.isPowerSaveOff()));
            } else {
                lockouts.add(new SimpleCheckableItem("Ka Band", flags.isBit2Set()));
                lockouts.add(new SimpleCheckableItem("K Band", flags.isBit1Set()));
            }
            lockouts.add(new SimpleCheckableItem("X Band", flags.isBit0Set()));
        }

        else {
            lockouts.add( new SimpleCheckableItem("Laser", flags.isBit3Set()));
            if (flags.isSpeedOff()) {
                lockouts.add(new SimpleCheckableItem("Euro X Band", ((LegacyDeviceFlags) flags).isBit22Set()));
            } else {
                lockouts.add(new SimpleCheckableItem("Ka Band", flags.isBit2Set()));
                lockouts.add(new SimpleCheckableItem("K Band", flags.isBit1Set()));
                lockouts.add(new SimpleCheckableItem("X Band", flags.isBit0Set()));
            }
            lockouts.add(new SimpleCheckableItem("Ku Band", flags.isPowerSaveOff()));
        }

        return lockouts;
    }

    /**
     * Maps a toggle back to a flag by its title; titles with no case are ignored. The revision
     * checks keep each cast to the matching flag subtype.
     */
    public final void applyBandSetting(int position, SimpleCheckableItem item) {

        switch (item.title) {

            case "Euro X Band": {
                if(!mNewRev) {
                    ((LegacyDeviceFlags) mFlags).setBit22(item.checked);
                }
                break;
            }

            case "Laser": {
                mFlags.setBit3(item.checked);
                break;
            }

            case "R. Laser": {
                if(mNewRev) {
                    ((AutoMuteController) mFlags).setRLaserAlert(item.checked);
                }
                break;
            }

            case "Ka Band": {
                mFlags.setBit2(item.checked);
                break;
            }

            case "K Band": {
                mFlags.setBit1(item.checked);
                break;
            }

            case "X Band": {
                mFlags.setBit0(item.checked);
                break;
            }

            case "Ku Band": {
                mFlags.setBit5(item.checked);
                break;
            }
        }
    }

    /**
     * New revisions choose the label set only from speed-off and ignore hasCustomAlerts. Legacy
     * speed-off profiles get the custom label set when their sweeps differ from the defaults.
     */
    public String[] getModeOptions(Context context, boolean speedOff, boolean hasCustomAlerts) {

        if(mNewRev) {
            return speedOff ? getResources().getStringArray(R.array.sweep_labels_euro) : getResources().getStringArray(R.array.sweep_labels_usa);
        }

        if(speedOff) {
            return hasCustomAlerts ?
                    context.getResources().getStringArray(R.array.sweep_labels_euro_custom) :
                    context.getResources().getStringArray(R.array.sweep_labels_euro);
        }

        else {
            return context.getResources().getStringArray(R.array.sweep_labels_usa);
        }
    }

    /**
     * Redraws the screen from mFlags and mCurrentProfile, so it must run after initViews. It sets
     * layout visibility, reloads the spinner labels and selection, and rebuilds the band toggles.
     */
    public void refreshUi() {

        boolean speedOff = mFlags.isSpeedOff();

        mNewRevLayout.setVisibility(mNewRev ? View.VISIBLE : View.GONE);

        mOldRevLayout.setVisibility(!mNewRev && !speedOff ? View.VISIBLE : View.GONE);

        //Custom sweeps are shown on newer revisions or for speed off profiles.
        mCustomSweepsBtn.setVisibility(mNewRev ||
                mFlags.isSpeedOff() ? View.VISIBLE : View.GONE);
        mCustomSweepsBtn.setText(mNewRev ? R.string.custom_sweeps_logic : R.string.custom_sweeps_speed_off);
        mKMuting.setVisibility(!mNewRev  ? View.VISIBLE : View.GONE);

        // True when the profile's intervals differ from the firmware's default ranges; only legacy
        // speed-off labels depend on it.
        boolean customAlerts = !BandRanges.rangesFor(mCurrentProfile.getFirmwareVersion())
                .equals(mCurrentProfile.getIntervals());


        mLogicModeAdapter.clear();
        mLogicModeAdapter.addAll(getModeOptions(this, speedOff, customAlerts));

        // Same clamping as the spinner listener, so the stored mode and the shown position agree.
        int maxSelection = speedOff ? LogicMode.LogicKa.ordinal() : LogicMode.AdvancedLogic.ordinal();
        int selection = Math.max(LogicMode.AllBogeysKKa.ordinal(),Math.min(mCurrentProfile.getLogicMode().ordinal(), maxSelection));

        mLogicModeSpinner.setSelection(selection);
        mLockoutsAdapter.setItems(buildBandSettings(mFlags));
    }
}
