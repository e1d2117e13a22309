/*
 * Shows every band at once: BANDS, VIEW_IDS and the view and tracker arrays are parallel, and
 * index i is one band in all of them. createView binds each view and builds its tracker from the
 * current profile's alert settings. updateAlerts then feeds each tracker the status and scanner,
 * and show copies the tracker's per-direction states and match count into its view. The arrays are
 * filled only by createView, so the update calls need it first.
 */
package app.alerts2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvero.R;
import com.talvero.controllers.DeviceManager;
import com.talvero.views.QuadBandView;

import app.alerts3.DeviceScanner;
import app.profile.Profile;
import app.radar.model.Band;
import app.radar.model.Direction;
import app.status.DeviceStatus;

/**
 * "Quad Screen": one QuadBandView per band (laser, Ka, K, X), each showing its three arrows with
 * the states a BandAlertTracker works out from the alert list and the display status.
 */
public class QuadScreen extends Screen {
    /**
     * The order must match VIEW_IDS; for example, index 1 is Ka and R.id.quad_ka_view.
     */
    private static final Band[] BANDS = {Band.Laser, Band.Ka, Band.K, Band.X};
    private static final int[] VIEW_IDS = {R.id.quad_laser_view, R.id.quad_ka_view, R.id.quad_k_view, R.id.quad_x_view};
    private static final Direction[] DIRECTIONS = {Direction.Front, Direction.Side, Direction.Rear};

    public DeviceManager controller;
    public final QuadBandView[] views = new QuadBandView[BANDS.length];
    public final BandAlertTracker[] trackers = new BandAlertTracker[BANDS.length];

    public QuadScreen(DeviceManager controller) {
        super("Quad Screen");
        this.controller = controller;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.quad_screen, container, false);
        Profile profile = controller.getCurrentProfile();
        for (int i = 0; i < BANDS.length; i++) {
            views[i] = root.findViewById(VIEW_IDS[i]);
            views[i].setBand(BANDS[i].toString());
            // A missing profile gives the tracker a null config.
            trackers[i] = new BandAlertTracker(BANDS[i], profile == null ? null : profile.getAlerts());
        }
        return root;
    }

    @Override
    public void updateAlerts(DeviceStatus status, DeviceScanner scanner, boolean blink) {
        for (int i = 0; i < BANDS.length; i++) {
            // A null status skips the laser update, so the trackers keep the laser state they had.
            if (status != null) {
                trackers[i].updateLaser(status);
            }
            trackers[i].updateFromReport(scanner);
            show(i);
            views[i].setBlinkOn(blink);
        }
    }

    @Override
    public void clearAlerts() {
        for (int i = 0; i < BANDS.length; i++) {
            trackers[i].reset();
            show(i);
        }
    }

    @Override
    public void applyInfo(Profile profile) {
        for (BandAlertTracker tracker : trackers) {
            // Null trackers are skipped when a profile arrives before createView; a null profile
            // changes nothing.
            if (tracker != null && profile != null) {
                tracker.setConfig(profile.getAlerts());
            }
        }
    }

    private void show(int i) {
        for (Direction direction : DIRECTIONS) {
            views[i].updateState(direction, trackers[i].stateFor(direction));
        }
        // matchCount is read after updateFromReport or reset, so the count matches the arrows just
        // shown.
        views[i].setCount(trackers[i].matchCount);
    }
}
