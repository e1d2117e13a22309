/*
 * Reads stored radar profiles from the database of DatabaseHelper and turns them into Profile
 * objects and their settings. loadAllProfiles walks every profile row and, for each id, calls the
 * static readers for device settings bytes, custom boxes, sweep ranges and speed settings against
 * the same open database. The flags decoded from the settings bytes are passed on to the
 * custom-box reader, so the settings must be read first. loadProfileByName looks up a single
 * profile by name and returns only its background-mode settings. Each reader closes its own
 * cursor; the two public loaders open the database and close it when they finish.
 */
package com.talvero.database;

import app.alerts3.AlertProfile;
import app.alerts3.AlertSettings;
import app.alerts3.FrequencyBandAlerts;
import app.band.IntRange;
import app.io.DebugLog;
import app.io.RadarUtils;
import app.logic.LogicMode;
import app.profile.Profile;
import app.profile.ProfileData;
import app.radar.model.Band;
import app.radar.model.LegacyDeviceFlags;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.band.BitUtils;

public class ProfileDao
{
    public final DatabaseHelper helper;

    public ProfileDao(Context con)
    {
        helper = new DatabaseHelper(con);
    }

    public static final AlertSettings readBackgroundSettings(SQLiteDatabase db, int id)
    {
        Cursor c;
        AlertSettings settings = new AlertSettings();
        // The final argument limits the query to one row, so only the first match is used; if
        // there is none, the error is logged and a default AlertSettings object is returned.
        c = db.query("ValentineProfileBackgroundModeSettings", null, "ProfileID=?", new String[] { Integer.toString(id) }, null, null, null, "1");

        if (c.moveToNext())
        {
            settings.setBackgroundModeOn(RadarUtils.getBooleanColumnByName(c, "BackgroundModeOn"));
            settings.setNotifyOnLaserAlert(RadarUtils.getBooleanColumnByName(c, "NotifyOnLaserAlert"));
            // Bands are keyed by the text of their Band constant, so each key here has to match
            // the text that readers of AlertSettings look up.
            settings.setAlertByBand(Band.K.toString(), RadarUtils.getBooleanColumnByName(c, "K_NotifyOnAlert"));
            settings.setAlertByBand(Band.Ka.toString(), RadarUtils.getBooleanColumnByName(c, "Ka_NotifyOnAlert"));
            settings.setAlertByBand(Band.Ku.toString(), RadarUtils.getBooleanColumnByName(c, "Ku_NotifyOnAlert"));
            settings.setAlertByBand(Band.X.toString(), RadarUtils.getBooleanColumnByName(c, "X_NotifyOnAlert"));
            settings.setInBoxByBand(Band.K.toString(), RadarUtils.getBooleanColumnByName(c, "K_NotifyOnlyInBox"));
            settings.setInBoxByBand(Band.Ka.toString(), RadarUtils.getBooleanColumnByName(c, "Ka_NotifyOnlyInBox"));
            settings.setInBoxByBand(Band.Ku.toString(), RadarUtils.getBooleanColumnByName(c, "Ku_NotifyOnlyInBox"));
            settings.setInBoxByBand(Band.X.toString(), RadarUtils.getBooleanColumnByName(c, "X_NotifyOnlyInBox"));
        }
        else
        {
            DebugLog.logError("LegacyProfileDAO", String.format("Could not find background settings for profile %d", Integer.valueOf(id)));
        }
        c.close();
        return settings;
    }

    public static final FrequencyBandAlerts readCustomBoxes(SQLiteDatabase db, int id, boolean unmute)
    {
        FrequencyBandAlerts toReturn;
        List<AlertProfile> currentAlerts = null;
        toReturn = new FrequencyBandAlerts();
        Cursor c = db.query("ValentineCustomBoxes", null, "ProfileID=?", new String[]{Integer.toString(id)}, null, null, null);
        // With no box rows at all, applyAllActive fills the result instead, and it is handed the
        // caller's unmute flag.
        if (c.getCount() == 0)
        {
            DebugLog.logError("LegacyProfileDAO", String.format("Could not find CustomBoxCollection for profile %d", id));
            FrequencyBandAlerts.applyAllActive(toReturn, unmute);
        }
        else
        {
            int bandId;
            int low;
            int high;
            boolean belowSavvyUnmute;
            boolean unmuteEnabled;
            boolean muteEnabled;
            boolean enabled;
            boolean defaultBox;
            Band band;
            // Column positions are looked up once, before the loop, rather than by name on every
            // row.
            int bandNameIndex = c.getColumnIndex("BandName");
            int lowIndex = c.getColumnIndex("Low");
            int highIndex = c.getColumnIndex("High");
            int belowSavvyIndex = c.getColumnIndex("BelowSavvyUnmute");
            int unmuteEnabledIndex = c.getColumnIndex("InBoxUnmuteEnabled");
            int muteEnabledIndex = c.getColumnIndex("OutOfBoxMuteEnabled");
            int enabledIndex = c.getColumnIndex("BoxEnabled");
            int defaultIndex = c.getColumnIndex("IsDefaultBox");
            while (c.moveToNext())
            {
                bandId = c.getInt(bandNameIndex);
                low = c.getInt(lowIndex);
                high = c.getInt(highIndex);
                belowSavvyUnmute = RadarUtils.getBooleanColumn(c, belowSavvyIndex);
                unmuteEnabled = RadarUtils.getBooleanColumn(c, unmuteEnabledIndex);
                muteEnabled = RadarUtils.getBooleanColumn(c, muteEnabledIndex);
                enabled = RadarUtils.getBooleanColumn(c, enabledIndex);
                defaultBox = RadarUtils.getBooleanColumn(c, defaultIndex);
                // Rows whose stored band number maps to Band.Invalid are skipped, so they add no
                // list and no box.
                band = Band.fromIndex(bandId);
                if (band == Band.Invalid)
                {
                    continue;
                }
                // A band's list is created the first time one of its rows appears; later rows
                // append to it. The query has no ORDER BY, so boxes keep the order the cursor
                // returns. AlertController reads the Ka list by position, taking 0, 1 and 2 for
                // the low, mid and high sweep ranges, so that order matters.
                if (!toReturn.hasAlerts(band))
                {
                    toReturn.setAlerts(band, new ArrayList<>(3));
                }
                currentAlerts = toReturn.getAlerts(band);
                IntRange bandRange = new IntRange(low, high);
                AlertProfile profile = new AlertProfile(bandRange, belowSavvyUnmute, unmuteEnabled, muteEnabled, enabled, defaultBox);
                currentAlerts.add(profile);
            }
        }
        c.close();
        return toReturn;
    }

    public static final ProfileData readSavvySettings(SQLiteDatabase db, int id)
    {
        Cursor c;
        ProfileData toReturn = new ProfileData();
        c = db.query("ValentineProfileSavvySettings", null, "ProfileID=?", new String[]{Integer.toString(id)}, null, null, null);

        // Only the first matching row is used; with none, the error is logged and a default
        // ProfileData is returned.
        if (c.moveToNext())
        {
            toReturn.speedThreshold = c.getInt(c.getColumnIndex("OverrideSpeed"));
            toReturn.unmuteEnabled = RadarUtils.getBooleanColumnByName(c, "UnmuteEnable");
            toReturn.unitConversion = RadarUtils.getBooleanColumnByName(c, "Mph");
            toReturn.thresholdOverride = RadarUtils.getBooleanColumnByName(c, "OverrideEnabled");
        }
        else
        {
            DebugLog.logError("LegacyProfileDAO", String.format("Could not find SAVVY settings for profile %d", Integer.valueOf(id)));
        }

        c.close();
        return toReturn;
    }

    public static final byte[] readProfileSettings(SQLiteDatabase db, int id)
    {
        byte[] settings;
        byte tmpByte;
        Cursor c;
        // All six bytes start as 0xFF. A matching row overwrites only bytes 0 to 2, so bytes 3 to
        // 5 stay 0xFF, and when no row matches all six are returned as 0xFF.
        settings = new byte[6];
        Arrays.fill(settings, (byte)0xFF);
        c = db.query("ValentineProfileSettings", null, "ProfileID=?", new String[]{Integer.toString(id)}, null, null, null);

        if (c.moveToNext())
        {
            boolean X        = RadarUtils.getBooleanColumnByName(c, "XBand");
            boolean K        = RadarUtils.getBooleanColumnByName(c, "KBand");
            boolean Ka       = RadarUtils.getBooleanColumnByName(c, "KaBand");
            boolean Laser    = RadarUtils.getBooleanColumnByName(c, "Laser");
            boolean Arrows   = RadarUtils.getBooleanColumnByName(c, "Bargraph");
            boolean KaGuard  = RadarUtils.getBooleanColumnByName(c, "KaGuard");
            boolean SwMute   = RadarUtils.getBooleanColumnByName(c, "SelfMuteLogic");
            boolean MutedVol = RadarUtils.getBooleanColumnByName(c, "MutedVolume");

            // Byte 0 passes each flag to BitUtils.setBit at bit positions 0 to 7 in turn. Bargraph
            // and SelfMuteLogic are inverted before they are passed.
            tmpByte = (byte)0xFF;
            tmpByte = BitUtils.setBit(tmpByte, 0, X);
            tmpByte = BitUtils.setBit(tmpByte, 1, K);
            tmpByte = BitUtils.setBit(tmpByte, 2, Ka);
            tmpByte = BitUtils.setBit(tmpByte, 3, Laser);
            tmpByte = BitUtils.setBit(tmpByte, 4, !Arrows);
            tmpByte = BitUtils.setBit(tmpByte, 5, KaGuard);
            tmpByte = BitUtils.setBit(tmpByte, 6, !SwMute);
            tmpByte = BitUtils.setBit(tmpByte, 7, MutedVol);
            settings[0] = tmpByte;

            boolean BoggyVol = RadarUtils.getBooleanColumnByName(c, "BogeyLockVolume");
            String TimePeriod = c.getString(c.getColumnIndex("TimePeriod"));
            boolean FirstEncounter = RadarUtils.getBooleanColumnByName(c, "FirstEncounter3LightsFirstEncounter");
            boolean HighLightIgnore = RadarUtils.getBooleanColumnByName(c, "UnMuteAbove5Lights");
            boolean RearMute = RadarUtils.getBooleanColumnByName(c, "RearMute");
            boolean Ku = RadarUtils.getBooleanColumnByName(c, "KuBand");
            // Keeps bit 0 and the upper bits; bits 1-3 take the time period code.
            byte clearMask = (byte)0xF1;

            tmpByte = (byte)0xFF;
            tmpByte = BitUtils.setBit(tmpByte, 0, BoggyVol);
            // The AND keeps whatever bit 0 holds after setBit: 0xFE & 0xF1 gives 0xF0, and 0xFF &
            // 0xF1 gives 0xF1. The time period code is then ORed into the cleared bits.
            tmpByte &= clearMask;
            tmpByte |= LegacyDeviceFlags.bandCode(TimePeriod);
            tmpByte = BitUtils.setBit(tmpByte, 4, FirstEncounter);
            tmpByte = BitUtils.setBit(tmpByte, 5, HighLightIgnore);
            // RearMute and KuBand are passed inverted, while the two flags before them are not.
            tmpByte = BitUtils.setBit(tmpByte, 6, !RearMute);
            tmpByte = BitUtils.setBit(tmpByte, 7, !Ku);
            settings[1] = tmpByte;

            boolean POP = RadarUtils.getBooleanColumnByName(c, "POP");
            boolean EuroMode = RadarUtils.getBooleanColumnByName(c, "EuroMode");
            boolean EuroXBand = RadarUtils.getBooleanColumnByName(c, "EuroXBand");
            boolean TrafficMonitorFilter = RadarUtils.getBooleanColumnByName(c, "TrafficMonitorFilter");
            boolean PreESP = RadarUtils.getBooleanColumnByName(c, "PreESPConsealedDisplay");

            // Only bits 0 to 4 are passed to setBit here; bits 5 to 7 keep the value they have in
            // the starting 0xFF. Every flag except POP is inverted.
            tmpByte = (byte)0xFF;
            tmpByte = BitUtils.setBit(tmpByte, 0, POP);
            tmpByte = BitUtils.setBit(tmpByte, 1, !EuroMode);
            tmpByte = BitUtils.setBit(tmpByte, 2, !EuroXBand);
            tmpByte = BitUtils.setBit(tmpByte, 3, !TrafficMonitorFilter);
            tmpByte = BitUtils.setBit(tmpByte, 4, !PreESP);
            settings[2] = tmpByte;
        }
        else
        {
            DebugLog.logError("LegacyProfileDAO", String.format("Could not find profile settings for profile %d", Integer.valueOf(id)));
        }

        c.close();
        return settings;
    }

    public AlertSettings loadProfileByName(String name)
    {
        SQLiteDatabase db;
        String[] columns;
        Cursor c;
        AlertSettings toReturn;
        columns = new String[] {"ProfileID", "Name" };
        db = helper.getReadableDatabase();
        // Profiles with the same name are sorted by LastUpdated and only the first row returned is
        // used. A name with no match returns null, and the database is closed in both cases.
        c = db.query("ValentineProfiles", columns, "Name=?", new String[]{name}, null, null, "datetime(LastUpdated)");

        if (c.moveToNext())
        {
            int id;

            id = c.getInt(c.getColumnIndex("ProfileID"));
            toReturn = readBackgroundSettings(db, id);
        }
        else
        {
            toReturn = null;
        }

        c.close();
        db.close();
        return toReturn;
    }

    public final List<IntRange> readSweepRanges(SQLiteDatabase db, int id)
    {
        List<IntRange> toReturn;
        IntRange sr;
        int j;
        int k;

        toReturn = new ArrayList<>();
        // The only columns fetched are the two bounds, and each row becomes one IntRange in cursor
        // order. With no rows the error is logged and an empty list is returned.
        Cursor c = db.query("ValentineProfileSweepSettings", new String[] {"SweepLower", "SweepUpper"}, "ProfileID=?", new String[]{Integer.toString(id)}, null, null, null);
        int sweepLower = c.getColumnIndex("SweepLower");
        int sweepUpper = c.getColumnIndex("SweepUpper");

        if (c.getCount() == 0)
        {
            DebugLog.logError("LegacyProfileDAO", String.format("Could not find profile settings for profile %d", Integer.valueOf(id)));
        }
        while (c.moveToNext())
        {
            j = c.getInt(sweepLower);
            k = c.getInt(sweepUpper);
            sr = new IntRange(j, k);
            toReturn.add(sr);
        }
        c.close();
        return toReturn;
    }

    public List loadAllProfiles(boolean skipFactoryDefaultProfile)
    {
        List toReturn;
        Profile prof;
        int colName;
        int colDarkMode;
        int colAlertPers;
        int colID;
        int colLogicMode;
        String name;
        boolean darkmode;
        boolean keepAlert;
        SQLiteDatabase db;
        Cursor c;
        LogicMode logicMode;
        int pid;
        byte[] profileData;
        FrequencyBandAlerts boxes;
        List<IntRange> sweepAreas;
        ProfileData savvyData;

        toReturn = new ArrayList<>();
        // One readable database is shared by all the per-profile readers in the loop and closed
        // only after the last row.
        db = helper.getReadableDatabase();
        c = db.query("ValentineProfiles", null, null, null, null, null, null);
        colName = c.getColumnIndex("Name");
        colDarkMode = c.getColumnIndex("DarkMode");
        colAlertPers = c.getColumnIndex("AlertPersistence");
        colLogicMode = c.getColumnIndex("LogicMode");
        colID = c.getColumnIndex("ProfileID");
        while (c.moveToNext())
        {
            name = c.getString(colName);

            // The profile with this exact name is left out only when the caller asks for that;
            // every other row becomes a Profile.
            if (skipFactoryDefaultProfile && "Factory Default Profile".equals(name))
            {
                continue;
            }
            darkmode = RadarUtils.getBooleanColumn(c, colDarkMode);
            keepAlert = RadarUtils.getBooleanColumn(c, colAlertPers);
            int logicModeId = c.getInt(colLogicMode);
            // The stored value is used as an ordinal into LogicMode.values(); a value outside that
            // range throws ArrayIndexOutOfBoundsException and stops the whole load.
            logicMode = LogicMode.values()[logicModeId];
            pid = c.getInt(colID);
            // The settings bytes are read first because the LegacyDeviceFlags built from them
            // supply isSpeedOff, which becomes the unmute argument for readCustomBoxes.
            profileData = readProfileSettings(db, pid);
            LegacyDeviceFlags flags = new LegacyDeviceFlags(profileData);
            boxes = readCustomBoxes(db, pid, flags.isSpeedOff());
            sweepAreas = readSweepRanges(db, pid);
            // The sweep ranges read from the database pass through RadarUtils.filterUnmuted before
            // they go into the Profile.
            sweepAreas = RadarUtils.filterUnmuted(sweepAreas);
            savvyData = readSavvySettings(db, pid);
            // The constructor takes the settings bytes and the sweep ranges; the remaining fields
            // are set one by one afterwards, from the profile row and from the savvy and box
            // readers.
            prof = new Profile(3.8945, name, profileData, sweepAreas);
            prof.setDarkMode(darkmode);
            prof.setAlertPersistence(keepAlert);
            prof.setLogicMode(logicMode);
            prof.setProfileData(savvyData);
            prof.setBandAlerts(boxes);
            toReturn.add(prof);
        }
        c.close();
        db.close();
        return toReturn;
    }
}
