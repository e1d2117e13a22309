/*
 * Drives the single-alert page: createView inflates the layout and keeps the band, arrow and
 * strength views, and each updateAlerts call rewrites every light from the scanner's top alert
 * plus the status laser flag. With no top alert everything goes dark and strength drops to zero,
 * so no light from an earlier alert is left on. The views are only assigned in createView, so it
 * must run before updateAlerts or clearAlerts.
 */
package app.alerts2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvero.R;
import com.talvero.controllers.DeviceManager;
import com.talvero.views.ArrowView;
import com.talvero.views.BandView;
import com.talvero.views.StrengthView;

import app.alerts3.AlertSource;
import app.alerts3.DeviceScanner;
import app.radar.model.Band;
import app.radar.model.Direction;
import app.status.DeviceStatus;
import app.ui.ArrowState;

/**
 * "V1 Screen": the detector's own display, lit from the alert it shows (the top alert): its band
 * light, its direction arrow and its signal strength. Laser lights from the display status.
 */
public class DefaultScreen extends Screen {
    public DeviceManager controller;
    public BandView bandView;
    public ArrowView arrowView;
    public StrengthView strengthView;

    public DefaultScreen(DeviceManager controller) {
        super("V1 Screen");
        this.controller = controller;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.default_screen, container, false);
        bandView = root.findViewById(R.id.default_band_view);
        arrowView = root.findViewById(R.id.default_arrow_view);
        strengthView = root.findViewById(R.id.default_strength_view);
        return root;
    }

    @Override
    public void updateAlerts(DeviceStatus status, DeviceScanner scanner, boolean blink) {
        AlertSource top = scanner.getTopAlert();
        Band band = top == null ? Band.Invalid : top.getBand();
        // One shared state for whichever light matches: BLINKING when the top alert asks to blink,
        // otherwise ON. For example, a steady K alert from the rear gives the K light and rear
        // arrow ON and all others OFF.
        ArrowState lit = top != null && top.shouldBlink() ? ArrowState.BLINKING : ArrowState.ON;
        // Laser comes only from the status and never from the alert's band; a null status leaves
        // it off.
        bandView.setLaserState(status != null && status.isLaserActive() ? ArrowState.ON : ArrowState.OFF);
        bandView.setKaState(band == Band.Ka ? lit : ArrowState.OFF);
        bandView.setKState(band == Band.K ? lit : ArrowState.OFF);
        // Ku has no light of its own and shares the X light.
        bandView.setXState(band == Band.X || band == Band.Ku ? lit : ArrowState.OFF);
        Direction direction = top == null ? Direction.Invalid : top.getDirection();
        arrowView.setFrontArrow(direction == Direction.Front ? lit : ArrowState.OFF);
        arrowView.setSideArrow(direction == Direction.Side ? lit : ArrowState.OFF);
        arrowView.setRearArrow(direction == Direction.Rear ? lit : ArrowState.OFF);
        strengthView.setStrength(top == null ? 0 : top.getStrength());
        // The blink phase is handed to the views last, after every state for this pass is set.
        bandView.setBlinkOn(blink);
        arrowView.setBlinkOn(blink);
    }

    @Override
    public void clearAlerts() {
        // The blink phase is left as it is, since every state is OFF and there is nothing for it
        // to show.
        bandView.setLaserState(ArrowState.OFF);
        bandView.setKaState(ArrowState.OFF);
        bandView.setKState(ArrowState.OFF);
        bandView.setXState(ArrowState.OFF);
        arrowView.setFrontArrow(ArrowState.OFF);
        arrowView.setSideArrow(ArrowState.OFF);
        arrowView.setRearArrow(ArrowState.OFF);
        strengthView.setStrength(0);
    }
}
