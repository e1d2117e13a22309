/*
 * Holds a profile's speed-threshold, override, unmute and unit-conversion settings and carries
 * them through Parcels, copies and comparisons. isEquivalent is the loose comparison used when
 * matching profiles: each side's threshold is converted from miles when its unitConversion is set.
 * equals requires every stored field to be identical. loadFrom refreshes three fields from a
 * BoxState.
 */
package app.profile;

import app.io.RadarUtils;
import app.radar.model.BoxState;

import android.os.Parcel;
import android.os.Parcelable;

public class ProfileData implements Parcelable {

    public int speedThreshold;
    public boolean thresholdOverride;
    public boolean unmuteEnabled;

    /**
     * The initializer runs in every constructor; the Parcel and copy constructors then overwrite
     * it.
     */
    public boolean unitConversion = true;
    /** The number of SAVVY units a detector's SAVVY status reported; not stored. */
    public transient int savvyCount;
    /**
     * Reads in the order writeToParcel writes: override, threshold, unmute, conversion. savvyCount
     * stays 0.
     */
    public ProfileData(Parcel in) {
        thresholdOverride = in.readByte() != 0;
        speedThreshold = in.readInt();
        unmuteEnabled = in.readByte() != 0;
        unitConversion = in.readByte() != 0;
    }

    public static final Creator<ProfileData> CREATOR = new Creator<ProfileData>() {
        @Override
        public ProfileData createFromParcel(Parcel in) {
            return new ProfileData(in);
        }

        @Override
        public ProfileData[] newArray(int size) {
            return new ProfileData[size];
        }
    };
    public ProfileData() {
    }

    public ProfileData(ProfileData other) {
        copyFrom(other);
    }

    /**
     * Leaves unitConversion at its default of true and savvyCount at 0.
     */
    public ProfileData(int speedThreshold, boolean disableThresholdOverride, boolean enableUnmuteWarning
    ) {
        this.speedThreshold = speedThreshold;
        this.thresholdOverride = disableThresholdOverride;
        this.unmuteEnabled = enableUnmuteWarning;
    }

    /**
     * Override flags must agree. When both are set, each threshold is converted by
     * RadarUtils.milesToKm if its own unitConversion is set, so 55 with conversion matches 55
     * without only if milesToKm(55) is 55. When both are unset, thresholds are ignored. The unmute
     * flags must agree in every case.
     */
    public boolean isEquivalent(ProfileData otherProfile) {
        boolean match;

        if (otherProfile.thresholdOverride != thresholdOverride) {
            match = false;
        } else if (thresholdOverride) {

            int cmp = speedThreshold, cmp2 = otherProfile.speedThreshold;
            if (unitConversion) cmp = RadarUtils.milesToKm(cmp);
            if (otherProfile.unitConversion) cmp2 = RadarUtils.milesToKm(cmp2);

            match = cmp == cmp2;
        } else {
            match = true;
        }

        match = match && otherProfile.unmuteEnabled == unmuteEnabled;
        return match;
    }

    @Override
    public ProfileData clone() {
        // unitConversion is set separately because the constructor does not take it; savvyCount is
        // not carried over.
        ProfileData pd = new ProfileData(speedThreshold, thresholdOverride, unmuteEnabled);
        pd.unitConversion = unitConversion;
        return pd;
    }

    public void copyFrom(ProfileData data) {
        speedThreshold = data.speedThreshold;
        thresholdOverride = data.thresholdOverride;
        unmuteEnabled = data.unmuteEnabled;
        unitConversion = data.unitConversion;
        // Unlike clone and the Parcel form, this also carries the transient savvyCount.
        savvyCount = data.savvyCount;
    }

    /**
     * Only three values are read; unitConversion and savvyCount keep their current values.
     */
    public void loadFrom(BoxState boxState) {
        speedThreshold = boxState.getSpeedThreshold();
        thresholdOverride = boxState.isThresholdOverride();
        unmuteEnabled = boxState.isUnmuteEnabled();
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProfileData that = (ProfileData) o;

        // savvyCount takes no part in equality.
        return thresholdOverride == that.thresholdOverride && speedThreshold == that.speedThreshold && unmuteEnabled == that.unmuteEnabled && unitConversion == that.unitConversion;
    }

    public String toString() {
        return String.format("Savvy Settings{\nSpeed Threshold: %d KPH\nThreshold Override by user: %b\nUnmute enabled: %b\n}", speedThreshold, thresholdOverride, unmuteEnabled);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Order must match the Parcel constructor; savvyCount is not written.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (thresholdOverride ? 1 : 0));
        dest.writeInt(speedThreshold);
        dest.writeByte((byte) (unmuteEnabled ? 1 : 0));
        dest.writeByte((byte) (unitConversion ? 1 : 0));
    }
}
