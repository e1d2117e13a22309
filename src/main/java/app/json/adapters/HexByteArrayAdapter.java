/*
 * Converts byte arrays to and from JSON arrays of two-character uppercase hex strings, one string
 * per byte, in array order.
 */
package app.json.adapters;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class HexByteArrayAdapter implements JsonSerializer<byte[]>, JsonDeserializer<byte[]> {
    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String toHex(byte data) {
        // Masking with 0xFF before the shift keeps a negative byte's sign bits out of the high
        // nibble. For (byte) 0xA5 (-91), (data & 0xFF) >>> 4 is 10, giving 'A', and data & 0xF is
        // 5, giving '5', so the result is "A5".
        char[] buffer = {HEX_DIGITS[(data & 0xFF) >>> 4], HEX_DIGITS[data & 0xF]};
        return new String(buffer).trim();
    }

    @Override
    public byte[] deserialize(JsonElement element, Type type, JsonDeserializationContext context) {
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            byte[] data = new byte[array.size()];
            for (int i = 0; i < array.size(); i++) {
                String hex = array.get(i).getAsString();
                // The cast keeps only the low 8 bits, so "FF" becomes -1. A string that is not
                // valid hex throws NumberFormatException, and a non-array element returns null.
                data[i] = (byte) Integer.parseInt(hex, 16);
            }
            return data;
        }
        return null;
    }

    @Override
    public JsonElement serialize(byte[] src, Type type, JsonSerializationContext context) {
        JsonArray array = new JsonArray();
        // src must be non-null because the loop dereferences it directly.
        for (byte b : src) {
            array.add(new JsonPrimitive(toHex(b)));
        }
        return array;
    }
}
