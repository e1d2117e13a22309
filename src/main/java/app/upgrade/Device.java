package app.upgrade;

import device.DeviceModel;

import app.alertdata.CStringField;

import i1.r_2;

import java.lang.reflect.Type;
import java.util.Objects;

public class Device {

    public static final DeviceJsonAdapter JSON_ADAPTER = new DeviceJsonAdapter();

    public final String serialNumber;
    public final String[] versions;
    public final boolean usingV1Connection;
    public final DeviceModel deviceType;

    public Device(String serialNumber, String[] versions, DeviceModel deviceModel, boolean usingV1Connection) {
        this.serialNumber = serialNumber;
        this.versions = versions;
        this.usingV1Connection = usingV1Connection;
        this.deviceType = deviceModel;
    }

    public final String findV1Version(String[] versions) {
        String bestMatch;

        bestMatch = null;

        if (versions != null) {
            for (String version : versions) {
                if (UpgradeUtils.getParamType(version) == VersionTag.V1) {
                    bestMatch = version;
                    break;
                }
            }
        }
        return bestMatch;
    }

    public boolean hasNonStandardVersions() {
        return isVersion4_1OrLater() && versions.length != 4;
    }

    public boolean	isValentineOne() {
        return (deviceType == DeviceModel.VALENTINE_ONE)
                || (deviceType == DeviceModel.VALENTINE_ONE_NO_CHECKSUM);
    }

    public boolean isVersionBelow4_1() {
        boolean hasValidV1Version;
        String deviceVersion;

        hasValidV1Version = false;
        if (isValentineOne()) {
            deviceVersion = findV1Version(versions);
            if ((deviceVersion != null)
                    && (!deviceVersion.isEmpty())
                    && ((CStringField.parseValue( deviceVersion ) < 4.1))) {
                hasValidV1Version = true;
            }
        }
        return hasValidV1Version;
    }


    public boolean isVersion4_1OrLater() {
        boolean hasValidV1Version;
        String deviceVersion;

        hasValidV1Version = false;
        if (isValentineOne()) {
            deviceVersion = findV1Version(versions);
            if ((deviceVersion != null)
                    && (!deviceVersion.isEmpty())
                    && ((4.1 <= CStringField.parseValue(deviceVersion)))) {
                hasValidV1Version = true;
            }
        }
        return hasValidV1Version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Device device = (Device) o;
        return Objects.equals(serialNumber, device.serialNumber);
    }

    public static class DeviceJsonAdapter implements r_2, i1.i_2 {

        @Override
        public i1.j_2 a(Object device, Type typeOfT, i1.q_2 context) {
            return writeDevice((Device) device, typeOfT, context);
        }

        @Override
        public Device b(i1.j_2 json, Type typeOfT, i1.h_2 context) {

            if( json.l() ) {
                i1.m_2 jsonObject = json.g();

                if( jsonObject.v("serialNumber") &&
                    jsonObject.v("versions") &&
                    jsonObject.v("deviceID")) {

                    String serialNumber = jsonObject.s("serialNumber").i();
                    i1.g_2 versionsJsonArray = jsonObject.s("versions").f();
                    String[] versions = new String[versionsJsonArray.size()];
                    for( int i = 0; i < versionsJsonArray.size(); i++ ) {
                        versions[i] = versionsJsonArray.o(i).i();
                    }

                    boolean usingV1Connection = false;
                    if( jsonObject.v("usingV1connection") ) {
                        usingV1Connection = jsonObject.s("usingV1connection").c();
                    }
                    int deviceTypeInteger = jsonObject.s("deviceID").e();
                    DeviceModel deviceableType = DeviceModel.values()[deviceTypeInteger];

                    return new Device( serialNumber, versions, deviceableType, usingV1Connection );
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }

        public i1.j_2 writeDevice(Device device, Type typeOfT, i1.q_2 context) {
            i1.m_2 jsonObject = new i1.m_2();
            jsonObject.q("serialNumber", device.serialNumber);
            jsonObject.n("versions", context.c(device.versions));
            jsonObject.o("usingV1connection", device.usingV1Connection);
            jsonObject.p("deviceID", device.deviceType.ordinal() );
            return jsonObject;
        }
    }

}
