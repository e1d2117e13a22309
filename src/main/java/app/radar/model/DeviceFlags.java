/*
 * Abstract holder of a device's flag bytes with two layouts chosen by a version number: 4.1 or
 * above uses AutoMuteController, anything lower uses LegacyDeviceFlags. Static create, writeFlags
 * and checkFlags all apply that same split, so the threshold must stay identical in all three. The
 * array passed in is kept, not copied, so the caller and this object see each other's bit changes.
 * LegacyDeviceFlags supplies the Parcelable CREATOR.
 */
package app.radar.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.band.BitUtils;

import java.util.Arrays;

public abstract class DeviceFlags implements Parcelable {
    /**
     * resetFlags copies as many bytes as the target holds, so a target longer than six makes
     * arraycopy throw.
     */
    public static final byte[] ALL_ONES = {-1, -1, -1, -1, -1, -1};
    public final byte[] flagBytes;

    public static void writeFlags(byte[] bArr, double d) {
        if (d >= 4.1) {
            AutoMuteController.writeModernFlags(bArr, d);
        } else {
            LegacyDeviceFlags.writeLegacyFlags(bArr, d);
        }
    }

    public DeviceFlags(byte[] bArr) {
        this.flagBytes = bArr;
    }

    public DeviceFlags(Parcel parcel) {
        this.flagBytes = parcel.createByteArray();
    }

    public static DeviceFlags create(double d, byte[] bArr) {
        return d >= 4.1 ? new AutoMuteController(bArr) : new LegacyDeviceFlags(bArr);
    }

    /**
     * Returns a six-byte copy; a backing array shorter than six makes arraycopy throw
     * IndexOutOfBoundsException.
     */
    public byte[] getBytes() {
        byte[] bArr = new byte[6];
        System.arraycopy(this.flagBytes, 0, bArr, 0, 6);
        return bArr;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof DeviceFlags)) {
            return false;
        }
        // The exact class match keeps a legacy object and a modern object with identical bytes
        // from comparing equal.
        if (obj.getClass() != getClass()) {
            return false;
        }
        DeviceFlags deviceFlags = (DeviceFlags) obj;
        return Arrays.equals(this.flagBytes, deviceFlags.flagBytes);
    }

    public boolean isBit1Set() {
        return testBit(0, 1);
    }

    public boolean isBit2Set() {
        return testBit(0, 2);
    }

    public boolean isBit3Set() {
        return testBit(0, 3);
    }

    /**
     * The first argument picks the byte in flagBytes and the second picks the bit inside it, as
     * passed to BitUtils.getBit.
     */
    public boolean testBit(int i, int i2) {
        return BitUtils.getBit(this.flagBytes[i], i2);
    }

    public boolean isBit0Set() {
        return testBit(0, 0);
    }

    public void resetAll() {
        resetFlags(this.flagBytes);
    }

    public static void resetFlags(byte[] bArr) {
        System.arraycopy(ALL_ONES, 0, bArr, 0, bArr.length);
    }

    public void setBit(int i, int i2, boolean z) {
        BitUtils.setBitInArray(this.flagBytes, i, i2, z);
    }

    public static boolean checkFlags(byte[] bArr, double d) {
        return d >= 4.1 ? AutoMuteController.isModernOk(bArr) : LegacyDeviceFlags.isLegacyOk(bArr);
    }

    public void setBit1(boolean z) {
        setBit(0, 1, z);
    }

    public void setBit2(boolean z) {
        setBit(0, 2, z);
    }

    public void setBit3(boolean z) {
        setBit(0, 3, z);
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeByteArray(this.flagBytes);
    }

    /**
     * Subclasses map these to their own byte and bit positions and may store the bit inverted.
     */
    public abstract boolean isBit3Clear();

    public abstract boolean isBit7Set();

    public abstract boolean isPowerSaveOff();

    public abstract boolean isSpeedOff();

    public abstract void setBit4(boolean z);

    public abstract void setBit5(boolean z);

    public abstract void setBit6(boolean z);

    public abstract void setLever(boolean z);

    public void setBit0(boolean z) {
        setBit(0, 0, z);
    }
}
