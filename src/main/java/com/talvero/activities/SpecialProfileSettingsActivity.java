package com.talvero.activities;

import com.talvero.R;
import app.io.RadarUtils;
import app.io.V1Controller;
import app.radar.model.AutoMuteController;
import app.radar.model.DeviceFlags;
import app.radar.model.LegacyDeviceFlags;

import app.profile.Profile;

import androidx.core.text.HtmlCompat;

import androidx.appcompat.app.ActionBar;

import app.bluetooth.BaseActivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Group;

/**
 * Activity for configuring the special settings of a profile.
 */
public class SpecialProfileSettingsActivity extends BaseActivity {
    /** Device flags settings for the profile */
    public DeviceFlags settings;
    /** The profile being configured */
    public Profile profile;

    /**
     * Handles navigation up button press.
     * 
     * @return false (closes the activity)
     */
    @Override
    public boolean onSupportNavigateUp() {
        // Up goes through onBackPressed so the edited profile is returned as the result.
        onBackPressed();
        return false;
    }

    /**
     * Handles back button press.
     * Returns the profile to the calling activity as the result.
     */
    @Override
    public void onBackPressed() {
        final Intent data = new Intent();
        // The same key is used in onSaveInstanceState, so the profile survives recreation under
        // one name.
        data.putExtra("com.talvero.controllers.profile.EXTRA_PROFILE", profile);
        // Always RESULT_OK, even when nothing changed; the caller receives the current profile
        // either way.
        setResult(RESULT_OK, data);

        // The result must be set before the base call finishes the activity, or it is not
        // delivered.
        super.onBackPressed();
    }

    /**
     * Called when the activity is created.
     * Initializes the UI and sets up listeners for all special settings checkboxes.
     * 
     * @param savedInstanceState The saved instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final V1Controller v1Controller = V1Controller.getInstance();
        setContentView(R.layout.special_profile_settings); // LAYOUT

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // Reads the profile from savedInstanceState when present, otherwise from the intent, so
        // edits survive recreation.
        profile = RadarUtils.getProfileExtra(getIntent(), savedInstanceState);
        // Every checkbox handler writes into this object, so changes land in the profile returned
        // by onBackPressed.
        settings = profile.getDeviceFlags();

        // Auto-mute flags and legacy flags are different types; the casts below rely on this check
        // to pick the right one.
        final boolean autoMuteMode = settings instanceof AutoMuteController;
        final Group kaAlertGroup = findViewById(R.id.kaGroup);
        // The Ka group is hidden in auto-mute mode and also when speed is off.
        kaAlertGroup.setVisibility((autoMuteMode || settings.isSpeedOff()) ? View.GONE : View.VISIBLE);

        final TextView fullSensitivityTitle = findViewById(R.id.full_sensitivity_title);
        if(autoMuteMode) {
            fullSensitivityTitle.setText(R.string.title_enable_bogey_lock);
        } else {
            final CheckBox fullSensitivityCheckbox = findViewById(R.id.full_sensitivity);
            // The listener is attached before setChecked, so setting the initial value also writes
            // it back through onOptionToggled.
            fullSensitivityCheckbox.setOnCheckedChangeListener(this::onOptionToggled);
            // This cast is reached only when settings is not an AutoMuteController.
            fullSensitivityCheckbox.setChecked(((LegacyDeviceFlags) settings).isBit20Set());

            if(v1Controller.supportsAdvancedSweeps()) {
                if(v1Controller.usesNewSweeps()) {
                    fullSensitivityTitle.setText(R.string.title_use_advanced_rules_16);
                } else {
                    fullSensitivityTitle.setText(R.string.title_use_advanced_rules_optimum);
                }
            } else {
                fullSensitivityTitle.setText(R.string.title_use_advanced_rules);
            }
        }

        final CheckBox quiet = findViewById(R.id.quiet);
        // isBit3Clear and setBit6 (through onPrimaryToggled) read and write the same active-low
        // bit, bit 3 of byte 2: checked is clear.
        quiet.setChecked(settings.isBit3Clear());
        // Listeners from here on are attached after the initial value is set, so loading does not
        // trigger a write.
        quiet.setOnCheckedChangeListener(this::onPrimaryToggled);

        final CheckBox profile1A = findViewById(R.id.auto_program_1);
        profile1A.setChecked(profile.isDarkMode());
        profile1A.setOnCheckedChangeListener(this::onDarkModeToggled);

        final CheckBox profile1B = findViewById(R.id.auto_program_2);
        profile1B.setChecked(profile.isAlertPersistence());
        profile1B.setOnCheckedChangeListener(this::onAlertPersistenceToggled);

        final CheckBox advColorEnabler = findViewById(R.id.adv_color_eabler);
        final TextView legacy = findViewById(R.id.legacy);
        final View legacyInfo = findViewById(R.id.legacy_info);
        // Each optional row below is shown only in auto-mute mode and when the device supports
        // that feature; otherwise its checkbox, title and info are all hidden and no listener is
        // attached.
        if(autoMuteMode && v1Controller.supportsXBand()) {
            advColorEnabler.setChecked(((AutoMuteController)settings).isXBandFeatureEnabled());
            advColorEnabler.setOnCheckedChangeListener(this::onXBandFeatureToggled);
            advColorEnabler.setVisibility(View.VISIBLE);
            legacy.setVisibility(View.VISIBLE);
            legacyInfo.setVisibility(View.VISIBLE);
        } else {
            advColorEnabler.setVisibility(View.GONE);
            legacy.setVisibility(View.GONE);
            legacyInfo.setVisibility(View.GONE);
        }

        final CheckBox kLogicEnabler = findViewById(R.id.ku_enabler);
        final TextView kuBand = findViewById(R.id.ku_band);
        final View kuInfo = findViewById(R.id.ku_info);
        if(autoMuteMode && v1Controller.supportsKuBand()) {
            kLogicEnabler.setChecked(((AutoMuteController)settings).isKuBandFeatureEnabled());
            kLogicEnabler.setOnCheckedChangeListener(this::onKuBandFeatureToggled);
            kLogicEnabler.setVisibility(View.VISIBLE);
            kuBand.setVisibility(View.VISIBLE);
            kuInfo.setVisibility(View.VISIBLE);
        } else {
            kLogicEnabler.setVisibility(View.GONE);
            kuBand.setVisibility(View.GONE);
            kuInfo.setVisibility(View.GONE);
        }

        final Spinner sdLaser = findViewById(R.id.sensitivity_dial);
        final TextView kaBandTitle = findViewById(R.id.kaBandTitle);
        final ImageButton kaHelp = findViewById(R.id.ka_help);
        final View kaSensitivityInfo = findViewById(R.id.ka_sensitivity_info);
        final LinearLayout controlRow = findViewById(R.id.row);
        if(autoMuteMode && v1Controller.supportsPopBand()) {
            // The spinner position is the enum ordinal, so the spinner entries must stay in the
            // same order as KaSensitivity.
            sdLaser.setSelection(((AutoMuteController)settings).getKaSensitivity().ordinal());
            // Position 1 maps to Original, 2 to Relaxed, and any other position, including 0, to
            // Full.
            sdLaser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    switch(position) {
                        case 1:
                            ((AutoMuteController)settings).setKaSensitivity(AutoMuteController.KaSensitivity.Original);
                            break;
                        case 2:
                            ((AutoMuteController)settings).setKaSensitivity(AutoMuteController.KaSensitivity.Relaxed);
                            break;
                        default:
                            ((AutoMuteController)settings).setKaSensitivity(AutoMuteController.KaSensitivity.Full);
                            break;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            kaHelp.setOnClickListener(SpecialProfileSettingsActivity::showKaSensitivityHelp);

            sdLaser.setVisibility(View.VISIBLE);
            kaBandTitle.setVisibility(View.VISIBLE);
            kaHelp.setVisibility(View.VISIBLE);
            kaSensitivityInfo.setVisibility(View.VISIBLE);
            controlRow.setVisibility(View.VISIBLE);
        } else {
            sdLaser.setVisibility(View.GONE);
            kaBandTitle.setVisibility(View.GONE);
            kaHelp.setVisibility(View.GONE);
            kaSensitivityInfo.setVisibility(View.GONE);
            controlRow.setVisibility(View.GONE);
        }

        final CheckBox itMuting = findViewById(R.id.it_muting);
        final TextView laserBand = findViewById(R.id.laser_band);
        final View laserInfo = findViewById(R.id.laser_info);
        if(autoMuteMode && v1Controller.supportsExtendedBands()) {
            itMuting.setChecked(((AutoMuteController)settings).isExtendedBandsFeatureEnabled());
            itMuting.setOnCheckedChangeListener(this::onExtendedBandsFeatureToggled);
            itMuting.setVisibility(View.VISIBLE);
            laserBand.setVisibility(View.VISIBLE);
            laserInfo.setVisibility(View.VISIBLE);
        } else {
            itMuting.setVisibility(View.GONE);
            laserBand.setVisibility(View.GONE);
            laserInfo.setVisibility(View.GONE);
        }

        final CheckBox kMuting = findViewById(R.id.k_muting);
        final TextView kBandTitle = findViewById(R.id.kBandTitle2);
        final View kumInfo = findViewById(R.id.ku_muting_info);
        if(autoMuteMode && v1Controller.supportsLegacyBand()) {
            kMuting.setChecked(((AutoMuteController)settings).isLegacyBandFeatureEnabled());
            kMuting.setOnCheckedChangeListener(this::onLegacyBandFeatureToggled);
            kMuting.setVisibility(View.VISIBLE);
            kBandTitle.setVisibility(View.VISIBLE);
            kumInfo.setVisibility(View.VISIBLE);
        } else {
            kMuting.setVisibility(View.GONE);
            kBandTitle.setVisibility(View.GONE);
            kumInfo.setVisibility(View.GONE);
        }

        final CheckBox bLogic = findViewById(R.id.k_logic);
        final TextView kLogicTitle = findViewById(R.id.kLogicTitle);
        final View klInfo = findViewById(R.id.k_logic_info);
        final ImageButton klHelp = findViewById(R.id.k_help);
        // The help button gets its listener even when the row is hidden below.
        klHelp.setOnClickListener(SpecialProfileSettingsActivity::showBsmHelp);
        if(autoMuteMode && v1Controller.supportsKBand()) {
            bLogic.setChecked(((AutoMuteController)settings).isBsmPlusEnabled());
            bLogic.setOnCheckedChangeListener(this::onBsmPlusToggled);
            bLogic.setVisibility(View.VISIBLE);
            kLogicTitle.setVisibility(View.VISIBLE);
            klInfo.setVisibility(View.VISIBLE);
            klHelp.setVisibility(View.VISIBLE);
        } else {
            bLogic.setVisibility(View.GONE);
            kLogicTitle.setVisibility(View.GONE);
            klInfo.setVisibility(View.GONE);
            klHelp.setVisibility(View.GONE);
        }
    }

    /**
     * Saves the profile state to the provided bundle.
     * 
     * @param outState The bundle to save the state to
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same key as the result extra, read back through RadarUtils.getProfileExtra in onCreate.
        outState.putParcelable("com.talvero.controllers.profile.EXTRA_PROFILE", profile);
    }

    /**
     * Handles toggle of the full sensitivity setting.
     * 
     * @param buttonView The checkbox that was toggled
     * @param checked True if checked, false otherwise
     */
    private void onOptionToggled(CompoundButton buttonView, boolean checked) {
        ((LegacyDeviceFlags) this.settings).setBit20(checked);
    }

    /**
     * Shows a help dialog explaining Ka sensitivity options.
     * 
     * @param view The view that triggered this action
     */
    public static void showKaSensitivityHelp(View view) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        // The dialog is built from the view's context, so it belongs to the activity that holds
        // the help button.
        builder.setCancelable(false);
        builder.setTitle("Ka Sensitivity Options");
        // The text is HTML; the bold tags and line breaks need the formatter to render.
        final CharSequence formattedMessage = HtmlCompat.fromHtml("<b>Full-sensitivity (default):</b> Maximum range." +
                "<br><br><b>Original-sensitivity:</b> Same range as V1 Gen2 at its 2020 introduction." +
                "<br><br><b>Relaxed-sensitivity:</b> Still great range but fewer alerts at fantastic distances.", 0);
        builder.setMessage(formattedMessage);
        builder.setPositiveButton(R.string.dialog_close, SpecialProfileSettingsActivity::onKaDialogConfirm);
        builder.show();
    }

    /**
     * Called when the Ka sensitivity help dialog is closed; nothing to do.
     * 
     * @param dialog The dialog interface
     * @param which Which button was clicked
     */
    public static void onKaDialogConfirm(DialogInterface dialog, int which) {
    }

    /**
     * Shows a help dialog explaining BSM Plus feature.
     * 
     * @param view The view that triggered this action
     */
    public static void showBsmHelp(View view) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setCancelable(false);
        builder.setTitle("BSM Plus");
        final CharSequence formattedMessage = HtmlCompat.fromHtml("When in All-Bogeys mode, Advanced-Logic rules apply to the narrow sections of K band where BSM is hard to suppress.", 0);
        builder.setMessage(formattedMessage);
        builder.setPositiveButton(R.string.dialog_close, SpecialProfileSettingsActivity::onBsmDialogConfirm);
        builder.show();
    }

    /**
     * Called when the BSM help dialog is closed; nothing to do.
     * 
     * @param dialog The dialog interface
     * @param which Which button was clicked
     */
    public static void onBsmDialogConfirm(DialogInterface dialog, int which) {
    }

    /**
     * Handles toggle of the quiet setting.
     * 
     * @param buttonView The checkbox that was toggled
     * @param checked True if checked, false otherwise
     */
    public final void onPrimaryToggled(CompoundButton buttonView, boolean checked) {
        settings.setBit6(checked);
    }

    /**
     * Handles toggle of the BSM Plus setting.
     * 
     * @param buttonView The checkbox that was toggled
     * @param checked True if checked, false otherwise
     */
    public final void onBsmPlusToggled(CompoundButton buttonView, boolean checked) {
        ((AutoMuteController)settings).setBsmPlusEnabled(checked);
    }

    /**
     * Handles toggle of profile flag A (the profile's dark mode).
     * 
     * @param buttonView The checkbox that was toggled
     * @param checked True if checked, false otherwise
     */
    public final void onDarkModeToggled(CompoundButton buttonView, boolean checked) {
        profile.setDarkMode(checked);
    }

    /**
     * Handles toggle of profile flag B (the profile's alert persistence).
     * 
     * @param buttonView The checkbox that was toggled
     * @param checked True if checked, false otherwise
     */
    public final void onAlertPersistenceToggled(CompoundButton buttonView, boolean checked) {
        profile.setAlertPersistence(checked);
    }

    /**
     * Handles toggle of the setting shown when the device supports X band.
     * 
     * @param buttonView The checkbox that was toggled
     * @param checked True if checked, false otherwise
     */
    public final void onXBandFeatureToggled(CompoundButton buttonView, boolean checked) {
        ((AutoMuteController)settings).setXBandFeatureEnabled(checked);
    }

    /**
     * Handles toggle of the setting shown when the device supports Ku band.
     * 
     * @param buttonView The checkbox that was toggled
     * @param checked True if checked, false otherwise
     */
    public final void onKuBandFeatureToggled(CompoundButton buttonView, boolean checked) {
        ((AutoMuteController)settings).setKuBandFeatureEnabled(checked);
    }

    /**
     * Handles toggle of the setting shown when the device supports extended bands.
     * 
     * @param buttonView The checkbox that was toggled
     * @param checked True if checked, false otherwise
     */
    public final void onExtendedBandsFeatureToggled(CompoundButton buttonView, boolean checked) {
        ((AutoMuteController)settings).setExtendedBandsFeatureEnabled(checked);
    }

    /**
     * Handles toggle of the setting shown when the device supports the legacy band.
     * 
     * @param buttonView The checkbox that was toggled
     * @param checked True if checked, false otherwise
     */
    public final void onLegacyBandFeatureToggled(CompoundButton buttonView, boolean checked) {
        ((AutoMuteController)settings).setLegacyBandFeatureEnabled(checked);
    }
}
