/*
 * Holds one firmware image from an upgrade file: its seven-character version name, the bytes, the
 * program time and a tag derived from the name.
 */
package app.upgrade;

public class UpgradeDatum {

    public final byte[] data;
    public final String version;
    public final short programTime;
    public final VersionTag versionType;

    public UpgradeDatum(String version, byte[] data, short programTime) {
        this.data = data;
        this.version = version;
        this.programTime = programTime;
        // The tag is computed once here through UpgradeUtils.getParamType, so it always agrees
        // with version.
        versionType = UpgradeUtils.getParamType(getVersion());
    }

    @Override
    public UpgradeDatum clone() {
        // Passes the same data array, so the clone and the original share the bytes; copyData
        // gives an independent copy.
        return new UpgradeDatum(version, data, programTime);
    }
    public long getByteCount() { return data.length; }

    public byte[] copyData() {
        byte[] dataCopy = new byte[data.length];
        System.arraycopy( data, 0, dataCopy, 0, dataCopy.length);
        return dataCopy;
    }

    public VersionTag getVersionType() { return versionType; }
    public short getProgramTime() { return programTime; }
    public String getVersion() { return version; }

    @Override
    public String toString() {
        return( "Upgrade Datum : {\n"
                + "\tDevice: " + getVersionType().toString() + "\n"
                + "\tVersion: " + getVersion() + "\n"
                + "\tByte Count: " + getByteCount() + "\n"
                + "\tProgram Time: " + getProgramTime() + "\n}");
    }
}
