/*
 * Maps AlertProfile to and from a JSON object whose key names differ from the field names.
 * OutOfBoxMuteEnabled maps to locked, BelowSavvyUnmute to active, BoxEnabled to enabled,
 * IsDefaultBox to primary, and InBoxUnmuteEnabled to muted. Range is converted through the
 * context's IntRange conversion.
 */
package app.json.adapters;

import app.alerts3.AlertProfile;
import app.band.IntRange;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class MuteBoxAdapter implements JsonSerializer<AlertProfile>, JsonDeserializer<AlertProfile> {
    @Override
    public AlertProfile deserialize(JsonElement element, Type type, JsonDeserializationContext context) {
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            // Each key is optional, and a missing key leaves that field at whatever AlertProfile's
            // constructor sets. Input that is not an object returns null instead of a profile.
            AlertProfile profile = new AlertProfile();
            if (object.has("OutOfBoxMuteEnabled")) {
                profile.locked = object.get("OutOfBoxMuteEnabled").getAsBoolean();
            }
            if (object.has("BelowSavvyUnmute")) {
                profile.active = object.get("BelowSavvyUnmute").getAsBoolean();
            }
            if (object.has("BoxEnabled")) {
                profile.enabled = object.get("BoxEnabled").getAsBoolean();
            }
            if (object.has("IsDefaultBox")) {
                profile.primary = object.get("IsDefaultBox").getAsBoolean();
            }
            if (object.has("Range")) {
                // Range must hold a JSON object; getAsJsonObject throws on any other value.
                profile.frequencyRange = context.deserialize(object.get("Range").getAsJsonObject(), IntRange.class);
            }
            if (object.has("InBoxUnmuteEnabled")) {
                profile.muted = object.get("InBoxUnmuteEnabled").getAsBoolean();
            }
            return profile;
        }
        return null;
    }

    @Override
    public JsonElement serialize(AlertProfile src, Type type, JsonSerializationContext context) {
        JsonObject object = new JsonObject();
        // Every field is written unconditionally, so the output carries all six keys that
        // deserialize looks for. src must be non-null.
        object.addProperty("OutOfBoxMuteEnabled", src.locked);
        object.addProperty("BelowSavvyUnmute", src.active);
        object.addProperty("BoxEnabled", src.enabled);
        object.addProperty("IsDefaultBox", src.primary);
        // Passing IntRange.class explicitly selects the conversion registered for IntRange,
        // regardless of the value's runtime class.
        object.add("Range", context.serialize(src.frequencyRange, IntRange.class));
        object.addProperty("InBoxUnmuteEnabled", src.muted);
        return object;
    }
}
