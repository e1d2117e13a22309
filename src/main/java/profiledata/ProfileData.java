/*
 * Wraps one profile and answers a single question from its intervals. of picks the class from the
 * firmware version, though both classes give the same answer here.
 */
package profiledata;

import app.io.RadarUtils;
import app.io.V1Controller;
import app.profile.Profile;

/**
 * What the home screen checks in a profile before it writes it: whether the profile carries
 * custom settings (custom sweeps) that the detector's sweep sections must hold.
 */
public class ProfileData {
    public final Profile profile;

    public ProfileData(Profile profile) {
        this.profile = profile;
    }

    /** The extended form is the one of firmware with the newer sweep format. */
    public static ProfileData of(Profile profile) {
        return V1Controller.isNewSweepVersion(profile.getFirmwareVersion()) ? new ExtendedProfileData(profile) : new ProfileData(profile);
    }

    public boolean hasCustomSettings() {
        // True as soon as RadarUtils counts one interval as unmuted.
        return RadarUtils.countUnmuted(profile.getIntervals()) > 0;
    }
}
