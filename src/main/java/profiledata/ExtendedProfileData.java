/*
 * Chosen by ProfileData.of for newer-sweep firmware. It adds only hasCustomSweeps, which gives the
 * same answer as hasCustomSettings.
 */
package profiledata;

import app.profile.Profile;

/** A profile's data on firmware with the newer sweep format, where the custom sweeps are its custom settings. */
public class ExtendedProfileData extends ProfileData {
    public ExtendedProfileData(Profile profile) {
        super(profile);
    }

    public boolean hasCustomSweeps() {
        return hasCustomSettings();
    }
}
