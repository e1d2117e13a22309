/*
 * Reads only the header of a profile JSON, its integer Version and its ProfileName, into a
 * UserSettings, ignoring every other key. It returns null when the element is not an object or
 * either key is missing.
 */
package app.json.adapters;

import app.io.UserSettings;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

public class ProfileHeaderAdapter implements JsonDeserializer<UserSettings> {
    @Override
    public UserSettings deserialize(JsonElement element, Type type, JsonDeserializationContext context) {
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            UserSettings settings = new UserSettings();
            if (!object.has("Version")) {
                return null;
            }
            if (!object.has("ProfileName")) {
                return null;
            }
            // getAsInt accepts both the number 2 and the string "2". A non-integer value throws
            // NumberFormatException.
            settings.setLevel(object.get("Version").getAsInt());
            settings.setName(object.get("ProfileName").getAsString());
            return settings;
        }
        return null;
    }
}
