/*
 * Edits the sweep ranges of a Profile received through the intent, shown as band headers each
 * followed by that band's sweeps. On start it drops sweeps that are unset or fall outside every
 * firmware band range, and warns if a set sweep was removed. Tapping a band or a sweep opens
 * CustomSweepActivity for that band, and its result replaces all of that band's sweeps in the
 * profile. onSweepEdited deletes a sweep unless it is the band's last. For auto-mute profile modes
 * a checkbox switches auto mute and enables or disables the sweep rows, and going back always
 * returns the edited profile with RESULT_OK.
 */
package com.talvero.activities;

import app.band.BandRanges;
import app.band.IntRange;
import app.adapters.BandSweepAdapter;
import app.adapters.SwipeDeleteCallback;
import app.bluetooth.BaseActivity;
import androidx.appcompat.app.ActionBar;
import app.io.RadarUtils;
import app.io.V1Controller;
import app.profile.Profile;
import app.radar.model.AutoMuteController;
import app.radar.model.Band;
import app.radar.model.DeviceFlags;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvero.R;

import java.util.ArrayList;
import java.util.List;

public class CSSettingsActivity extends BaseActivity implements BandSweepAdapter.BandSweepListener {
    /**
     * The request code carries the band: K uses 1010 and every other band uses 1011, which the
     * result handler reads back as Ka.
     */
    private static final int CUSTOM_SWEEP_KA = 1011;
    private static final int CUSTOM_SWEEP_K = 1010;

    public BandSweepAdapter adapter;
    public Profile profile;
    /**
     * Read from the profile once in onCreate; the auto-mute state is written to it directly.
     */
    public DeviceFlags profileMode;
    /**
     * Firmware band ranges used as bounds, kept apart from the profile's own sweeps.
     */
    public List<IntRange> sweeps;

    /**
     * Flipping the box fires its change listener just as a tap would.
     */
    public static void toggleCheckBox(final CheckBox checkbox, View v) {
        checkbox.setChecked(!checkbox.isChecked());
    }

    // Drops unset sweeps and sweeps outside every bound; returns true if any set sweep was dropped
    public static boolean removeOverlapping(final List<IntRange> bounds, final List<IntRange> sweeps) {
        boolean removed = false;

        // Walks backwards so removing index i never shifts an element not yet visited. Example:
        // for [unset, inside a bound, outside all], it removes the last and the first, keeps the
        // middle and returns true.
        for (int i = sweeps.size() - 1; i >= 0; i--) {
            final IntRange sweep = sweeps.get(i);

            if (!sweep.isUnset()) {
                boolean overlap = false;

                for (final IntRange bound : bounds) {
                    if (bound.containsRange(sweep)) {
                        overlap = true;
                        break;
                    }
                }

                if (!overlap) {
                    sweeps.remove(i);
                    removed = true;
                }
            } else {
                // Unset sweeps are dropped silently and do not set the flag.
                sweeps.remove(i);
            }
        }

        return removed;
    }

    @Override
    public void onBandClicked(final Band band) {
        // Both click paths pass the band's current sweeps, and a null sweep means adding rather
        // than editing.
        final int requestCode = band == Band.K ? CUSTOM_SWEEP_K : CUSTOM_SWEEP_KA;
        startActivityForResult(createSweepIntent(band, null, adapter.getSweepsForBand(band)), requestCode);
    }

    @Override
    public void onSweepClicked(final Band band, final IntRange sweep) {
        final int requestCode = band == Band.K ? CUSTOM_SWEEP_K : CUSTOM_SWEEP_KA;
        startActivityForResult(createSweepIntent(band, sweep, adapter.getSweepsForBand(band)), requestCode);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return false;
    }

    @Override
    public void onSweepEdited(final Band band, final IntRange changed) {
        // Counts the band's sweeps before removal; the guard below keeps at least one per band.
        final int lastSweep = adapter.getSweepsForBand(band).size();

        // Example: a band with one sweep gives 1, so the delete is refused.
        if (lastSweep < 2) {
            final String message = getString(R.string.cs_sweep_error, 1);
            new AlertDialog.Builder(this).setTitle(R.string.sweep_required).setMessage(message).setCancelable(true).setPositiveButton(R.string.cancel, null).show();
            // Rebinds every row so the refused item is drawn again.
            adapter.notifyDataSetChanged();
        } else {
            // The sweep is removed from both the profile list and the adapter.
            profile.getSweeps().remove(changed);
            adapter.removeSweep(band, changed);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results and other request codes leave the profile unchanged.
        if (resultCode == RESULT_OK && (requestCode == CUSTOM_SWEEP_K || requestCode == CUSTOM_SWEEP_KA)) {
            final Band band = requestCode == CUSTOM_SWEEP_K ? Band.K : Band.Ka;
            final ArrayList<IntRange> changed = data.getParcelableArrayListExtra("com.talvero.activities.EXTRA_SWEEPS");
            final List<IntRange> existing = adapter.getSweepsForBand(band);
            final List<IntRange> base = profile.getSweeps();

            // Every old sweep of the band is removed before the returned list is appended, so the
            // result replaces them instead of merging with them.
            for (final IntRange intRange : existing) {
                base.remove(intRange);
            }

            base.addAll(changed);
            // Rebuilt from the bounds field, so the bands keep their order.
            adapter.setItems(buildAdapterItems(sweeps, base));
        }
    }

    @Override
    public void onBackPressed() {
        final Intent result = new Intent();
        // Set before super finishes the activity, so the caller gets the edited profile on every
        // back or up.
        result.putExtra("com.talvero.controllers.profile.EXTRA_PROFILE", profile);
        setResult(RESULT_OK, result);
        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sweeps);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBarHelper = getSupportActionBar();
        actionBarHelper.setDisplayHomeAsUpEnabled(true);
        actionBarHelper.setDisplayShowHomeEnabled(true);
        final RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        if (savedInstanceState == null) {
            // Saved state, when present, holds the edited profile in place of the launch copy.
            profile = getIntent().getParcelableExtra("com.talvero.controllers.profile.EXTRA_PROFILE");
        } else {
            profile = savedInstanceState.getParcelable("com.talvero.controllers.profile.EXTRA_PROFILE");
        }

        profileMode = profile.getProfileMode();
        // Stays true for modes without auto mute, so their sweep rows are always enabled.
        boolean autoMuteEnabled = true;
        final boolean isAutoMute = profileMode instanceof AutoMuteController;
        actionBarHelper.setTitle(isAutoMute ? R.string.cs_title : R.string.dsp_sweeps_highway_mode);

        if (isAutoMute) {
            ((LinearLayout) findViewById(R.id.autoMuteOptions)).setVisibility(isAutoMute ? View.VISIBLE : View.GONE);
            final CheckBox checkbox = findViewById(R.id.autoMuteCheckbox);
            final AutoMuteController mode = (AutoMuteController) profileMode;
            autoMuteEnabled = mode.isAutoMuteEnabled();
            checkbox.setChecked(autoMuteEnabled);
            checkbox.setOnCheckedChangeListener((button, checked) -> onProfileCheckChanged(button, checked));
            findViewById(R.id.autoMuteInfo).setOnClickListener(v -> toggleCheckBox(checkbox, v));
        }

        final List<IntRange> current = profile.getSweeps();

        // The bounds depend on the firmware version, and removeOverlapping below trims the
        // profile's sweeps to them.
        sweeps = BandRanges.getRanges(profile.getFirmwareVersion());

        if (removeOverlapping(sweeps, current)) {
            new AlertDialog.Builder(this).setTitle(R.string.outdated_profile).setMessage(R.string.outdated_profile_message).setCancelable(true).setPositiveButton(R.string.ok, null).show();
        }

        adapter = new BandSweepAdapter(this);
        adapter.setSweepsEnabled(autoMuteEnabled);
        // The limit is the firmware band count plus one; for example, 3 bands allow 4 sweeps.
        final int maxSweeps = BandRanges.getBandCount(profile.getFirmwareVersion()) + 1;
        adapter.setMaxSweeps(maxSweeps);
        adapter.setItems(buildAdapterItems(sweeps, current));
        recyclerView.setAdapter(adapter);
        final SwipeDeleteCallback deleteCallback = new SwipeDeleteCallback(this, ItemTouchHelper.LEFT, adapter, adapter);
        new ItemTouchHelper(deleteCallback).attachToRecyclerView(recyclerView);
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putParcelable("com.talvero.controllers.profile.EXTRA_PROFILE", profile);
    }

    public final Intent createSweepIntent(final Band band, final IntRange sweep, final List<IntRange> sweeps) {
        // Firmware 4.1 or newer gets the current sweep label, and older firmware gets the legacy
        // one.
        String tech = profile.getFirmwareVersion() >= 4.1 ? getString(R.string.sweep_type_current) : getString(R.string.sweep_type_legacy);
        // Example: band K with no sweep gives "Add K <label>", and editing gives "K Edit <label>".
        String title = sweep == null ? String.format("Add %s %s", band.toString(), tech) : String.format("%s Edit %s", band.toString(), tech);
        final Intent intent = new Intent(this, CustomSweepActivity.class);
        intent.putExtra("com.talvero.activities.EXTRA_ACTIVITY_TITLE", title);
        final V1Controller controller = V1Controller.getInstance();
        final int count = adapter.countSweeps();
        // abs keeps the limit non-negative. Example: highest sweep index 3 and 2 sweeps gives 2.
        intent.putExtra("EXTRA_MAX_SWEEPS", Math.abs((controller.getMaxSweepIndex() + 1) - count));
        intent.putExtra("EXTRA_MIN_SWEEPS", 1);
        intent.putExtra("com.talvero.activities.EXTRA_EDIT_SWEEP", sweep);
        // The cast needs the band's sweep list to be an ArrayList at runtime.
        intent.putParcelableArrayListExtra("com.talvero.activities.EXTRA_SWEEPS", (ArrayList<? extends Parcelable>) sweeps);
        final ArrayList<IntRange> sectionBounds = new ArrayList<>();

        // this.sweeps is the firmware bounds field; the parameter with the same name holds the
        // band's current sweeps.
        for (final IntRange range : this.sweeps) {
            if (RadarUtils.getBandForFrequency(range) == band) {
                sectionBounds.add(range);
            }
        }

        intent.putParcelableArrayListExtra("com.talvero.activities.EXTRA_DISPLAY_SWEEP_SECTIONS", sectionBounds);
        final List<IntRange> bounds = controller.getBandSweepRanges(band, profileMode.isSpeedOff(), true);
        // The same cast needs the controller's list to be an ArrayList at runtime.
        intent.putParcelableArrayListExtra("com.talvero.activities.EXTRA_DISPLAY_RANGES", (ArrayList<IntRange>) bounds);
        return intent;
    }

    // One header item per band, followed by that band's sweeps
    public final List<BandSweepAdapter.BandSweepItem> buildAdapterItems(final List<IntRange> bounds, final List<IntRange> current) {
        final List<Band> bands = new ArrayList<>();

        // Bands follow their first appearance in bounds, each listed once; for example, bounds K,
        // Ka, Ka give headers K then Ka.
        for (final IntRange bound : bounds) {
            final Band tmp = RadarUtils.getBandForFrequency(bound);

            if (!bands.contains(tmp)) {
                bands.add(tmp);
            }
        }

        final List<BandSweepAdapter.BandSweepItem> items = new ArrayList<>(6);

        for (final Band band : bands) {
            items.add(new BandSweepAdapter.BandSweepItem(band));

            // Sweeps keep their order from current, and a sweep whose band has no bound gets no
            // row.
            for (IntRange intRange : current) {
                if (RadarUtils.getBandForFrequency(intRange) == band) {
                    items.add(new BandSweepAdapter.BandSweepItem(band, intRange));
                }
            }
        }

        return items;
    }

    public final void onProfileCheckChanged(CompoundButton compoundButton, boolean z) {
        // Only the auto-mute checkbox is handled, and the type check guards the cast as onCreate
        // does.
        if (compoundButton.getId() == R.id.autoMuteCheckbox) {
            final DeviceFlags mode = profileMode;
            if (mode instanceof AutoMuteController) {
                ((AutoMuteController) mode).setAutoMuteEnabled(z);
                adapter.setSweepsEnabled(z);
            }
        }
    }
}
