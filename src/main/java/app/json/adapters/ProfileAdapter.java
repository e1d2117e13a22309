/*
 * Reads and writes Profile as JSON. deserialize needs ProfileName and Version, parses Version as
 * an integer, and picks one of two readers. readModernProfile takes raw UserBytes.
 * readLegacyProfile rebuilds the byte block from named Settings flags via readSettingsBytes. Both
 * readers handle Customboxes, CustomSweeps, SavvySettings, LogicMode, DarkMode and
 * AlertPersistance the same way, passing nested values through the context. serialize always
 * writes the modern layout.
 */
package app.json.adapters;

import app.profile.Profile;
import app.profile.ProfileData;

import app.alerts3.FrequencyBandAlerts;
import app.band.IntRange;
import app.radar.model.LegacyDeviceFlags;

import app.logic.LogicMode;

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

public final class ProfileAdapter implements JsonSerializer<Profile>, JsonDeserializer<Profile> {
    @Override
    public Profile deserialize(JsonElement element, Type type, JsonDeserializationContext context) {
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            // If either key is missing, the method returns null. A Version that is not a plain
            // integer string throws NumberFormatException from parseInt.
            if (object.has("ProfileName") && object.has("Version")) {
                String version = object.get("Version").getAsString();
                int number = Integer.parseInt(version);
                // Version 2+ profiles without a "Settings" block store raw user bytes
                if (number >= 2 && !object.has("Settings")) {
                    return readModernProfile(object, context, version);
                } else {
                    // This branch is taken for any version below 2, and for version 2 or higher
                    // whenever Settings is present. For example, Version "3" with a Settings block
                    // is read as legacy. The version string is kept exactly as it appeared.
                    return readLegacyProfile(object, context, version);
                }
            }
        }
        return null;
    }

    /**
     * Builds a profile from the older layout. The V1 version is never read from JSON and is always
     * set to the fixed 3.8945. User bytes come only from the Settings flags, and a UserBytes key,
     * if present, is ignored.
     */
    public final Profile readLegacyProfile(JsonObject object, JsonDeserializationContext context, String version) {
        Profile result = new Profile();
        String name = object.get("ProfileName").getAsString();
        result.setName(name);
        result.setVersion(version);
        result.setV1Version(3.8945);
        if (object.has("Customboxes")) {
            FrequencyBandAlerts alerts = context.deserialize(object.getAsJsonObject("Customboxes"), FrequencyBandAlerts.class);
            result.setCustomBoxes(alerts);
        }
        if (object.has("Settings")) {
            // readSettingsBytes returns the packed flag block, which replaces the profile's user
            // bytes only when non-null.
            byte[] data = readSettingsBytes(object);
            if (data != null) {
                result.setUserBytes(data);
            }
        }
        if (object.has("CustomSweeps")) {
            // CustomSweeps must be an array. Each element becomes an IntRange through the context,
            // and JSON order is preserved in the list.
            JsonArray array = object.get("CustomSweeps").getAsJsonArray();
            List<IntRange> sweeps = new ArrayList<>();
            for (JsonElement element : array) {
                IntRange range = context.deserialize(element, IntRange.class);
                sweeps.add(range);
            }
            result.setCustomSweeps(sweeps);
        }
        if (object.has("SavvySettings")) {
            ProfileData data = (ProfileData) context.deserialize(object.get("SavvySettings"), ProfileData.class);
            result.setSavvySettings(data);
        }
        if (object.has("LogicMode")) {
            // LogicMode is stored one-based. Subtracting 1 and clamping to 0..2 maps 0 or negative
            // values to index 0, 1 to 0, 3 to 2, and 7 to 2. This keeps values()[index] in bounds
            // as long as LogicMode has at least three constants.
            int index = object.get("LogicMode").getAsInt();
            index -= 1;
            if (index < 0) {
                index = 0;
            }
            if (index > 2) {
                index = 2;
            }
            LogicMode mode = LogicMode.values()[index];
            result.setLogicMode(mode);
        }
        if (object.has("DarkMode")) {
            boolean darkMode = object.get("DarkMode").getAsBoolean();
            result.setDarkMode(darkMode);
        }
        if (object.has("AlertPersistance")) {
            boolean persistent = object.get("AlertPersistance").getAsBoolean();
            result.setAlertPersistence(persistent);
        }
        return result;
    }

    /**
     * Reads the newer layout. V1_Version is taken from JSON, falling back to 4.1 when absent. User
     * bytes are decoded straight from the UserBytes array through the context's byte[] conversion.
     * Settings is never consulted here, because deserialize sends any object with Settings to the
     * legacy reader.
     */
    public final Profile readModernProfile(JsonObject object, JsonDeserializationContext context, String version) {
        Profile result = new Profile();
        String name = object.get("ProfileName").getAsString();
        result.setName(name);
        result.setVersion(version);

        if (object.has("V1_Version")) {
            double v1Version = object.get("V1_Version").getAsDouble();
            result.setV1Version(v1Version);
        } else {
            result.setV1Version(4.1);
        }

        if (object.has("Customboxes")) {
            FrequencyBandAlerts alerts = context.deserialize(object.getAsJsonObject("Customboxes"), FrequencyBandAlerts.class);
            result.setCustomBoxes(alerts);
        }
        if (object.has("UserBytes")) {
            // UserBytes must be a JSON array, since getAsJsonArray throws otherwise. Whatever the
            // context returns is stored as is.
            byte[] data = (byte[]) context.deserialize(object.getAsJsonArray("UserBytes"), byte[].class);
            result.setUserBytes(data);
        }
        if (object.has("CustomSweeps")) {
            JsonArray array = object.get("CustomSweeps").getAsJsonArray();
            List<IntRange> sweeps = new ArrayList<>();
            for (JsonElement element : array) {
                IntRange range = context.deserialize(element, IntRange.class);
                sweeps.add(range);
            }
            result.setCustomSweeps(sweeps);
        }
        if (object.has("SavvySettings")) {
            ProfileData data = (ProfileData) context.deserialize(object.get("SavvySettings"), ProfileData.class);
            result.setSavvySettings(data);
        }
        if (object.has("LogicMode")) {
            // Uses the same one-based-to-index clamp as the legacy reader: stored 2 becomes index
            // 1, and anything above 3 becomes index 2.
            int index = object.get("LogicMode").getAsInt();
            index -= 1;
            if (index < 0) {
                index = 0;
            }
            if (index > 2) {
                index = 2;
            }
            LogicMode mode = LogicMode.values()[index];
            result.setLogicMode(mode);
        }
        if (object.has("DarkMode")) {
            boolean darkMode = object.get("DarkMode").getAsBoolean();
            result.setDarkMode(darkMode);
        }
        if (object.has("AlertPersistance")) {
            boolean persistent = object.get("AlertPersistance").getAsBoolean();
            result.setAlertPersistence(persistent);
        }
        return result;
    }

    /**
     * Starts from a six-byte flag block cleared by resetAll. It then applies one setter per
     * Settings key that is present, so absent keys keep the reset state. Every value except
     * TimePeriod is read as a boolean, and a non-boolean value throws. The block returned by
     * getBytes becomes the profile's user bytes.
     */
    public final byte[] readSettingsBytes(JsonObject object) {
        JsonObject settings = object.get("Settings").getAsJsonObject();
        LegacyDeviceFlags flags = new LegacyDeviceFlags(new byte[6]);
        flags.resetAll();

        if (settings.has("POP")) {
            flags.setBit20(settings.get("POP").getAsBoolean());
        }
        if (settings.has("KMuting")) {
            flags.setBit06(settings.get("KMuting").getAsBoolean());
        }
        if (settings.has("KuBand")) {
            flags.setBit5(settings.get("KuBand").getAsBoolean());
        }
        if (settings.has("KaGuard")) {
            flags.setBit05(settings.get("KaGuard").getAsBoolean());
        }
        if (settings.has("FirstEncounter3LightsFirstEncounter")) {
            flags.setBit14(settings.get("FirstEncounter3LightsFirstEncounter").getAsBoolean());
        }
        if (settings.has("MutedVolume")) {
            boolean mutedVolume = settings.get("MutedVolume").getAsBoolean();
            // When true, MutedVolume selects KnobDirection.Zero through setDirection; when false,
            // it selects Lever. BogeyLockVolume below goes through a different setter,
            // setKnobDirection, with Knob or Lever.
            flags.setDirection(mutedVolume ? LegacyDeviceFlags.KnobDirection.Zero : LegacyDeviceFlags.KnobDirection.Lever);
        }
        if (settings.has("BogeyLockVolume")) {
            boolean bogeyLockVolume = settings.get("BogeyLockVolume").getAsBoolean();
            flags.setKnobDirection(bogeyLockVolume ? LegacyDeviceFlags.KnobDirection.Knob : LegacyDeviceFlags.KnobDirection.Lever);
        }
        if (settings.has("EuroXBand")) {
            boolean euro = settings.get("EuroXBand").getAsBoolean();
            flags.setBit22(euro);
        }
        if (settings.has("TimePeriod")) {
            // TimePeriod is passed to setBandCode as a raw string, and LegacyDeviceFlags decides
            // how to interpret it.
            String bandCode = settings.get("TimePeriod").getAsString();
            flags.setBandCode(bandCode);
        }

        if (settings.has("XBand")) {
            boolean dataX = settings.get("XBand").getAsBoolean();
            flags.setBit0(dataX);
        }
        if (settings.has("KBand")) {
            boolean dataK = settings.get("KBand").getAsBoolean();
            flags.setBit1(dataK);
        }
        if (settings.has("KaBand")) {
            boolean dataKa = settings.get("KaBand").getAsBoolean();
            flags.setBit2(dataKa);
        }
        if (settings.has("Laser")) {
            boolean dataLaser = settings.get("Laser").getAsBoolean();
            flags.setBit3(dataLaser);
        }
        if (settings.has("UnMuteAbove5Lights")) {
            boolean muteAbove5 = settings.get("UnMuteAbove5Lights").getAsBoolean();
            flags.setBit15(muteAbove5);
        }
        if (settings.has("TrafficMonitorFilter")) {
            boolean dataTrafficMonitor = settings.get("TrafficMonitorFilter").getAsBoolean();
            flags.setBit6(dataTrafficMonitor);
        }
        if (settings.has("RearMute")) {
            boolean dataRearMute = settings.get("RearMute").getAsBoolean();
            flags.setBit16(dataRearMute);
        }
        if (settings.has("EuroMode")) {
            // The EuroMode key drives setBit4, while the separate EuroXBand key above drives
            // setBit22.
            boolean dataEuroXBand = settings.get("EuroMode").getAsBoolean();
            flags.setBit4(dataEuroXBand);
        }

        return flags.getBytes();
    }

    @Override
    public JsonElement serialize(Profile src, Type type, JsonSerializationContext context) {
        // Always writes the modern layout, with UserBytes in place of a Settings block, so a
        // profile first read from legacy input is saved in the modern form. readModernProfile
        // reads it back whenever getFormatVersion is 2 or more.
        JsonObject object = new JsonObject();
        object.addProperty("ProfileName", src.getName());
        object.addProperty("Version", src.getFormatVersion());
        object.addProperty("V1_Version", src.getV1Version());
        // Nested values are serialized through the context by their runtime types, so the adapters
        // registered for those types decide the nested JSON.
        object.add("Customboxes", context.serialize(src.getCustomBoxes()));
        object.add("UserBytes", context.serialize(src.getUserBytes()));
        object.add("CustomSweeps", context.serialize(src.getCustomSweeps()));
        object.add("SavvySettings", context.serialize(src.getSavvySettings()));
        object.addProperty("DarkMode", src.isDarkMode());
        object.addProperty("AlertPersistance", src.isAlertPersistence());
        // Writing ordinal + 1 mirrors the readers' subtract-one step: ordinal 0 is stored as 1 and
        // read back as index 0. getLogicMode must return non-null.
        object.addProperty("LogicMode", src.getLogicMode().ordinal() + 1);
        return object;
    }
}
