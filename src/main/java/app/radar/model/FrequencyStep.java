/*
 * Parcelable pairing an IntRange with one packed byte that holds two 4-bit values. readFrom fills
 * both from a five-byte record, and copying, equality, hashing and parceling all use exactly those
 * two fields.
 */
package app.radar.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.band.IntRange;

public class FrequencyStep implements Parcelable {
    public static final Creator<FrequencyStep> CREATOR = new Creator<FrequencyStep>() {
        @Override
        public FrequencyStep createFromParcel(Parcel parcel) {
            return new FrequencyStep(parcel);
        }

        @Override
        public FrequencyStep[] newArray(int i) {
            return new FrequencyStep[i];
        }
    };
    public final IntRange range;
    public int packedValue;

    public FrequencyStep() {
        this(new IntRange(), 0, 0);
    }

    public FrequencyStep(IntRange range, int high, int low) {
        // Stores a clone, so later changes to the caller's IntRange do not reach this step.
        this.range = range.clone();
        // Each argument keeps only its low four bits: high 3 and low 0x1A pack to 0x3A.
        this.packedValue = (((high & 0x0f) << 4) | (low & 0x0f));
    }

    public FrequencyStep(FrequencyStep other) {
        this.range = other.range.clone();
        this.packedValue = other.packedValue;
    }

    public FrequencyStep(Parcel parcel) {
        this.range = parcel.readParcelable(IntRange.class.getClassLoader());
        this.packedValue = parcel.readInt();
    }

    /**
     * At offset sits the packed byte; offset+1..2 and offset+3..4 each hold a big-endian 16-bit
     * word, so 0x12 0x34 gives 4660. The later word is passed to set first.
     */
    public void readFrom(byte[] dataArray, int offset) {
        this.packedValue = dataArray[offset];
        int stepSizeWord = ((dataArray[offset + 2] & 0xFF) + ((dataArray[offset + 1] & 0xFF) << 8) & 0xFFFF);
        int intLimitWord = ((dataArray[offset + 4] & 0xFF) + ((dataArray[offset + 3] & 0xFF) << 8) & 0xFFFF);
        this.range.set(intLimitWord, stepSizeWord);
    }

    @Override
    public FrequencyStep clone() {
        return new FrequencyStep(this);
    }

    public int getHighNibble() {
        // The 240 mask keeps the result in 0–15 even when readFrom stored a sign-extended negative
        // byte.
        return (this.packedValue & 240) >> 4;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean hasRangeFlag() {
        return this.range.isUnset();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        FrequencyStep other = (FrequencyStep) obj;
        return this.range.equals(other.range) && this.packedValue == other.packedValue;
    }

    @Override
    public int hashCode() {
        return (31 * ((this.range.high * 31) + this.range.low) + this.packedValue);
    }

    @Override
    public String toString() {
        var i = this.packedValue;
        // Prints the packed value in hex, then range.low and range.high, separated by double tabs.
        return new StringBuilder(16).append(String.format("%02X", Integer.valueOf(i))).append("\t\t").append(this.range.low).append("\t\t").append(this.range.high).toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The order must match the Parcel constructor: range first, then the int.
        parcel.writeParcelable(this.range, flags);
        parcel.writeInt(this.packedValue);
    }
}
