/*
 * Parcelable wrapper around a status byte array, kept by reference, that exposes bits 0–2 of byte
 * 0. Bits 0 and 2 are stored inverted: isBit0Clear and isBit2Clear are true when the bit is 0, and
 * their setters write the negated argument, while bit 1 is read and written directly. Equality
 * compares the arrays and requires the exact same class. Parceling writes the array, and the
 * Parcel constructor reads it back.
 */
package app.radar.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.band.BitUtils;

import java.util.Arrays;

public class StatusBytes implements Parcelable {
    public static final Creator<StatusBytes> CREATOR = new Creator<StatusBytes>() {
        @Override
        public StatusBytes createFromParcel(Parcel parcel) {
            return new StatusBytes(parcel);
        }

        @Override
        public StatusBytes[] newArray(int i) {
            return new StatusBytes[i];
        }
    };
    public static final byte[] ALL_ONES = {-1, -1, -1, -1, -1, -1};
    public final byte[] bytes;

    public StatusBytes(byte[] bArr) {
        this.bytes = bArr;
    }

    public StatusBytes(Parcel parcel) {
        this.bytes = parcel.createByteArray();
    }

    public boolean isBit2Clear() {
        return !testBit(0, 2);
    }

    /**
     * index picks the byte and bit picks the position in it; an index beyond the array throws
     * ArrayIndexOutOfBoundsException.
     */
    public boolean testBit(int index, int bit) {
        return BitUtils.getBit(this.bytes[index], bit);
    }

    public boolean isBit1Set() {
        return testBit(0, 1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isBit0Clear() {
        return !testBit(0, 0);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof StatusBytes)) {
            return false;
        }
        if (obj.getClass() != getClass()) {
            return false;
        }
        StatusBytes statusBytes = (StatusBytes) obj;
        return Arrays.equals(this.bytes, statusBytes.bytes);
    }

    public void setBit(int index, int bit, boolean set) {
        BitUtils.setBitInArray(this.bytes, index, bit, set);
    }

    public void setBit2Clear(boolean z) {
        setBit(0, 2, !z);
    }

    public void setBit1(boolean z) {
        setBit(0, 1, z);
    }

    public void setBit0Clear(boolean z) {
        setBit(0, 0, !z);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeByteArray(this.bytes);
    }
}
