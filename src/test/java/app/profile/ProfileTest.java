/*
 * Checks Profile's persistence and comparison: its JSON form and the header UserSettings reads
 * from it, its Parcel round trip, the Ka sensitivity kept in its device flags, and when matches
 * treats two profiles as equal. sample() builds the shared starting profile, and read() parses
 * JSON back through Profile.fromJson.
 */
package app.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import app.band.IntRange;
import app.io.UserSettings;
import app.logic.LogicMode;
import app.radar.model.AutoMuteController;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    static Profile sample() {
        // Six 0xFF flag bytes and one interval; each test changes single fields of this base.
        Profile profile = new Profile(4.1, "City", new byte[]{-1, -1, -1, -1, -1, -1}, Arrays.asList(new IntRange(34000, 34200)));
        profile.setLogicMode(LogicMode.AllBogeysKKa);
        profile.setDarkMode(true);
        return profile;
    }

    static Profile read(String json) {
        return Profile.fromJson(new BufferedReader(new StringReader(json)));
    }

    @Test
    public void jsonStoresLogicModeAsOrdinalPlusOneAndReadsItBackClamped() {
        Profile profile = sample();
        JsonObject json = JsonParser.parseString(Profile.toJson(profile)).getAsJsonObject();
        // AllBogeysKKa is written as 1, its ordinal plus one.
        assertEquals(1, json.get("LogicMode").getAsInt());
        assertEquals("2", json.get("Version").getAsString());
        // The JSON reads back equal to the original, so every compared field survives the round
        // trip.
        assertEquals(profile, read(json.toString()));
        // UserSettings reads only the header of the same text, which gives the name City and level
        // 2.
        UserSettings header = UserSettings.load(new BufferedReader(new StringReader(json.toString())));
        assertEquals("City", header.getName());
        assertEquals(2, header.getLevel());

        json.addProperty("LogicMode", 0);
        // A value below the range, here 0, becomes the first mode, the same one 1 gives.
        assertEquals(LogicMode.AllBogeysKKa, read(json.toString()).getLogicMode());
        json.addProperty("LogicMode", 2);
        // 2 maps to ordinal 1, LogicKa.
        assertEquals(LogicMode.LogicKa, read(json.toString()).getLogicMode());
        json.addProperty("LogicMode", 9);
        // A value above the range, here 9, is clamped to AdvancedLogic.
        assertEquals(LogicMode.AdvancedLogic, read(json.toString()).getLogicMode());
    }

    @Test
    public void parcelKeepsDarkModeAndAlertPersistence() {
        Profile profile = sample();
        profile.setAlertPersistence(true);
        Parcel parcel = Parcel.obtain();
        profile.writeToParcel(parcel, 0);
        // Rewinds before reading; otherwise createFromParcel would start at the end of the written
        // data.
        parcel.setDataPosition(0);
        Profile copy = Profile.CREATOR.createFromParcel(parcel);
        assertEquals(profile, copy);
        // Dark mode comes back as isDisplayOff.
        assertTrue(copy.isDisplayOff() && copy.isAlertPersistence());
    }

    @Test
    public void kaSensitivityKeepsEachSpinnerChoice() {
        AutoMuteController flags = new AutoMuteController(new byte[]{-1, -1, -1, -1, -1, -1});
        // Flags that are all 0xFF read as Original.
        assertEquals(AutoMuteController.KaSensitivity.Original, flags.getKaSensitivity());
        for (AutoMuteController.KaSensitivity sensitivity : AutoMuteController.KaSensitivity.values()) {
            flags.setKaSensitivity(sensitivity);
            assertEquals(sensitivity, flags.getKaSensitivity());
        }
    }

    @Test
    public void matchesComparesSweepsOnlyWhenAutoMuteIsOnAndSettingsUnlessDataOnly() {
        Profile profile = sample();
        Profile other = sample();
        other.setIntervals(Arrays.asList(new IntRange(34100, 34300)));
        // The intervals differ, but auto-mute is off, so they are not compared.
        assertTrue(profile.matches(other, false));

        ((AutoMuteController) profile.getDeviceFlags()).setAutoMuteEnabled(true);
        ((AutoMuteController) other.getDeviceFlags()).setAutoMuteEnabled(true);
        assertFalse(profile.matches(other, false));
        other.setIntervals(profile.getIntervals());
        assertTrue(profile.matches(other, false));

        // This settings change is ignored when dataOnly is true and counted when it is false.
        other.getSettings().unmuteEnabled = false;
        assertTrue(profile.matches(other, true));
        assertFalse(profile.matches(other, false));

        other.setFirmwareVersion(3.8952);
        // A firmware difference breaks the match even in data-only mode.
        assertFalse(profile.matches(other, true));
    }
}
