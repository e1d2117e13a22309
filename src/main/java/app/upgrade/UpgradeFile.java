/*
 * Parses a binary upgrade file into header text, version, device model and a list of UpgradeDatum
 * records, and checks a checksum over the record bytes. The constructor copies the input and calls
 * parseHeader. parseHeader reads the fixed prefix, then passes control to parseLegacyRecords or
 * parseDataRecords depending on the file version. Both fill upgradeData, and both throw
 * UpgradeException on a bad size or checksum.
 */
package app.upgrade;

import device.DeviceModel;

import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

public class UpgradeFile {

    public short checksum;
    public UpgradeDatum[] upgradeData;
    public final byte[] rawBytes;
    public String version;
    public DeviceModel deviceTypeEnum;
    public String header;
    public byte deviceType;

    public UpgradeFile(byte[] rawBytes) {
        // Because rawBytes is a private copy, later changes to the caller's array cannot alter it.
        this.rawBytes = new byte[rawBytes.length];
        System.arraycopy(rawBytes, 0, this.rawBytes, 0, this.rawBytes.length);
        parseHeader(this.rawBytes);
    }
    public UpgradeDatum[] getUpgradeData() { return upgradeData; }

    public final void parseHeader(byte[] rawBytes) {
        int index = 0;
        // The first byte gives the length of the Base64 header that follows. It is a signed byte,
        // so a length above 127 is negative and the array allocation throws.
        byte [] headerB = new byte[rawBytes[index++]];
        System.arraycopy(rawBytes, index, headerB, 0, headerB.length);
        index += headerB.length;

        header = new String(Base64.decode(headerB, Base64.NO_WRAP));

        // Next come seven bytes read as the version string, then the raw device type byte, then a
        // byte mapped through DeviceModel.fromCode.
        this.version = new String(rawBytes, index, 7);
        index += this.version.length();

        deviceType = rawBytes[index++];
        deviceTypeEnum = DeviceModel.fromCode(rawBytes[index++]);

        // Version 1.0 files use the legacy layout with a one-byte checksum
        byte versionValue = Float.parseFloat(this.version.substring(1)) == 1.0f ? (byte) 0x31 : (byte) 0x32;

        switch (versionValue) {
            case 0x31:
                parseLegacyRecords(rawBytes, index);
                break;
            case 0x32:
            default:
                // The parsed version is passed on so each record knows whether it carries a
                // run-time field.
                parseDataRecords(rawBytes, index, Float.parseFloat(this.version.substring(1)));
                break;
        }

    }
    public final void parseDataRecords(byte[] rawBytes, int index, float version) {
        // After the prefix comes a big-endian 16-bit checksum. Each record then holds a 7-byte
        // name, a 2-byte big-endian run time when the version is at least 1.0002, a 4-byte
        // big-endian size, and that many data bytes.
        checksum = (short) ((short)((rawBytes[index++] << 8) & 0xFF00) | (short)(rawBytes[index++] & 0xFF));
        List<UpgradeDatum> upgradeDataList = new ArrayList<>();
        // Sums every record byte as an unsigned value in a short that wraps at 16 bits; the header
        // and checksum bytes are left out. Example: the bytes 0xFF and 0x02 add 257.
        short calculatedChecksum = 0;

        // Records are read while at least two bytes remain.
        while(index < rawBytes.length-1) {
            byte[] nameBytes = new byte[7];

            // Name/version field. Stored as 7 characters.
            for (byte i = 0; i < nameBytes.length; ++i) {
                nameBytes[i] = rawBytes[index++];
                calculatedChecksum += (nameBytes[i] & 0xFF);
            }
            String name = new String(nameBytes);
            short runTime = 0;
            if (version >= 1.0002) {
                runTime = (short) ((short)((rawBytes[index++] << 8) & 0xFF00) | (short)(rawBytes[index++] & 0xFF));
                calculatedChecksum += ((rawBytes[index - 2] & 0xFF) + (rawBytes[index - 1] & 0xFF));
            }

            // file size stored as four big-endian bytes
            int fileSize = 0;
            int i = 3;
            while(i >= 0) {
                int byteToAdd = rawBytes[index++] & 0xFF;
                fileSize |= byteToAdd << (i * 8);
                calculatedChecksum += byteToAdd;
                --i;
            }

            // A top size byte of 0x80 or more makes fileSize negative after the shifts. That case,
            // and a size longer than the bytes left, both throw before any allocation.
            if (fileSize < 0 || fileSize > rawBytes.length - index) {
                throw new UpgradeException("Bad File Size: upgrade data size exceeds the length of the file!");
            }
            byte[] data = new byte[fileSize];
            for(i = 0; i < data.length; ++i, ++index) {
                calculatedChecksum += (rawBytes[index] & 0xFF);
                data[i] = rawBytes[index];
            }
            upgradeDataList.add(new UpgradeDatum(name, data, runTime));
        }
        // The comparison runs only after all records are read, so a mismatch discards every parsed
        // record.
        if(checksum != calculatedChecksum ) throw new UpgradeException("Bad Checksum: file checksum doesn't match the contained upgrade data!");
        upgradeData = new UpgradeDatum[upgradeDataList.size()];
        upgradeDataList.toArray(upgradeData);
    }
    public final void parseLegacyRecords(byte[] rawBytes, int index) {
        // The legacy layout has a single checksum byte, and its records have no run-time field, so
        // each datum gets program time 0.
        checksum = (short)(rawBytes[index++] & 0xFF);
        List<UpgradeDatum> upgradeDataList = new ArrayList<>();
        // The byte sum wraps at 256, and the mask below turns the signed result into the range 0
        // to 255 to match checksum. Example: a sum of 240 is held as -16 and masks back to 240.
        byte calculatedChecksum = 0;

        while(index < rawBytes.length-1) {
            byte[] nameBytes = new byte[7];

            // Name/version field. Stored as 7 characters.
            for (byte i = 0; i < nameBytes.length; ++i) {
                nameBytes[i] = rawBytes[index++];
                calculatedChecksum += (nameBytes[i] & 0xFF);
            }
            String name = new String(nameBytes);

            // file size stored as four big-endian bytes
            int fileSize = 0;
            int i = 3;
            while(i >= 0) {
                int byteToAdd = rawBytes[index++] & 0xFF;
                fileSize |= byteToAdd << (i * 8);
                calculatedChecksum += byteToAdd;
                --i;
            }

            if (fileSize < 0 || fileSize > rawBytes.length - index) {
                throw new UpgradeException("Bad File Size: upgrade data size exceeds the length of the file");
            }
            byte[] data = new byte[fileSize];
            for(i = 0; i < data.length; ++i, ++index) {
                calculatedChecksum += (rawBytes[index] & 0xFF);
                data[i] = rawBytes[index];
            }
            upgradeDataList.add(new UpgradeDatum(name, data, (short)0));
        }
        if(checksum != (calculatedChecksum & 0xFF)) throw new UpgradeException("Bad Checksum: file checksum doesn't match the contained upgrade data");
        upgradeData = new UpgradeDatum[upgradeDataList.size()];
        upgradeDataList.toArray(upgradeData);
    }
}
