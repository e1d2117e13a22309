/*
 * Converts ProfileData to and from a JSON object with four keys. The mph flag controls a unit
 * step. Reading converts OverrideSpeed with RadarUtils.kmToMiles when mph is true, and writing
 * applies RadarUtils.milesToKm to a copy. When mph is false, the speed passes through unchanged in
 * both directions.
 */
package app.json.adapters;

import app.profile.ProfileData;

import app.io.RadarUtils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class SavvySettingsAdapter implements JsonSerializer<ProfileData>, JsonDeserializer<ProfileData> {
    @Override
    public ProfileData deserialize(JsonElement element, Type type, JsonDeserializationContext context) {
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            ProfileData data = new ProfileData();
            if (object.has("OverrideEnabled")) {
                // Each key is optional, and a missing key leaves the ProfileData constructor's
                // value in place.
                data.thresholdOverride = object.get("OverrideEnabled").getAsBoolean();
            }
            if (object.has("mph")) {
                data.unitConversion = object.get("mph").getAsBoolean();
            }
            if (object.has("OverrideSpeed")) {
                data.speedThreshold = object.get("OverrideSpeed").getAsInt();
            }
            if (object.has("UnmuteEnable")) {
                data.unmuteEnabled = object.get("UnmuteEnable").getAsBoolean();
            }
            // The conversion runs after all keys are read. If mph is true but OverrideSpeed is
            // absent, the constructor's default threshold is converted.
            if (data.unitConversion) {
                data.speedThreshold = RadarUtils.kmToMiles(data.speedThreshold);
                return data;
            }
            return data;
        }
        return null;
    }

    @Override
    public JsonElement serialize(ProfileData src, Type type, JsonSerializationContext context) {
        // Working on a clone keeps the unit conversion from altering the caller's object.
        ProfileData data = src.clone();
        if (data.unitConversion) {
            // The cast to byte passes only the low 8 bits to milesToKm. For example, 300 arrives
            // as 44 and 200 arrives as -56.
            int speed = RadarUtils.milesToKm((byte) data.speedThreshold);
            data.speedThreshold = speed;
        }
        JsonObject object = new JsonObject();
        object.addProperty("OverrideEnabled", data.thresholdOverride);
        object.addProperty("mph", data.unitConversion);
        object.addProperty("OverrideSpeed", data.speedThreshold);
        object.addProperty("UnmuteEnable", data.unmuteEnabled);
        return object;
    }
}
