/*
 * Maps Profile objects to rows of the v1profile table and back. toContentValues flattens a profile
 * into columns: version as four-decimal text, flags and logic mode as integers, six user bytes as
 * hex strings, and the sweep, boxes and savvy settings as JSON from Profile.serializer. fromCursor
 * reverses each of these steps. The write and read methods get a database from the shared helper
 * on each call. save chooses between insert and update from the profile's id, and insert writes
 * the new row id back into the profile.
 */
package com.talvero.database;

import app.alerts3.FrequencyBandAlerts;
import app.band.IntRange;
import app.io.DebugLog;
import app.io.RadarUtils;

import app.logic.LogicMode;

import com.google.gson.reflect.TypeToken;

import app.profile.Profile;
import app.profile.ProfileData;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class V1ProfileDao {

	/**
	 * One helper per DAO, built on the application context so the DAO keeps no reference to a
	 * shorter-lived context.
	 */
	public final V1DatabaseHelper helper;

	public V1ProfileDao(Context ctx) {
		this.helper = new V1DatabaseHelper(ctx.getApplicationContext());
	}

	// Fallback when the stored version string can't be parsed
	public static double defaultVersion(String fwString) {
		// Only the first character decides: text starting with "4" gives 4.1000 and anything else
		// gives 3.8952. fromCursor calls this only when Double.parseDouble throws
		// NumberFormatException.
		if (fwString.startsWith("4")) {
			return 4.1000;
		}

		return 3.8952;
	}


	public static final ContentValues toContentValues(Profile profile) {
		ContentValues values = new ContentValues();
		values.put("profile_name", profile.getName());
		// Locale.US keeps the decimal separator a dot, so Double.parseDouble in fromCursor can
		// read the value back; for example, 4.1 is stored as "4.1000".
		values.put("v1_version", String.format(Locale.US, "%.4f",
				profile.getVersion()));
		values.put("dark_mode", profile.isDarkMode());
		values.put("alert_persistence", profile.isAlertPersistence());
		// The enum ordinal is stored, and fromCursor indexes LogicMode.values() with it, so
		// reordering the LogicMode constants changes the meaning of rows already saved.
		values.put("logic_mode", profile.getLogicMode()
				.ordinal());
		byte[] rawBytes = profile.getUserBytes();
		// Each byte becomes two uppercase hex digits in user_byte_<i>; for example, byte -1 gives
		// "FF". The table has only user_byte_0 to user_byte_5 and fromCursor reads exactly six, so
		// the array is expected to hold six bytes.
		for (int i = 0; i < rawBytes.length; i++) {
			String columnName = "user_byte_" + i;
			byte rawByte = rawBytes[i];
			String hexValue = String.format("%02X", rawByte);
			values.put(columnName, hexValue);
		}
		// A null sweep, box set or savvy setting leaves its key out. On insert that column stays
		// NULL; on update the stored value is left as it was.
		List customSweep = profile.getCustomSweep();
		if (customSweep != null) {
			String sweeps_Json = Profile.serializer.toJson(customSweep);
			values.put("custom_sweep", sweeps_Json);
		}
		FrequencyBandAlerts customBoxes = profile.getCustomBoxes();
		if (customBoxes != null) {
			String boxes_Json = Profile.serializer.toJson(customBoxes,
					FrequencyBandAlerts.class);
			values.put("custom_boxes", boxes_Json);
		}
		ProfileData profileData = profile.getSavvySettings();
		if (profileData != null) {
			String savvy_Json = Profile.serializer.toJson(profileData,
					ProfileData.class);
			values.put("savvy_settings", savvy_Json);
		}
		return values;
	}

	public long insert(Profile profile) {

		SQLiteDatabase db = this.helper.getWritableDatabase();

		// SQLiteDatabase.insert returns the new row id, or -1 when the row is rejected.
		long newId = db.insert("v1profile", null, toContentValues(profile));
		if (newId < 0) {
			DebugLog.logInfo("V1ProfileDAO", "Failed to insert V1Profile");
		} else {
			// Writing the id back lets a later save on the same object take the update path.
			profile.setId((int) newId);
		}
		db.close();

		return newId;
	}

	public boolean save(Profile profile) {
		if (profile == null) {
			return false;
		}
		// Row ids chosen by SQLite for this table start at 1, so an id of 0 or less marks a
		// profile that was never stored.
		if (profile.getId() > 0) {
			return update(profile) > 0;
		}
		return insert(profile) > 0;
	}

	public int update(Profile profile) {

		SQLiteDatabase db = this.helper.getWritableDatabase();
		// Only the row whose _id matches is changed, and the table trigger then refreshes its
		// last_updated. A count of 0, for example when no row has that id, is logged as a failure.
		int numAffected = db.update("v1profile",
				toContentValues(profile),
				"_id=?",
				new String[]{Integer.toString(profile.getId())});
		if (numAffected <= 0) {
			DebugLog.logInfo("V1ProfileDAO", String
					.format("Failed to update V1Profile.ID = %d ",
							profile.getId()));
		}
		db.close();

		return numAffected;
	}

	public void deleteById(int id) {

		SQLiteDatabase db = this.helper.getWritableDatabase();

		// Deleting an id that does not exist removes nothing and reports nothing.
		db.delete("v1profile",
				"_id=?",
				new String[]{Integer.toString(id)});
		db.close();
	}

	public static final List<Profile> fromCursor(Cursor c,
			boolean closeWhenFinished) {
		List<Profile> items = new ArrayList<>();
		// Gson needs this TypeToken to rebuild custom_sweep as a List<IntRange>; a plain List
		// class would lose the element type.
		Type listType = new TypeToken<List<IntRange>>() {
		}.getType();

		// Column indexes are looked up once before the loop, not for each row.
		int col_id = c.getColumnIndex("_id");
		int col_profileName = c.getColumnIndex("profile_name");
		int col_v1Version = c.getColumnIndex("v1_version");
		int col_darkMode = c.getColumnIndex("dark_mode");
		int col_alertPersistence = c
				.getColumnIndex("alert_persistence");
		int col_logicMode = c.getColumnIndex("logic_mode");
		int col_byte1 = c.getColumnIndex("user_byte_0");
		int col_byte2 = c.getColumnIndex("user_byte_1");
		int col_byte3 = c.getColumnIndex("user_byte_2");
		int col_byte4 = c.getColumnIndex("user_byte_3");
		int col_byte5 = c.getColumnIndex("user_byte_4");
		int col_byte6 = c.getColumnIndex("user_byte_5");
		int col_customSweep = c.getColumnIndex("custom_sweep");
		int col_customBoxes = c.getColumnIndex("custom_boxes");
		int col_savvySettings = c
				.getColumnIndex("savvy_settings");
		int col_lastScanned = c.getColumnIndex("last_updated");

		while (c.moveToNext()) {
			Profile v1Profile = new Profile();
			double v1Version;
			String vstr = c.getString(col_v1Version);
			try {
				// Text such as "4.1000" parses directly. Text that fails to parse falls back to
				// defaultVersion.
				v1Version = Double.parseDouble(vstr);
			} catch (NumberFormatException e) {
				v1Version = defaultVersion(vstr);
			}
			v1Profile.setVersion(v1Version);
			v1Profile.setId(c.getInt(col_id));
			v1Profile.setLastUpdated(
					c.getLong(col_lastScanned));
			v1Profile.setName(
					c.getString(col_profileName));
			v1Profile.setDarkMode(
					RadarUtils.getBooleanColumn(c, col_darkMode));
			v1Profile.setAlertPersistence(RadarUtils
					.getBooleanColumn(c, col_alertPersistence));
			// The stored ordinal indexes LogicMode.values() directly, so a value outside the
			// enum's range throws.
			v1Profile.setLogicMode(LogicMode.values()[c
					.getInt(col_logicMode)]);
			String strByte1 = c.getString(col_byte1);
			String strByte2 = c.getString(col_byte2);
			String strByte3 = c.getString(col_byte3);
			String strByte4 = c.getString(col_byte4);
			String strByte5 = c.getString(col_byte5);
			String strByte6 = c.getString(col_byte6);

			// Each hex string is parsed, masked to its low 8 bits and cast. "FF" gives 255 and
			// then byte -1, which inverts the %02X format used in toContentValues.
			byte[] userBytes = new byte[]{(byte) (Integer.parseInt(
					strByte1, 16) & 0xFF),
					(byte) (Integer.parseInt(strByte2, 16) & 0xFF),
					(byte) (Integer.parseInt(strByte3, 16) & 0xFF),
					(byte) (Integer.parseInt(strByte4, 16) & 0xFF),
					(byte) (Integer.parseInt(strByte5, 16) & 0xFF),
					(byte) (Integer.parseInt(strByte6, 16) & 0xFF)};

			v1Profile.setUserBytes(userBytes);
			String customSweep_Json = c.getString(col_customSweep);
			List customSweep = RadarUtils
					.filterUnmuted((List) Profile
							.serializer
							.fromJson(customSweep_Json, listType));
			v1Profile.setCustomSweep(customSweep);
			String customBoxes_Json = c.getString(col_customBoxes);
			// A NULL column yields a null string, and Gson's fromJson returns null for it, so a
			// profile stored without boxes or savvy settings reads back with those fields null.
			FrequencyBandAlerts customBoxes = Profile.serializer
					.fromJson(customBoxes_Json,
							FrequencyBandAlerts.class);
			v1Profile.setCustomBoxes(customBoxes);
			String savvy_Json = c.getString(col_savvySettings);
			ProfileData savySettings = Profile
					.serializer
					.fromJson(savvy_Json,
							ProfileData.class);
			v1Profile.setSavvySettings(savySettings);
			items.add(v1Profile);
		}

		// Callers that still need the cursor pass false and close it themselves.
		if (closeWhenFinished) {
			c.close();
		}

		return items;
	}

	public List<Profile> getAll() {
		SQLiteDatabase db = this.helper.getReadableDatabase();
		// With no selection every row is returned, sorted by profile name.
		Cursor cur = db.query("v1profile",
				null,
				null,
				null,
				null,
				null,
				"profile_name ASC");
		// Passing true makes fromCursor close the cursor, and only after that is the database
		// closed.
		List<Profile> profiles = fromCursor(cur, true);
		db.close();

		return profiles;

	}

	public boolean insertAll(List<Profile> profiles) {
		SQLiteDatabase db = this.helper.getWritableDatabase();

		// Rows are inserted one at a time without a transaction. On a failure the earlier rows
		// stay stored and the remaining ones are not tried. Unlike insert, this method does not
		// write the new ids back to the profiles.
		for (Profile p : profiles) {
			long result = db.insert("v1profile",
					null,
					toContentValues(p));
			if (result < 0) {
				DebugLog.logInfo("V1ProfileDAO",
						"Failed to insert V1Profile");
				return false;
			}
		}

		db.close();

		return true;

	}

}
