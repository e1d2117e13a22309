/*
 * Converts IntRange to and from a JSON object with HiFreq for the high bound and LoFreq for the
 * low bound. Bounds are copied as given, with no ordering check between them.
 */
package app.json.adapters;

import app.band.IntRange;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public final class SweepRangeAdapter implements JsonSerializer<IntRange>, JsonDeserializer<IntRange> {
    @Override
    public IntRange deserialize(JsonElement element, Type type, JsonDeserializationContext context) {
        // Deserialization always returns a range. For non-object input or missing keys, the fields
        // stay at IntRange's constructor values.
        IntRange range = new IntRange();
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            if (object.has("HiFreq")) {
                range.high = object.get("HiFreq").getAsInt();
            }
            if (object.has("LoFreq")) {
                range.low = object.get("LoFreq").getAsInt();
            }
        }
        return range;
    }

    @Override
    public JsonElement serialize(IntRange src, Type type, JsonSerializationContext context) {
        JsonObject object = new JsonObject();
        // src must be non-null. Both bounds are always written, so the output always carries both
        // keys.
        object.addProperty("HiFreq", src.high);
        object.addProperty("LoFreq", src.low);
        return object;
    }
}
