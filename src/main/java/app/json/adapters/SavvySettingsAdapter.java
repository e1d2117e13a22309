package app.json.adapters;

import profile.ProfileData;

import app.io.RadarUtils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Stored speeds are in km; when mph is set, the value is converted on read and converted back on
 * write.
 */
public class SavvySettingsAdapter implements JsonSerializer<ProfileData>, JsonDeserializer<ProfileData> {
    @Override
    public ProfileData deserialize(JsonElement element, Type type, JsonDeserializationContext context) {
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            ProfileData data = new ProfileData();
            if (object.has("OverrideEnabled")) {
                data.overrideEnabled = object.get("OverrideEnabled").getAsBoolean();
            }
            if (object.has("mph")) {
                data.mph = object.get("mph").getAsBoolean();
            }
            if (object.has("OverrideSpeed")) {
                data.overrideSpeed = object.get("OverrideSpeed").getAsInt();
            }
            if (object.has("UnmuteEnable")) {
                data.unmuteEnable = object.get("UnmuteEnable").getAsBoolean();
            }
            // This runs after all keys are read, so the conversion uses the final mph flag
            // whatever the key order.
            if (data.mph) {
                data.overrideSpeed = RadarUtils.kmToMiles(data.overrideSpeed);
                return data;
            }
            return data;
        }
        // A non-object element yields null.
        return null;
    }

    @Override
    public JsonElement serialize(ProfileData src, Type type, JsonSerializationContext context) {
        // Work on a clone so converting the speed back to km does not change the caller's object.
        ProfileData data = src.clone();
        if (data.mph) {
            // The speed is cast to byte before conversion, so values above 127 wrap negative
            // first.
            int speed = RadarUtils.milesToKm((byte) data.overrideSpeed);
            data.overrideSpeed = speed;
        }
        JsonObject object = new JsonObject();
        object.addProperty("OverrideEnabled", data.overrideEnabled);
        object.addProperty("mph", data.mph);
        object.addProperty("OverrideSpeed", data.overrideSpeed);
        object.addProperty("UnmuteEnable", data.unmuteEnable);
        return object;
    }
}
