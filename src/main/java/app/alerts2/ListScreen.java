/*
 * A screen that lists the scanner's alerts in a RecyclerView backed by AlertListAdapter.
 * createView inflates the list and builds the adapter, so it must run before the update, clear and
 * applyInfo methods, all of which use the adapter. Each update passes the blink flag and the full
 * alert list to the adapter, and hiding the screen empties it.
 */
package app.alerts2;

import com.talvero.R;
import app.status.DeviceStatus;

import app.profile.Profile;

import app.adapters.AlertListAdapter;
import app.alerts3.DeviceScanner;
import app.alerts3.FrequencyBandAlerts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.talvero.controllers.DeviceManager;

public class ListScreen extends Screen {
    public RecyclerView list;
    public AlertListAdapter adapter;
    public DeviceManager controller;

    public ListScreen(DeviceManager controller) {
        super("List Screen");
        this.controller = controller;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        this.list = (RecyclerView) inflater.inflate(R.layout.list_screen, container, false);
        FrequencyBandAlerts config = this.controller.getCurrentProfile().getAlerts();

        // Built from a clone of the current profile's alert settings; applyInfo later replaces
        // them with the profile's own alerts.
        this.adapter = new AlertListAdapter(config.clone());
        this.list.setAdapter(this.adapter);

        RecyclerView.ItemAnimator itemAnimator = this.list.getItemAnimator();
        // Change animations are turned off, so items refreshed on each update redraw in place
        // instead of crossfading.
        if (itemAnimator instanceof androidx.recyclerview.widget.SimpleItemAnimator) {
            ((androidx.recyclerview.widget.SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        return this.list;
    }

    @Override
    public void updateAlerts(DeviceStatus status, DeviceScanner scanner, boolean blink) {
        // Blink is forced true whenever no upgrades are pending, so the caller's value matters
        // only while hasUpgradesPending is true.
        if (!this.controller.hasUpgradesPending()) {
            blink = true;
        }

        this.adapter.setBlinkEnabled(blink);
        // Skips the adapter only when both the list and the scanner are empty. If either has items
        // the update goes through, so a list that has just emptied still gets one call.
        boolean shouldUpdate = this.adapter.getItemCount() == 0 && scanner.size() == 0;

        if (shouldUpdate) {
            return;
        }

        this.adapter.updateAlerts(scanner.getAlerts(), scanner.getBandCount());
    }

    @Override
    public void onScreenHidden() {
        super.onScreenHidden();
        // Clearing on hide means the list starts empty the next time the screen is shown.
        this.clearAlerts();
    }

    @Override
    public void clearAlerts() {
        this.adapter.clearAll();
    }

    @Override
    public void applyInfo(Profile profile) {
        super.applyInfo(profile);
        this.adapter.setAlertSettings(profile.getAlerts());
    }
}
