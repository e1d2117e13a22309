/*
 * Lets the user edit the per-band alert lists of a Profile passed in by intent. The lists are
 * shown in a RecyclerView through SwitchGroupAdapter, whose switch, lock and mute callbacks change
 * the AlertProfile objects in place. Clicking a band opens an editor for that band, and the menu
 * opens one for all bands; their OK results replace the profile's data and refresh the adapter.
 * The edited profile goes back to the caller as the activity result when leaving by back or up,
 * and it survives recreation through the saved instance state.
 */
package com.talvero.activities;

import app.io.V1Controller;

import app.radar.model.Band;

import app.radar.model.DeviceFlags;

import app.adapters.ItemListAdapter;

import app.adapters.SwitchGroupAdapter;

import app.alerts3.AlertProfile;

import app.alerts3.FrequencyBandAlerts;

import app.dialogs.AlertDialogFragment;

import app.io.RadarUtils;

import app.profile.Profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvero.R;

import java.util.ArrayList;
import java.util.List;

import app.bluetooth.BaseActivity;

public class ITBSettingsActivity extends BaseActivity implements ItemListAdapter.ItemClickListener, SwitchGroupAdapter.GroupSwitchListener {
	/**
	 * The same key carries the profile in the incoming intent, the returned result and the saved
	 * instance state.
	 */
	private static final String EXTRA_PROFILE = "com.talvero.controllers.profile.EXTRA_PROFILE";
	private static final String PREF_HAS_ENABLED_ITB_MUTING_KEY = "HAS_ENABLED_ITB_MUTING_KEY";
	private static final String TAG_WARNING_MESSAGE_TAG = "WARNING_MESSAGE_TAG";
	private static final String EXTRA_BAND = "EXTRA_BAND";
	private static final String EXTRA_DISPLAY_RANGES = "EXTRA_DISPLAY_RANGES";
	private static final String EXTRA_POLICE_BOXES = "EXTRA_POLICE_BOXES";
	private static final String EXTRA_CUSTOM_BOXES = "EXTRA_CUSTOM_BOXES";
	private static final String EXTRA_EURO_MODE = "EXTRA_EURO_MODE";
	/**
	 * Request codes that onActivityResult uses to tell the single-band editor's result from the
	 * all-bands editor's result.
	 */
	private static final int RC_CUSTOM_BOXES = 1010;
	private static final int RC_DEFAULT_BOXES = 1011;

	public Profile profile;
	public SwitchGroupAdapter adapter;
	public DeviceFlags boxSettings;
	/**
	 * Ensures the muting warning appears at most once per screen; it is kept in the saved state so
	 * recreation does not show it again.
	 */
	public boolean mutingWarningShown;

	@Override
	public void onItemClick(Band band, List itbs) {
		startCustomBoxEditor(band, itbs);
	}

	@Override
	public void onSwitchChanged(Band band, int position, boolean checked) {
		// position indexes the band's alert list as the adapter shows it. The adapter is refreshed
		// even when the band has no list.
		FrequencyBandAlerts itbs = profile.getFrequencyBandAlerts();
		List<AlertProfile> alerts = itbs.getAlerts(band);

		if (alerts != null) {
			AlertProfile itb = alerts.get(position);
			itb.enabled = checked;
		}

		adapter.updateItem(band, alerts);
	}

	@Override
	public void onLockedChanged(Band band, boolean checked) {
		// Locking applies to every alert of the band at once and needs no adapter refresh.
		List<AlertProfile> alerts = profile.getFrequencyBandAlerts().getAlerts(band);

		if (alerts != null) {
			for (AlertProfile itb : alerts) {
				itb.locked = checked;
			}
		}
	}

	@Override
	public void onMutedChanged(Band band, boolean checked) {
		FrequencyBandAlerts itbs = profile.getFrequencyBandAlerts();
		List<AlertProfile> alerts = itbs.getAlerts(band);

		if (alerts != null) {
			for (AlertProfile itb : alerts) {
				itb.muted = checked;
			}
		}

		// The warning appears only when muting is turned on, and only the first time.
		if (checked && !mutingWarningShown) {
			mutingWarningShown = true;

			new AlertDialogFragment.AlertDialogBuilder(this)
			.setTitleRes(R.string.profiles_advanced_settings)
			.setMessageRes(R.string.itb_warning_message)
			.setPositiveButtonRes(R.string.ok)
			.setCancelable(false)
			.show(getSupportFragmentManager(), TAG_WARNING_MESSAGE_TAG);
		}
	}
	
	public final void startCustomBoxEditor(Band band, List<AlertProfile> itbs) {
		Intent i = new Intent(this, CustomBoxActivity.class);
		// The speed-off flag of the profile's device flags selects euro mode for the sweep ranges
		// shown in the editor.
		boolean euroMode = boxSettings.isSpeedOff();
		ArrayList fbs = (ArrayList) controller.getSettings().getBandSweepRanges(band, euroMode, true);

		// The band is sent as its ordinal. The profile's own list is passed as custom boxes, so it
		// must be an ArrayList at runtime for the cast.
		i.putExtra(EXTRA_BAND, band.ordinal());
		i.putParcelableArrayListExtra(EXTRA_DISPLAY_RANGES, fbs);
		i.putParcelableArrayListExtra(EXTRA_POLICE_BOXES, (ArrayList) V1Controller.getBandRanges(band));
		i.putParcelableArrayListExtra(EXTRA_CUSTOM_BOXES, (ArrayList<AlertProfile>) itbs);
		startActivityForResult(i, RC_CUSTOM_BOXES);
	}

	public final void startDefaultBoxesEditor(FrequencyBandAlerts alerts, boolean euroMode) {
		Intent i = new Intent(this, DefaultCustomBoxesActivity.class);
		// The whole FrequencyBandAlerts object is sent, with the same euro-mode rule as the
		// single-band editor.
		i.putExtra(EXTRA_CUSTOM_BOXES, alerts);
		i.putExtra(EXTRA_EURO_MODE, euroMode);
		startActivityForResult(i, RC_DEFAULT_BOXES);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.edit_all_boxes:
			startDefaultBoxesEditor(profile.getFrequencyBandAlerts(), boxSettings.isSpeedOff());
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent result) {
		super.onActivityResult(reqCode, resultCode, result);
		
		// Cancelled or failed results change nothing. An OK result replaces one band's list, read
		// back from the result intent with its band, in both the adapter and the profile.
		if (reqCode == RC_CUSTOM_BOXES) {
			if (resultCode == RESULT_OK) {
				@SuppressWarnings("unchecked")
				ArrayList<AlertProfile> itbs = result.getParcelableArrayListExtra(EXTRA_CUSTOM_BOXES);
				Band band = RadarUtils.getBandFromIntent(result);
				
				adapter.updateItem(band, itbs);
				profile.getFrequencyBandAlerts().setAlerts(band, itbs);
			}
		}
		else if (reqCode == RC_DEFAULT_BOXES) {
			if (resultCode == RESULT_OK) {
				FrequencyBandAlerts alerts;
				
				// The all-bands editor returns a whole FrequencyBandAlerts object, which replaces
				// the profile's and becomes the adapter's data.
				alerts = (FrequencyBandAlerts)result.getParcelableExtra(EXTRA_CUSTOM_BOXES);
				profile.setFrequencyBandAlerts(alerts);
				adapter.setItems(alerts);
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// The result must be set before the superclass finishes the activity, or the caller would
		// not receive the edited profile.
		Intent i = new Intent();

		i.putExtra(EXTRA_PROFILE, profile);
		setResult(RESULT_OK, i);

		super.onBackPressed();
	}
	
	@Override
	public boolean onSupportNavigateUp() {
		// Routing up through onBackPressed makes up navigation return the profile as well.
		onBackPressed();
		return false;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(EXTRA_PROFILE, profile);
		outState.putBoolean(PREF_HAS_ENABLED_ITB_MUTING_KEY, mutingWarningShown);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		setContentView(R.layout.activity_itb_settings);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowHomeEnabled(true);

		RecyclerView rv = (RecyclerView)findViewById(R.id.recycleView);
		rv.setLayoutManager(new LinearLayoutManager(this));

		// on config change activity may be wrecked, grab 'em data
		profile = RadarUtils.getProfileExtra(getIntent(), state);

		if (state != null) {
			mutingWarningShown = state.getBoolean(PREF_HAS_ENABLED_ITB_MUTING_KEY);
		}
		
		boxSettings = profile.getDeviceFlags();
		adapter = new SwitchGroupAdapter(profile.getFrequencyBandAlerts(), this, this);
		rv.setAdapter(adapter);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_i_t_b_settings, menu);
		return true;
	}
}
