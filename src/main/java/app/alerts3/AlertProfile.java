/*
 * Holds one alert profile, which is a frequency range plus five flags. It offers a deep copy,
 * field-by-field equality and Parcel support. The Parcel writer and the Parcel constructor must
 * keep the same field order. FrequencyBandAlerts keeps lists of these profiles per band and relies
 * on clone for its deep copies.
 */
package app.alerts3;

import android.os.Parcel;
import android.os.Parcelable;

import app.band.IntRange;

import java.util.Objects;

public class AlertProfile implements Parcelable {

    /**
     * The no-argument form gives an empty IntRange with every flag false except primary, which the
     * five-argument constructor sets to true.
     */
    public AlertProfile() {
        this(new IntRange(), false, false, false, false);
    }

    /**
     * Callers that omit primary always get a primary profile.
     */
    public  AlertProfile(IntRange frequencyRange, boolean active, boolean muted, boolean locked, boolean enabled) {
        this(frequencyRange, active, muted, locked, enabled,true);
    }

    public AlertProfile(IntRange frequencyRange, boolean active, boolean muted, boolean locked, boolean enabled, boolean primary) {
        this.active = active;
        this.muted = muted;
        this.locked = locked;
        this.enabled = enabled;
        this.primary = primary;
        this.frequencyRange = frequencyRange;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public AlertProfile clone() {
        return new AlertProfile(new IntRange(frequencyRange.low, frequencyRange.high), active, muted, locked, enabled, primary);
    }

    @Override
    public boolean equals(Object O) {
        if (this == O) {
            return true;
        }
        if (O == null || getClass() != O.getClass()) {
            return false;
        }

        AlertProfile that = (AlertProfile) O;

        if (active != that.active) {
            return false;
        }

        if (muted != that.muted) {
            return false;
        }

        if (locked != that.locked) {
            return false;
        }

        if (enabled != that.enabled) {
            return false;
        }

        if (primary != that.primary) {
            return false;
        }

        if (!Objects.equals(frequencyRange, that.frequencyRange)) {
            return false;
        }

        return true;
    }

    public IntRange frequencyRange;
    public boolean active;
    public boolean muted;
    public boolean locked;
    public boolean enabled;
    public boolean primary;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each flag is one byte, 1 or 0, in the order active, muted, locked, enabled, primary, and
        // the range follows. The Parcel constructor reads in exactly this order, so the two must
        // change together.
        dest.writeByte((byte)(active ? 1 : 0));
        dest.writeByte((byte)(muted ? 1 : 0));
        dest.writeByte((byte)(locked ? 1 : 0));
        dest.writeByte((byte)(enabled ? 1 : 0));
        dest.writeByte((byte)(primary ? 1 : 0));
        dest.writeParcelable(frequencyRange, flags);
    }

    public static final Creator<AlertProfile> CREATOR = new Creator<AlertProfile>() {
        @Override
        public AlertProfile createFromParcel(Parcel source) {
            return new AlertProfile(source);
        }

        @Override
        public AlertProfile[] newArray(int size) {
            return new AlertProfile[size];
        }
    };

    public AlertProfile(Parcel in) {
        primary = true;
        active = in.readByte() != 0;
        muted = in.readByte() != 0;
        locked = in.readByte() != 0;
        enabled = in.readByte() != 0;
        primary = in.readByte() != 0;
        // The IntRange class loader lets the Parcel resolve the nested range to that class.
        frequencyRange = in.readParcelable(IntRange.class.getClassLoader());
    }
}
