package app.radar.model;

/**
 * Stand-in for the device maker's packet library (not available): the SAVVY status (FlagsField:
 * byte 5 = mute speed in km/h, byte 6 bit 0 = unmute enabled, bit 1 = the app's speed overrides
 * the thumbwheel; byte 7 = the number of SAVVY units connected, which the client reads). Several
 * callers read the same three values under other names.
 */
public class BoxState {
    private final int speed;
    private final boolean unmuteEnabled;
    private final boolean override;
    public int savvyCount;

    public BoxState(int speed, boolean unmuteEnabled, boolean override) {
        this.speed = speed;
        this.unmuteEnabled = unmuteEnabled;
        this.override = override;
    }

    /** km/h. */
    public int getSpeed() {
        return speed;
    }

    public int getSpeedThreshold() {
        return speed;
    }

    public int getThumbwheel() {
        return speed;
    }

    public boolean isUnmuteEnabled() {
        return unmuteEnabled;
    }

    public boolean isMuteEnabled() {
        return unmuteEnabled;
    }

    public boolean isNotifyEnabled() {
        return unmuteEnabled;
    }

    public boolean isOverride() {
        return override;
    }

    public boolean isThresholdOverride() {
        return override;
    }

    public boolean isOverridden() {
        return override;
    }
}
