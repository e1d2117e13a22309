/*
 * Converts FrequencyBandAlerts to and from a JSON object that has one key per band, named by the
 * band's toString(), holding an array of alert profiles. Each profile is handed to the Gson
 * context, so whatever conversion is registered for AlertProfile decides its JSON shape.
 * Deserialization builds the container band by band, and serialization walks the container's own
 * band list.
 */
package app.json.adapters;

import app.alerts3.AlertProfile;
import app.alerts3.FrequencyBandAlerts;
import app.radar.model.Band;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public final class CustomBoxesAdapter implements JsonSerializer<FrequencyBandAlerts>, JsonDeserializer<FrequencyBandAlerts> {
    @Override
    public FrequencyBandAlerts deserialize(JsonElement element, Type type, JsonDeserializationContext context) {
        // A non-object element is not rejected. It yields this empty container rather than null.
        FrequencyBandAlerts alerts = new FrequencyBandAlerts();
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            // Iterating Band.values() means keys that match no band name are silently ignored. A
            // matching key whose value is not an array throws from getAsJsonArray.
            for (Band band : Band.values()) {
                if (object.has(band.toString())) {
                    JsonArray array = object.getAsJsonArray(band.toString());
                    List<AlertProfile> profiles = new ArrayList<>();
                    for (JsonElement el : array) {
                        // Elements are added in array order, and whatever the context returns is
                        // stored, including null for a non-object element.
                        profiles.add(context.deserialize(el, AlertProfile.class));
                    }
                    alerts.setAlerts(band, profiles);
                }
            }
        }
        return alerts;
    }

    @Override
    public JsonElement serialize(FrequencyBandAlerts src, Type type, JsonSerializationContext context) {
        JsonObject object = new JsonObject();
        // A null source serializes as an empty object.
        if (src != null) {
            for (Band band : src.getBands()) {
                List<AlertProfile> alerts = src.getAlerts(band);
                // Bands whose list is null are omitted entirely. An empty list is still written as
                // an empty array.
                if (alerts != null) {
                    JsonArray array = new JsonArray();
                    for (AlertProfile alert : alerts) {
                        JsonElement el = context.serialize(alert);
                        array.add(el);
                    }
                    object.add(band.toString(), array);
                }
            }
        }
        return object;
    }
}
