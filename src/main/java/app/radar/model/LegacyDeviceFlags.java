/*
 * Flag layout used below version 4.1. Named getters and setters read or write fixed bits of
 * flagBytes, and bits 1–3 of byte 1 hold a band code that is translated to and from text labels.
 * Several pairs store the bit inverted, so after resetFlags (every byte 0xFF) those getters report
 * false while the direct ones report true. The getter and setter of a pair use the same byte, bit
 * and inversion, so a change to one must be mirrored in the other.
 */
package app.radar.model;

import android.os.Parcel;

import app.band.BandRanges;
import app.band.BitUtils;

public class LegacyDeviceFlags extends DeviceFlags {
    public static final Creator<DeviceFlags> CREATOR = new Creator<DeviceFlags>() {
        @Override
        public DeviceFlags createFromParcel(Parcel parcel) {
            return new LegacyDeviceFlags(parcel);
        }

        @Override
        public DeviceFlags[] newArray(int i) {
            return new LegacyDeviceFlags[i];
        }
    };

    public LegacyDeviceFlags(byte[] bArr) {
        super(bArr);
    }

    public LegacyDeviceFlags(Parcel parcel) {
        super(parcel);
    }

    /**
     * Decodes the even value of bits 1–3 of byte 1; 0 and any unlisted value give "3".
     */
    public static String bandLabel(byte b) {
        switch (b) {
            case 2: return "4";
            case 4: return "5";
            case 6: return "7";
            case 8: return "15";
            case 10: return "20";
            case 12: return "30";
            case 14: return "10";
            default: return "3";
        }
    }

    /**
     * Inverse of bandLabel: "7" keeps the starting 6, "10" and any unknown text fall to 14, and a
     * null label throws NullPointerException from the String switch.
     */
    public static byte bandCode(String str) {
        int c = 6;
        switch (str) {
            case "3":
                c = 0;
                break;
            case "4":
                c = 2;
                break;
            case "5":
                c = 4;
                break;
            case "7":
                break;
            case "15":
                c = 8;
                break;
            case "20":
                c = 10;
                break;
            case "30":
                c = 12;
                break;
            default:
                c = 14;
                break;
        }
        return (byte) (c & 14);
    }

    /**
     * Starts from all ones, then clears bit 3 of byte 2 when BandRanges.isAbove3895 holds for the
     * version.
     */
    public static void writeLegacyFlags(byte[] bytes, double version) {
        LegacyDeviceFlags.resetFlags(bytes);
        if (BandRanges.isAbove3895(version)) {
            BitUtils.setBitInArray(bytes, 2, 3, false);
        }
    }

    /**
     * Reads the same bit as isSpeedOff, so on the same bytes the two results agree.
     */
    public static boolean isLegacyOk(byte[] data) {
        return !BitUtils.getBit(data[2], 1);
    }

    public DisplayMode getMode() {
        return isNormalMode() ? DisplayMode.Normal : DisplayMode.Responsive;
    }

    public String getBandLabel() {
        return bandLabel((byte) (this.flagBytes[1] & 14));
    }

    public boolean isNormalMode() {
        return testBit(0, 4);
    }

    @Override
    public boolean isSpeedOff() {
        return !testBit(2, 1);
    }

    @Override
    public boolean isPowerSaveOff() {
        return !testBit(1, 7);
    }

    @Override
    public boolean isBit7Set() {
        return isBit07Set();
    }

    @Override
    public boolean isBit3Clear() {
        return !testBit(2, 3);
    }

    /**
     * Inverted: true means bit 2 of byte 2 is clear, matching setBit22, which writes !z.
     */
    public boolean isBit22Set() {
        return !testBit(2, 2);
    }

    public boolean isBit14Set() {
        return testBit(1, 4);
    }

    public boolean isBit06Set() {
        return !testBit(0, 6);
    }

    public boolean isBit15Set() {
        return testBit(1, 5);
    }

    public boolean isBit16Clear() {
        return !testBit(1, 6);
    }

    public boolean isBit05Set() {
        return testBit(0, 5);
    }

    public boolean isBit07Set() {
        return testBit(0, 7);
    }

    public boolean isBit20Set() {
        return testBit(2, 0);
    }

    public boolean isBit10Set() {
        return testBit(1, 0);
    }

    public void setMode(DisplayMode mode) {
        setNormalMode(mode == DisplayMode.Normal);
    }

    public void setNormalMode(boolean z) {
        setBit(0, 4, z);
    }

    public void setBit22(boolean z) {
        setBit(2, 2, !z);
    }

    public void setBit14(boolean z) {
        setBit(1, 4, z);
    }

    public void setBandCode(String label) {
        byte code = LegacyDeviceFlags.bandCode(label);
        // 241 (0xF1) clears bits 1–3 before the code is ORed in. For example, 0xFF with "5"
        // becomes 0xF5, which getBandLabel reads back as "5".
        this.flagBytes[1] = (byte) ((this.flagBytes[1] & (byte) 241) | code);
    }

    public void setBit06(boolean z) {
        setBit(0, 6, !z);
    }

    public void setBit15(boolean z) {
        setBit(1, 5, z);
    }

    public void setBit16(boolean z) {
        setBit(1, 6, !z);
    }

    public void setBit05(boolean z) {
        setBit(0, 5, z);
    }

    /**
     * Writes bit 7 of byte 0, while setKnobDirection writes bit 0 of byte 1; Zero clears the bit
     * in each.
     */
    public void setDirection(KnobDirection knobDirection) {
        setBit07(knobDirection == KnobDirection.Lever);
    }

    public void setBit07(boolean z) {
        setBit(0, 7, z);
    }

    public void setBit20(boolean z) {
        setBit(2, 0, z);
    }

    /**
     * Only Knob sets bit 0 of byte 1; Lever and Zero clear it.
     */
    public void setKnobDirection(KnobDirection knobDirection) {
        setBit10(knobDirection == KnobDirection.Knob);
    }

    public void setBit10(boolean z) {
        setBit(1, 0, z);
    }

    public enum DisplayMode {
        Normal,
        Responsive;

        DisplayMode() {
        }
    }

    public enum KnobDirection {
        Lever,
        Knob,
        Zero;

        KnobDirection() {
        }
    }

    // DeviceFlags abstract method overrides

    @Override
    public void setLever(boolean on) {
        // false selects Zero, so bit 7 of byte 0 ends up clear, as read back by isBit7Set.
        this.setDirection(on ? KnobDirection.Lever : KnobDirection.Zero);
    }

    @Override
    public void setBit6(boolean enable) {
        // Inverted, pairing with isBit3Clear on bit 3 of byte 2.
        setBit(2, 3, !enable);
    }

    @Override
    public void setBit4(boolean enable) {
        // Inverted, pairing with isSpeedOff on bit 1 of byte 2.
        setBit(2, 1, !enable);
    }

    @Override
    public void setBit5(boolean enable) {
        // Inverted, pairing with isPowerSaveOff on bit 7 of byte 1.
        setBit(1, 7, !enable);
    }
}
