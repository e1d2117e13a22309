/*
 * A screen that draws alerts as markers on frequency range views for X, Ku, K and Ka. Ka uses
 * either three hi, mid and lo views or one single view, depending on whether the layout contains
 * the single view. refreshRanges reads the profile flags to pick which bands show and sets each
 * view's frequency span, custom boxes and sweep ranges; it runs on profile apply, mode change and
 * scale change. updateAlerts recycles the previous pass's markers, builds a pooled AlertMarker for
 * each alert in an enabled band, and hands each list to its view. createView must run first,
 * because it finds the views every other method uses.
 */
package app.alerts2;

import com.talvero.R;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvero.controllers.DeviceManager;
import com.talvero.views.AlertFrequencyRangeView;

import java.util.ArrayList;
import java.util.List;

import app.alerts3.AlertSource;
import app.alerts3.DeviceScanner;
import app.band.IntRange;
import app.io.V1Controller;
import app.radar.model.AutoMuteController;
import app.radar.model.Band;
import app.radar.model.DeviceFlags;
import app.radar.model.LegacyDeviceFlags;
import display.AlertMarker;
import app.logic.LogicMode;
import app.status.DeviceStatus;
import app.profile.Profile;

public class PictureScreen extends Screen {
    public DeviceManager controller;
    public V1Controller settings;

    public Resources resources;
    /**
     * These flags start true and are overwritten by refreshRanges. They gate both blinking and
     * marker creation in updateAlerts.
     */
    public boolean kaEnabled = true;
    public boolean kEnabled = true;
    public boolean kuEnabled = true;
    public boolean xEnabled = true;
    /**
     * True when the layout has no single Ka view; the hi, mid and lo views are then used instead.
     */
    public boolean multiBand = true;
    public AlertFrequencyRangeView hiRangeView;
    public AlertFrequencyRangeView midRangeView;
    public AlertFrequencyRangeView loRangeView;
    public AlertFrequencyRangeView singleRangeView;
    public AlertFrequencyRangeView kRangeView;
    public AlertFrequencyRangeView xRangeView;
    public AlertFrequencyRangeView kuRangeView;
    /**
     * Markers handed to the views in the last update. clearList recycles them before they are
     * refilled, and in single-view mode every Ka marker goes into kaHiAlerts.
     */
    public List kaHiAlerts = new ArrayList();
    public List kaMidAlerts = new ArrayList();
    public List kaLoAlerts = new ArrayList();
    public List kAlerts = new ArrayList();
    public List kuAlerts = new ArrayList();
    public List xAlerts = new ArrayList();

    public PictureScreen(DeviceManager controller) {
        super("Picture Screen");
        this.controller = controller;
        this.settings = V1Controller.getInstance();
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.picture_screen, container, false);

        this.resources = root.getResources();
        this.hiRangeView = (AlertFrequencyRangeView) root.findViewById(R.id.picture_ka_hi);
        this.midRangeView = (AlertFrequencyRangeView) root.findViewById(R.id.picture_ka_mid);
        this.loRangeView = (AlertFrequencyRangeView) root.findViewById(R.id.picture_ka_lo);
        this.singleRangeView = (AlertFrequencyRangeView) root.findViewById(R.id.picture_ka_single);
        this.multiBand = this.singleRangeView == null;
        this.kRangeView = (AlertFrequencyRangeView) root.findViewById(R.id.picture_k);
        this.xRangeView = (AlertFrequencyRangeView) root.findViewById(R.id.picture_x);
        this.kuRangeView = (AlertFrequencyRangeView) root.findViewById(R.id.picture_ku);
        // Applies the current profile right away, so visibility and ranges are set before the
        // first update.
        this.applyInfo(this.controller.getCurrentProfile());
        return root;
    }

    @Override
    public void updateAlerts(DeviceStatus status, DeviceScanner scanner, boolean blinkState) {
        // Blink is forced true whenever no upgrades are pending; the caller's value counts only
        // while they are.
        if (!this.controller.hasUpgradesPending()) {
            blinkState = true;
        }

        if (this.kaEnabled) {
            if (this.multiBand) {
                this.hiRangeView.setBlinkOn(blinkState);
                this.midRangeView.setBlinkOn(blinkState);
                this.loRangeView.setBlinkOn(blinkState);
            } else {
                this.singleRangeView.setBlinkOn(blinkState);
            }
        }

        if (this.kEnabled) {
            this.kRangeView.setBlinkOn(blinkState);
        }

        if (this.kuEnabled) {
            this.kuRangeView.setBlinkOn(blinkState);
        }

        if (this.xEnabled) {
            this.xRangeView.setBlinkOn(blinkState);
        }

        // Markers from the previous pass are recycled first. The same list objects are then
        // refilled and passed to the views again.
        clearList(this.kaLoAlerts);
        clearList(this.kaMidAlerts);
        clearList(this.kaHiAlerts);
        clearList(this.kAlerts);
        clearList(this.kuAlerts);
        clearList(this.xAlerts);
        // Unit letters are shown only when the scanner reports more than one band.
        boolean showUnitLetters = scanner.getBandCount() > 1;
        List<AlertSource> alerts = scanner.getAlertList();
        int alertCount = alerts.size();

        for (int z = 0; z < alertCount; z++) {
            AlertSource source = alerts.get(z);
            Band band = source.getBand();

            switch (band) {
                case X:
                    if (this.xEnabled) {
                        // Markers come from a pool through obtain and return to it through recycle
                        // in clearList.
                        AlertMarker marker = AlertMarker.obtain();

                        marker.init(source, showUnitLetters, this.resources, this.xRangeView.getArrowBounds(), this.settings);
                        this.xAlerts.add(marker);
                    }

                    break;
                case Ku:
                    if (this.kuEnabled) {
                        AlertMarker marker = AlertMarker.obtain();

                        marker.init(source, showUnitLetters, this.resources, this.kuRangeView.getArrowBounds(), this.settings);
                        this.kuAlerts.add(marker);
                    }

                    break;
                case K:
                    if (this.kEnabled) {
                        AlertMarker marker = AlertMarker.obtain();

                        marker.init(source, showUnitLetters, this.resources, this.kRangeView.getArrowBounds(), this.settings);
                        this.kAlerts.add(marker);
                    }

                    break;
                case Ka:
                    if (this.kaEnabled) {
                        AlertMarker marker = AlertMarker.obtain();

                        // In multi-band mode, every Ka marker is laid out against the hi view's
                        // arrow bounds, whichever sub-band list it ends up in.
                        marker.init(source, showUnitLetters, this.resources, (this.multiBand ? this.hiRangeView : this.singleRangeView).getArrowBounds(), this.settings);

                        if (this.multiBand) {
                            int frequency = source.getFrequency();

                            // Sorts by upper bounds: below the lo view's high goes to lo, below
                            // the mid view's high goes to mid, and anything else goes to hi.
                            // Example: with lo high 100 and mid high 200, frequency 150 lands in
                            // mid.
                            if (frequency < this.loRangeView.getFrequencies().high) {
                                this.kaLoAlerts.add(marker);
                            } else if (frequency < this.midRangeView.getFrequencies().high) {
                                this.kaMidAlerts.add(marker);
                            } else {
                                this.kaHiAlerts.add(marker);
                            }
                        } else {
                            this.kaHiAlerts.add(marker);
                        }
                    }
                    break;
            }

        }

        if (this.kaEnabled) {
            if (this.multiBand) {
                this.loRangeView.setAlerts(this.kaLoAlerts);
                this.midRangeView.setAlerts(this.kaMidAlerts);
                this.hiRangeView.setAlerts(this.kaHiAlerts);
            } else {
                this.singleRangeView.setAlerts(this.kaHiAlerts);
            }
        }

        if (this.kEnabled) {
            this.kRangeView.setAlerts(this.kAlerts);
        }

        if (this.kuEnabled) {
            this.kuRangeView.setAlerts(this.kuAlerts);
        }

        if (this.xEnabled) {
            this.xRangeView.setAlerts(this.xAlerts);
        }
    }

    @Override
    public void onModeChanged(LogicMode mode) {
        super.onModeChanged(mode);
        this.refreshRanges(this.controller.getCurrentProfile());
    }

    @Override
    public void clearAlerts() {
        // Empties every view first, then recycles the markers held in the lists.
        if (this.multiBand) {
            this.hiRangeView.clearAlerts();
            this.midRangeView.clearAlerts();
            this.loRangeView.clearAlerts();
        } else {
            this.singleRangeView.clearAlerts();
        }

        this.kRangeView.clearAlerts();
        this.xRangeView.clearAlerts();
        this.kuRangeView.clearAlerts();
        clearList(this.kaLoAlerts);
        clearList(this.kaMidAlerts);
        clearList(this.kaHiAlerts);
        clearList(this.kAlerts);
        clearList(this.kuAlerts);
        clearList(this.xAlerts);
    }

    @Override
    public void applyInfo(Profile profile) {
        this.refreshRanges(profile);
    }

    @Override
    public void onScaleChanged(double scale) {
        super.onScaleChanged(scale);
        this.refreshRanges(this.controller.getCurrentProfile());
    }

    /**
     * Every element must be an AlertMarker. Each one is recycled before the list is cleared, so
     * the pool gets them all back.
     */
    public final void clearList(List list) {
        int count = list.size();

        for (int i = 0; i < count; ++i) {
            ((AlertMarker) list.get(i)).recycle();
        }

        list.clear();
    }

    /**
     * For an enabled band, shows the view, sets its span to the sweep range of the mapped band,
     * loads the profile's alert boxes for the radar band, and draws sweep ranges only when
     * autoMute is set. A disabled band's view is hidden and its boxes and sweeps are cleared.
     */
    public final void layoutRange(V1Controller settings, AlertFrequencyRangeView view, boolean bandEnabled, boolean speedOff, boolean dataReady, app.band.Band mappedBand, Band radarBand, Profile profile, boolean autoMute, boolean checkSlowK) {
        if (bandEnabled) {
            view.setVisibility(View.VISIBLE);
            IntRange sweepRange = settings.getSweepRange(mappedBand, speedOff, dataReady);
            view.setFrequencies(sweepRange);
            // Boxes are reset first; if the profile has no alerts for this band, the view is left
            // reset.
            view.resetCustomBoxes();
            List customBoxes = profile.getAlerts().getAlerts(radarBand);

            if (!customBoxes.isEmpty()) {
                view.setCustomBoxes(customBoxes);
            }

            if (autoMute) {
                // When checkSlowK is set, the POP sweep range is appended to the list returned by
                // getSweepRanges, so that list must accept additions.
                List sweepRanges = profile.getSweepRanges(sweepRange);

                if (checkSlowK) {
                    sweepRanges.add(settings.getSweepRange(app.band.Band.POP, speedOff, dataReady));
                }

                view.setSweepRanges(sweepRanges);
            } else {
                view.clearSweeps();
            }
        } else {
            view.setVisibility(View.GONE);
            view.clearCustomBoxes();
            view.clearSweeps();
        }

    }

    public final void refreshRanges(Profile profile) {
        // A null profile leaves every flag and view unchanged.
        if (profile != null) {
            V1Controller settings = this.controller.getSettings();
            DeviceFlags flags = profile.getFlags();
            this.kaEnabled = flags.isBit2Set();
            this.kEnabled = flags.isBit1Set();
            this.kuEnabled = flags.isPowerSaveOff();
            this.xEnabled = flags.isBit0Set();
            boolean speedOff = flags.isSpeedOff();
            boolean dataReady = this.controller.isDataReady();
            // Profiles of version 4.1 or later take autoMute from the flags cast to
            // AutoMuteController; older profiles use the speed-off flag instead.
            boolean useAutoRanges = profile.getVersion() >= 4.1D;
            boolean autoMute = useAutoRanges ? ((AutoMuteController) flags).isAutoMute() : flags.isSpeedOff();

            // With speed off, older profiles read X from bit 22 of LegacyDeviceFlags. K is shown
            // only in AllBogeysKKa mode, overriding the bit 1 value.
            if (speedOff) {
                if (!useAutoRanges) {
                    this.xEnabled = ((LegacyDeviceFlags) flags).isBit22Set();
                }

                this.kEnabled = this.controller.getBogeyMode() == LogicMode.AllBogeysKKa;
            }

            // X and Ku never draw sweep ranges; K and Ka follow autoMute.
            this.layoutRange(settings, this.xRangeView, this.xEnabled, speedOff, dataReady, app.band.Band.X, Band.X, profile, false, false);
            this.layoutRange(settings, this.kuRangeView, this.kuEnabled, speedOff, dataReady, app.band.Band.Ku, Band.Ku, profile, false, false);
            this.layoutRange(settings, this.kRangeView, this.kEnabled, speedOff, dataReady, app.band.Band.K, Band.K, profile, autoMute, false);

            if (this.multiBand) {
                this.layoutRange(settings, this.hiRangeView, this.kaEnabled, speedOff, dataReady, app.band.Band.Ka_Hi, Band.Ka, profile, autoMute, false);
                this.layoutRange(settings, this.midRangeView, this.kaEnabled, speedOff, dataReady, app.band.Band.Ka_Mid, Band.Ka, profile, autoMute, false);
                // checkSlowK is true for firmware 4.1018 or lower, and only the lowest Ka view
                // receives it. Example: 4.1018 gives true and 4.102 gives false.
                boolean checkSlowK = !(settings.getFirmwareVersion() > 4.1018D);
                this.layoutRange(settings, this.loRangeView, this.kaEnabled, speedOff, dataReady, app.band.Band.Ka_Lo, Band.Ka, profile, autoMute, checkSlowK);
            } else {
                boolean checkSlowK = !(settings.getFirmwareVersion() > 4.1018D);
                this.layoutRange(settings, this.singleRangeView, this.kaEnabled, speedOff, dataReady, app.band.Band.Ka, Band.Ka, profile, autoMute, checkSlowK);
            }
        }

    }
}
