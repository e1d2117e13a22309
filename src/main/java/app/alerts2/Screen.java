/*
 * Base for pager pages: createView(ViewGroup) builds the view with the container's inflater and
 * keeps it for getView until release. The final update, clear, onProfileChanged and onVersion
 * methods are the ones callers use. They forward to updateAlerts, clearAlerts, applyInfo and
 * onScaleChanged, which subclasses override.
 */
package app.alerts2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.alerts3.DeviceScanner;
import app.logic.LogicMode;
import app.profile.Profile;
import app.status.DeviceStatus;

/**
 * One page of the main screen's pager. The pager adapter creates it by name, asks for its view and
 * the activity hands it each display status, alert list, profile and mode change.
 */
public abstract class Screen {
    public final String name;
    private View view;

    public Screen(String name) {
        this.name = name;
    }

    public abstract View createView(LayoutInflater inflater, ViewGroup container);

    public View createView(ViewGroup container) {
        // Uses the container's context so the page inflates with its host's theme.
        view = createView(LayoutInflater.from(container.getContext()), container);
        return view;
    }

    public View getView() {
        return view;
    }

    public void onCreated() {
    }

    public void onDestroyed() {
    }

    public void release() {
        // Drops the stored view; getView returns null after this until createView runs again.
        view = null;
    }

    public void onScreenHidden() {
    }

    public abstract void updateAlerts(DeviceStatus status, DeviceScanner scanner, boolean blink);

    public abstract void clearAlerts();

    public void applyInfo(Profile profile) {
    }

    public void onModeChanged(LogicMode mode) {
    }

    public void onScaleChanged(double version) {
    }

    public final void update(DeviceStatus status, DeviceScanner scanner, boolean blink) {
        updateAlerts(status, scanner, blink);
    }

    public final void clear() {
        clearAlerts();
    }

    public final void onProfileChanged(Profile profile) {
        applyInfo(profile);
    }

    public final void onVersion(double version) {
        onScaleChanged(version);
    }
}
