/*
 * Reads and writes single bits of flagBytes through DeviceFlags' testBit and setBit. Most setters
 * pass the inverse of the flag to setBit, so true clears the bit. Several getters are aliases of
 * one bit, and each overridden numbered setter pairs with the getter that reads the same bit.
 */
package app.radar.model;

import android.os.Parcel;

import app.band.BitUtils;

/**
 * Layout of the six flag bytes for versions 4.1 and up (the sibling of LegacyDeviceFlags).
 * The code names no bit positions for it: the members shared with the legacy layout sit on the
 * same bits as there (so ProfileTransformer's copies between the two agree), the others on spare
 * bits of bytes 2 and 3. Like the legacy layout, "enabled" bits are active-low, so all ones is
 * the factory state.
 */
public class AutoMuteController extends DeviceFlags {
    /**
     * Parcels rebuild an AutoMuteController, so the modern layout survives the round trip.
     */
    public static final Creator<DeviceFlags> CREATOR = new Creator<DeviceFlags>() {
        @Override
        public DeviceFlags createFromParcel(Parcel parcel) {
            return new AutoMuteController(parcel);
        }

        @Override
        public DeviceFlags[] newArray(int i) {
            return new AutoMuteController[i];
        }
    };

    /** Order of the sensitivity spinner: position = ordinal. */
    public enum KaSensitivity {
        Full,
        Original,
        Relaxed
    }

    public AutoMuteController(byte[] bArr) {
        super(bArr);
    }

    public AutoMuteController(Parcel parcel) {
        super(parcel);
    }

    public static void writeModernFlags(byte[] bytes, double version) {
        // Leaves the bytes as resetFlags sets them.
        resetFlags(bytes);
    }

    /** Active-low auto-mute (custom frequencies) bit, bit 4 of byte 2. */
    public static boolean isModernOk(byte[] data) {
        // Static so it can test raw bytes with no object. For example, byte 2 = 0xEF has bit 4
        // clear and reads as enabled.
        return !BitUtils.getBit(data[2], 4);
    }

    public boolean isAutoMuteEnabled() {
        return isModernOk(flagBytes);
    }

    public void setAutoMuteEnabled(boolean z) {
        setBit(2, 4, !z);
    }

    public boolean isAutoMuteActive() {
        // isAutoMuteActive, isAutoMute, usesCustomFrequencies and setMode all go to this one bit.
        return isAutoMuteEnabled();
    }

    public boolean isAutoMute() {
        return isAutoMuteEnabled();
    }

    public boolean usesCustomFrequencies() {
        return isAutoMuteEnabled();
    }

    public void setMode(boolean z) {
        setAutoMuteEnabled(z);
    }

    public boolean isBit15Set() {
        // Active-high: a set bit reads true, unlike the inverted flags.
        return testBit(1, 5);
    }

    public void setBit06(boolean z) {
        setBit(0, 6, !z);
    }

    @Override
    public boolean isSpeedOff() {
        return !testBit(2, 1);
    }

    public boolean isRLaserSpeedOff() {
        return isSpeedOff();
    }

    @Override
    public boolean isPowerSaveOff() {
        return !testBit(1, 7);
    }

    @Override
    public boolean isBit7Set() {
        return testBit(0, 7);
    }

    @Override
    public boolean isBit3Clear() {
        return !testBit(2, 3);
    }

    @Override
    public void setBit4(boolean enable) {
        // Writes bit 1 of byte 2, the bit isSpeedOff reads: setBit4(true) clears it, so isSpeedOff
        // turns true.
        setBit(2, 1, !enable);
    }

    @Override
    public void setBit5(boolean enable) {
        // Same bit as isPowerSaveOff (byte 1, bit 7); true clears it and makes that getter true.
        setBit(1, 7, !enable);
    }

    @Override
    public void setBit6(boolean enable) {
        // Same bit as isBit3Clear (byte 2, bit 3); true clears it.
        setBit(2, 3, !enable);
    }

    @Override
    public void setLever(boolean on) {
        // Not inverted: on sets bit 7 of byte 0, which isBit7Set reads back.
        setBit(0, 7, on);
    }

    /** Bits 0..1 of byte 3: 11 Original (factory), 10 Relaxed, 01 Full. */
    public KaSensitivity getKaSensitivity() {
        switch (flagBytes[3] & 3) {
            case 1: return KaSensitivity.Full;
            case 2: return KaSensitivity.Relaxed;
            // Both bits clear (value 0) also reads as Original.
            default: return KaSensitivity.Original;
        }
    }

    public void setKaSensitivity(KaSensitivity sensitivity) {
        // Each bit is cleared only by the one choice it marks. Relaxed clears bit 0 and keeps bit
        // 1, giving 2; Full gives 1; Original keeps both bits set, giving 3.
        setBit(3, 0, sensitivity != KaSensitivity.Relaxed);
        setBit(3, 1, sensitivity != KaSensitivity.Full);
    }

    public boolean isXBandFeatureEnabled() {
        return !testBit(3, 2);
    }

    public void setXBandFeatureEnabled(boolean z) {
        setBit(3, 2, !z);
    }

    public boolean isKuBandFeatureEnabled() {
        return !testBit(3, 3);
    }

    public void setKuBandFeatureEnabled(boolean z) {
        setBit(3, 3, !z);
    }

    public boolean isExtendedBandsFeatureEnabled() {
        return !testBit(3, 4);
    }

    public void setExtendedBandsFeatureEnabled(boolean z) {
        setBit(3, 4, !z);
    }

    public boolean isLegacyBandFeatureEnabled() {
        return !testBit(3, 5);
    }

    public void setLegacyBandFeatureEnabled(boolean z) {
        setBit(3, 5, !z);
    }

    public boolean isBsmPlusEnabled() {
        return !testBit(3, 6);
    }

    public void setBsmPlusEnabled(boolean z) {
        setBit(3, 6, !z);
    }

    public boolean isRLaserEnabled() {
        return !testBit(3, 7);
    }

    public void setRLaserEnabled(boolean z) {
        setBit(3, 7, !z);
    }

    public boolean isRLaserAlert() {
        // Active-high, unlike the feature bits of byte 3.
        return testBit(2, 5);
    }

    public void setRLaserAlert(boolean z) {
        setBit(2, 5, z);
    }
}
