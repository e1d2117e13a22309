/*
 * Represents one connected unit by serial number, reported version strings, model and connection
 * flag, and classifies it by its V1-tagged firmware version. findV1Version picks the version that
 * UpgradeUtils.getParamType tags as V1, and the version checks and hasNonStandardVersions build on
 * it. Equality uses the serial number alone. The nested adapter converts a Device to a Gson JSON
 * object and back, storing the model as its enum ordinal.
 */
package app.upgrade;

import device.DeviceModel;

import app.alertdata.CStringField;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Objects;

public class Device {

    /**
     * The adapter holds no fields, so this single instance serves every call.
     */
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

    /**
     * Returns the first entry tagged V1 in array order, or null when the array is null, empty or
     * has no V1 entry; later V1 entries are ignored.
     */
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
        // The && short-circuits, so versions.length is read only after a V1 version of at least
        // 4.1 was found, which means versions is non-null there. Example: a 4.1 device reporting
        // three versions returns true.
        return isVersion4_1OrLater() && versions.length != 4;
    }

    /**
     * Both the checksum and the no-checksum V1 models count.
     */
    public boolean	isValentineOne() {
        return (deviceType == DeviceModel.VALENTINE_ONE)
                || (deviceType == DeviceModel.VALENTINE_ONE_NO_CHECKSUM);
    }

    /**
     * Returns false for other models, for a missing or empty V1 version, or when the parsed value
     * is 4.1 or more. A device can therefore be false here and in isVersion4_1OrLater at once, so
     * neither method is the negation of the other.
     */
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


    /**
     * Same steps as isVersionBelow4_1 with the comparison flipped; exactly 4.1 counts as later.
     */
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
        // Only serialNumber takes part, so two Devices with the same serial but different versions
        // or models compare equal; two null serials are also equal.
        return Objects.equals(serialNumber, device.serialNumber);
    }

    public static class DeviceJsonAdapter implements JsonSerializer, JsonDeserializer {

        @Override
        public JsonElement serialize(Object device, Type typeOfT, JsonSerializationContext context) {
            return writeDevice((Device) device, typeOfT, context);
        }

        @Override
        public Device deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {

            // Returns null, rather than throwing, when the element is not an object or lacks any
            // of serialNumber, versions or deviceID.
            if( json.isJsonObject() ) {
                JsonObject jsonObject = json.getAsJsonObject();

                if( jsonObject.has("serialNumber") &&
                    jsonObject.has("versions") &&
                    jsonObject.has("deviceID")) {

                    String serialNumber = jsonObject.get("serialNumber").getAsString();
                    JsonArray versionsJsonArray = jsonObject.get("versions").getAsJsonArray();
                    String[] versions = new String[versionsJsonArray.size()];
                    for( int i = 0; i < versionsJsonArray.size(); i++ ) {
                        versions[i] = versionsJsonArray.get(i).getAsString();
                    }

                    boolean usingV1Connection = false;
                    // The key is spelled usingV1connection, matching writeDevice; when it is
                    // absent the flag defaults to false.
                    if( jsonObject.has("usingV1connection") ) {
                        usingV1Connection = jsonObject.get("usingV1connection").getAsBoolean();
                    }
                    int deviceTypeInteger = jsonObject.get("deviceID").getAsInt();
                    // deviceID is the ordinal written by writeDevice, so reordering the
                    // DeviceModel constants changes what stored data decodes to; an ordinal
                    // outside the range throws ArrayIndexOutOfBoundsException.
                    DeviceModel deviceableType = DeviceModel.values()[deviceTypeInteger];

                    return new Device( serialNumber, versions, deviceableType, usingV1Connection );
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }

        public JsonElement writeDevice(Device device, Type typeOfT, JsonSerializationContext context) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("serialNumber", device.serialNumber);
            // The context turns the array into a JSON array, which deserialize reads back element
            // by element.
            jsonObject.add("versions", context.serialize(device.versions));
            jsonObject.addProperty("usingV1connection", device.usingV1Connection);
            jsonObject.addProperty("deviceID", device.deviceType.ordinal() );
            return jsonObject;
        }
    }

}
