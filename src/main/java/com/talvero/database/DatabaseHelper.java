/*
 * Opens a local SQLite database at schema version 4 and creates, upgrades and completes the tables
 * that store profiles, their settings, sweep ranges, speed settings, custom boxes and
 * background-mode settings. SQLiteOpenHelper calls onCreate for a new file and onUpgrade for an
 * older stored version. onUpgrade adds the columns that older versions lack and then runs onCreate
 * again. Because every statement in onCreate uses IF NOT EXISTS, that second run adds only missing
 * tables and leaves existing ones and their rows as they are.
 */
package com.talvero.database;

import app.io.DebugLog;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(Context con)
	{
		// Passing the application context keeps the helper from holding on to an Activity or other
		// short-lived context; the version number here is what triggers onUpgrade on older files.
		super(con.getApplicationContext(), "ValentineDatabase", null, 4);
	}

	public final void addProfileColumns(final SQLiteDatabase db)
	{
		db.execSQL("ALTER TABLE ValentineProfiles ADD COLUMN DarkMode INTEGER DEFAULT 0");
		db.execSQL("ALTER TABLE ValentineProfiles ADD COLUMN AlertPersistence INTEGER DEFAULT 0");
		db.execSQL("ALTER TABLE ValentineProfileSettings ADD COLUMN CustomBox INTEGER DEFAULT 0");
	}

	public final void addLastUpdatedColumn(final SQLiteDatabase db)
	{
		// A failing ALTER, for example when the column already exists, is logged and swallowed so
		// that the upgrade can go on to onCreate.
		try
		{
			db.execSQL("ALTER TABLE ValentineProfiles ADD COLUMN LastUpdated INTEGER NOT NULL DEFAULT '1467722252'");
		}
		catch (SQLException excp)
		{
			DebugLog.logInfo("LegacyDB", "Encountered an exception while upgrading the legacy DB!");
		}
	}

	@Override
	public void onCreate(final SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE IF NOT EXISTS ValentineProfiles (ProfileID INTEGER PRIMARY KEY AUTOINCREMENT, LastUpdated INTEGER NOT NULL DEFAULT (strftime('%s','now')), Name TEXT, DarkMode INTEGER,AlertPersistence INTEGER,LogicMode INTEGER);");
		// After any update to a profile row, the trigger writes the current time in seconds since
		// the epoch into that row's LastUpdated, so callers never have to set it themselves.
		db.execSQL("CREATE TRIGGER IF NOT EXISTS [UpdateLastUpdatedTime] AFTER UPDATE ON ValentineProfiles FOR EACH ROW BEGIN UPDATE ValentineProfiles SET LastUpdated = (strftime('%s', 'now')) WHERE ProfileID = NEW.ProfileID; END;");
		db.execSQL("CREATE TABLE IF NOT EXISTS ValentineProfileSettings (ProfileID INTEGER PRIMARY KEY,XBand INTEGER, KBand INTEGER, KaBand INTEGER, Laser INTEGER, KuBand INTEGER, EuroXBand INTEGER, KaGuard INTEGER, MutedVolume INTEGER, BogeyLockVolume INTEGER, SelfMuteLogic INTEGER, TimePeriod INTEGER, FirstEncounter3LightsFirstEncounter INTEGER, UnMuteAbove5Lights INTEGER, RearMute INTEGER, TrafficMonitorFilter INTEGER, PreESPConsealedDisplay INTEGER, POP INTEGER, EuroMode INTEGER, Bargraph INTEGER, CustomBox INTEGER);");
		db.execSQL("CREATE TABLE IF NOT EXISTS ValentineProfileSweepSettings (ProfileID INTEGER, SweepID INTEGER, SweepLower INTEGER, SweepUpper INTEGER); ");
		db.execSQL("CREATE TABLE IF NOT EXISTS ValentineProfileSavvySettings (ProfileID INTEGER, OverrideSpeed INTEGER, UnmuteEnable INTEGER, Mph INTEGER, OverrideEnabled INTEGER);");
		db.execSQL("CREATE TABLE IF NOT EXISTS ValentineCustomBoxes (ProfileID INTEGER, BandName INTEGER, BandIndex INTEGER, Low INTEGER, High INTEGER,BelowSavvyUnmute INTEGER,InBoxUnmuteEnabled INTEGER,OutOfBoxMuteEnabled INTEGER,BoxEnabled INTEGER,EuroModeBox INTEGER, IsDefaultBox INTEGER);");
		db.execSQL("CREATE TABLE IF NOT EXISTS ValentineProfileBackgroundModeSettings ( ProfileID INTEGER NOT NULL, BackgroundModeOn INTEGER, NotifyOnLaserAlert INTEGER, X_NotifyOnAlert INTEGER, Ku_NotifyOnAlert INTEGER, K_NotifyOnAlert INTEGER, Ka_NotifyOnAlert INTEGER, X_NotifyOnlyInBox INTEGER, Ku_NotifyOnlyInBox INTEGER, K_NotifyOnlyInBox INTEGER, Ka_NotifyOnlyInBox INTEGER ); ");
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVs, final int newVs)
	{
		// Version 1 falls through and gets both the profile columns and LastUpdated; versions 2
		// and 3 get only LastUpdated; any other old version gets no ALTER, only the onCreate
		// below.
		switch (oldVs)
		{
			case 1:
				addProfileColumns(db);
				// Fall through.
			case 2:
			case 3:
				addLastUpdatedColumn(db);
				break;
		}

		onCreate(db);
	}
}
