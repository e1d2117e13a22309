/*
 * Holds the front, side and rear arrow display state for one radar band and recomputes it from
 * each device report. For laser, updateLaser builds the arrows from the laser and flash flags in
 * the device status. For other bands, updateFromReport clears all three ChannelState objects,
 * walks the scanner's alerts, and writes the main arrow, the secondary arrow and, for Ka, the
 * sub-band levels. The constructor reads the Ka hi, mid and lo sweep ranges once from the
 * V1Controller singleton, so they are set only for a Ka tracker. After each update, callers read
 * frontState, sideState and rearState directly.
 */
package app.alerts2;

import app.ui.ArrowState;

import app.status.DeviceStatus;

import app.alerts3.AlertSource;
import app.alerts3.DeviceScanner;
import app.alerts3.FrequencyBandAlerts;
import app.band.IntRange;
import app.io.RadarUtils;
import app.io.V1Controller;
import app.radar.model.ActiveAlert;
import app.radar.model.Band;
import app.radar.model.Direction;

public class BandAlertTracker {
    public final Band band;
    /**
     * Ka sub-band sweep ranges. They stay null for every other band, and levelAt checks for null
     * before using them.
     */
    public IntRange hiRange;
    public IntRange midRange;
    public IntRange loRange;

    public V1Controller settings;

    /**
     * Number of active alerts in this band seen during the last updateFromReport; reset sets it
     * back to 0.
     */
    public int matchCount;

    /**
     * Queried per alert through getAlertType. A result above 0 turns on the secondary arrow, and a
     * result above 1 also sets multiple.
     */
    public FrequencyBandAlerts config;

    public ChannelState frontState = new ChannelState();

    public ChannelState sideState = new ChannelState();

    public ChannelState rearState = new ChannelState();

    /**
     * The Ka ranges are fetched only here; a tracker for any other band never sets them.
     */
    public BandAlertTracker(Band band, FrequencyBandAlerts config) {
        this.band = band;
        this.config = config;
        this.settings = V1Controller.getInstance();
        if (band == Band.Ka) {
            this.hiRange = this.settings.getSweepRangeForBand(app.band.Band.Ka_Hi);
            this.midRange = this.settings.getSweepRangeForBand(app.band.Band.Ka_Mid);
            this.loRange = this.settings.getSweepRangeForBand(app.band.Band.Ka_Lo);
        }
    }

    /**
     * Static so updateLaser can write each channel directly. It always restores main brightness to
     * 255 and leaves the secondary and sub-band fields untouched.
     */
    public static void applyState(ArrowState state, int count, ChannelState channel) {
        channel.count = count;
        channel.mainState = state;
        channel.mainBrightness = 255;
    }

    /**
     * Called at the start of each updateFromReport, so every report rebuilds the state from
     * scratch rather than adding to the last one.
     */
    public void reset() {
        this.matchCount = 0;
        this.frontState.reset();
        this.sideState.reset();
        this.rearState.reset();
    }

    /**
     * Front and Side have their own channels; every other value, including Invalid, maps to
     * rearState.
     */
    public final ChannelState stateFor(Direction direction) {
        switch(direction) {
            case Front:
                return this.frontState;
            case Side:
                return this.sideState;
            default:
                return this.rearState;
        }
    }

    public int countFor(Direction direction) {
        return this.stateFor(direction).count;
    }

    public final ArrowState levelFor(Direction direction, int frequency) {
        return this.levelAt(frequency, this.stateFor(direction));
    }

    /**
     * Picks the sub-band slot for a frequency: highState if hiRange contains it, otherwise
     * midState if it is at or above midRange.low, otherwise lowState if it is at or above
     * loRange.low, otherwise OFF. Example: with hi 3000–3999, mid low 2000 and lo low 1000,
     * frequency 2500 reads midState and 500 returns OFF.
     */
    public final ArrowState levelAt(int frequency, ChannelState channel) {
        if (this.hiRange != null && this.hiRange.contains(frequency)) {
            return channel.highState;
        } else if (this.midRange != null && this.midRange.low <= frequency) {
            return channel.midState;
        } else {
            return this.loRange != null && this.loRange.low <= frequency ? channel.lowState : ArrowState.OFF;
        }
    }

    /**
     * Only ON and BLINKING count as active. FADING and OFF do not, which lets a live alert take
     * over an arrow that is only fading.
     */
    public boolean isActive(Direction direction) {
        ArrowState state = this.stateFor(direction).mainState;
        return state == ArrowState.ON || state == ArrowState.BLINKING;
    }

    public void setState(Direction direction, int count, int brightness, ArrowState state) {
        ChannelState channel = this.stateFor(direction);
        channel.mainBrightness = brightness;
        channel.count = count;
        channel.mainState = state;
    }

    public void setDefaultState(Direction direction, int count, ArrowState state) {
        this.setState(direction, count, 255, state);
    }

    /**
     * An alertType greater than 1 sets multiple; a value of 0 or 1 clears it.
     */
    public void setSecondaryState(Direction direction, int alertType, int brightness, ArrowState state) {
        ChannelState channel = this.stateFor(direction);
        channel.altBrightness = brightness;
        channel.multiple = 1 < alertType;
        channel.altState = state;
    }

    public void setSecondaryDefault(Direction direction, int alertType, ArrowState state) {
        this.setSecondaryState(direction, alertType, 255, state);
    }

    public void setConfig(FrequencyBandAlerts config) {
        this.config = config;
    }

    public void setBandLevel(Direction direction, int frequency, int brightness, ArrowState state) {
        this.setBandLevelFor(frequency, state, brightness, this.stateFor(direction));
    }

    public void setBandLevelDefault(Direction direction, int frequency, ArrowState state) {
        this.setBandLevel(direction, frequency, 255, state);
    }

    /**
     * Uses the same split as levelAt but by lower bounds only: at or above hiRange.low is high,
     * otherwise at or above midRange.low is mid, otherwise low. It needs hiRange and midRange set,
     * so updateFromReport reaches it only for Ka.
     */
    public final void setBandLevelFor(int frequency, ArrowState state, int brightness, ChannelState channel) {
        if (this.hiRange.low <= frequency) {
            channel.highState = state;
            channel.highBrightness = brightness;
        } else if (this.midRange.low <= frequency) {
            channel.midState = state;
            channel.midBrightness = brightness;
        } else {
            channel.lowState = state;
            channel.lowBrightness = brightness;
        }

    }

    /**
     * Does nothing unless this tracker is for the laser band. Arrow states come from
     * RadarUtils.getLedStatus, and a count of 8 marks a lit arrow.
     */
    public void updateLaser(DeviceStatus state) {
        if (this.band == Band.Laser) {
            // The side arrow stays off for laser alerts.
            ArrowState side = ArrowState.OFF;
            ArrowState front = ArrowState.OFF;
            ArrowState rear = ArrowState.OFF;
            int rearCount = 0;
            int sideCount = 0;
            int frontCount = 0;
            // When laser is not active, all three channels are written OFF with count 0.
            if (state.isLaserActive()) {
                front = RadarUtils.getLedStatus(Direction.Front, state);
                rear = RadarUtils.getLedStatus(Direction.Rear, state);
                ArrowState flash = ArrowState.ON;
                // If the two flash flags differ, flash becomes BLINKING, and only arrows already
                // reported as BLINKING get count 8.
                if (state.isFlashA() != state.isFlashB()) {
                    flash = ArrowState.BLINKING;
                }

                if (flash == ArrowState.BLINKING) {
                    if (front == ArrowState.BLINKING) {
                        frontCount = 8;
                    }

                    if (side == ArrowState.BLINKING) {
                        sideCount = 8;
                    }

                    if (rear == ArrowState.BLINKING) {
                        rearCount = 8;
                    }
                }

                // If no blinking arrow claimed a count, any arrow that is not OFF gets 8. Example:
                // front ON and rear OFF give frontCount 8 and rearCount 0.
                if (frontCount + sideCount + rearCount == 0) {
                    if (front != ArrowState.OFF) {
                        frontCount = 8;
                    }

                    rearCount = rear != ArrowState.OFF ? 8 : 0;
                }

                // An arrow left without a count is forced OFF. Example: flash BLINKING, front
                // BLINKING and rear ON give frontCount 8 and rearCount 0, so rear is hidden.
                if (frontCount == 0) {
                    front = ArrowState.OFF;
                }

                if (rearCount == 0) {
                    rear = ArrowState.OFF;
                }
            }

            applyState(front, frontCount, this.frontState);
            applyState(side, sideCount, this.sideState);
            applyState(rear, rearCount, this.rearState);
        }
    }

    /**
     * Does nothing for laser. Active alerts in this band set arrows ON. Inactive ones fade in only
     * where nothing brighter is shown. A priority alert then makes the top alert's arrows blink.
     */
    public void updateFromReport(DeviceScanner scanner) {
        if (this.band != Band.Laser) {
            this.reset();
            boolean otherAlertActive = false;
            boolean priorityFound = false;
            // The top alert decides which direction, channel and frequency blink later. With no
            // top alert, activeBand stays Invalid and otherAlertActive can never become true.
            ActiveAlert activeAlert = scanner.getTopAlert();
            Band activeBand = Band.Invalid;
            Direction activeDirection = Direction.Invalid;
            int activeChannel = 0;
            int activeFrequency = 0;
            if (activeAlert != null) {
                activeBand = activeAlert.getBand();
                activeDirection = activeAlert.getDirection();
                // The per-direction frequency is remapped to a channel number. That number is
                // stored as the arrow's count and compared against existing counts.
                activeChannel = this.settings.remapChannel(activeAlert.getFrequency(activeDirection));
                activeFrequency = activeAlert.getFrequency();
            }

            int alertCount = scanner.size();

            for(int index = 0; index < alertCount; ++index) {
                AlertSource alert = scanner.getAlert(index);
                Band alertBand = alert.getBand();
                Direction direction = alert.getDirection();
                // Alerts with an Invalid band or direction are skipped entirely.
                if (alertBand != Band.Invalid && direction != Direction.Invalid) {
                    int frequency = alert.getFrequency();
                    int alertType = this.config.getAlertType(alertBand, frequency);
                    int channel = this.settings.remapChannel(alert.getFrequency(direction));
                    if (alert.isActive()) {
                        // An active alert in any band that differs from the top alert in band or
                        // direction marks another alert as active.
                        if (activeBand != Band.Invalid && (activeBand != alertBand || activeDirection != direction)) {
                            otherAlertActive = true;
                        }

                        if (this.band == alertBand) {
                            ++this.matchCount;
                            // An arrow that is already active with an equal or higher count keeps
                            // its main state unless this alert has priority; in that case only the
                            // secondary arrow may turn on. Example: active count 5 and a new
                            // non-priority channel 3 keep 5, while channel 7 overwrites it with 7.
                            if (this.isActive(direction) && this.countFor(direction) >= channel && !alert.isPriority()) {
                                if (alertType > 0 && this.stateFor(direction).altState == ArrowState.OFF) {
                                    this.setSecondaryDefault(direction, alertType, ArrowState.ON);
                                }
                            } else {
                                this.setDefaultState(direction, channel, ArrowState.ON);
                                if (alertType > 0) {
                                    this.setSecondaryDefault(direction, alertType, ArrowState.ON);
                                }
                            }

                            if (alert.isPriority()) {
                                priorityFound = true;
                            }

                            if (alertBand == Band.Ka) {
                                this.setBandLevelDefault(direction, frequency, ArrowState.ON);
                            }
                        }
                    } else if (this.band == alertBand) {
                        // An inactive alert fades the arrow in only if the arrow is not active and
                        // this channel exceeds the current count. The alert's alpha becomes the
                        // brightness.
                        if (!this.isActive(direction) && this.countFor(direction) < channel) {
                            int brightness = alert.getAlpha();
                            this.setState(direction, channel, brightness, ArrowState.FADING);
                            if (alertType > 0) {
                                this.setSecondaryState(direction, alertType, brightness, ArrowState.FADING);
                            }
                        } else if (alertType > 0 && this.stateFor(direction).altState == ArrowState.OFF) {
                            this.setSecondaryState(direction, alertType, alert.getAlpha(), ArrowState.FADING);
                        }

                        // A Ka sub-band slot is faded only while it is still OFF, so a slot set ON
                        // by an active alert is not dimmed.
                        if (alertBand == Band.Ka && this.levelFor(direction, frequency) == ArrowState.OFF) {
                            this.setBandLevel(direction, frequency, alert.getAlpha(), ArrowState.FADING);
                        }
                    }
                }
            }

            // A priority alert in this band blinks the active alert's arrows
            if (this.band != Band.Laser && priorityFound) {
                // When another alert is active, the top alert's main arrow, its Ka sub-band slot
                // and an ON secondary arrow all switch to BLINKING.
                if (otherAlertActive) {
                    this.setDefaultState(activeDirection, activeChannel, ArrowState.BLINKING);
                    if (this.band == Band.Ka) {
                        this.setBandLevelDefault(activeDirection, activeFrequency, ArrowState.BLINKING);
                    }

                    if (this.stateFor(activeDirection).altState == ArrowState.ON) {
                        this.stateFor(activeDirection).altState = ArrowState.BLINKING;
                    }
                } else if (this.band == Band.Ka) {
                    // With no other alert active, the top alert's Ka slot blinks only if a
                    // different sub-band slot is also ON. Example: top alert in hi with mid ON
                    // makes hi blink, while hi alone stays steady.
                    ChannelState activeState = this.stateFor(activeDirection);

                    if (this.hiRange.low <= activeFrequency) {
                        if (activeState.midState == ArrowState.ON || activeState.lowState == ArrowState.ON) {
                            this.setBandLevelDefault(activeDirection, activeFrequency, ArrowState.BLINKING);
                        }
                    } else if (this.midRange.low <= activeFrequency) {
                        if (activeState.highState == ArrowState.ON || activeState.lowState == ArrowState.ON) {
                            this.setBandLevelDefault(activeDirection, activeFrequency, ArrowState.BLINKING);
                        }
                    } else if (activeState.highState == ArrowState.ON || activeState.midState == ArrowState.ON) {
                        this.setBandLevelDefault(activeDirection, activeFrequency, ArrowState.BLINKING);
                    }
                }
            }

        }
    }
}
