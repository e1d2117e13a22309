/*
 * Creates the one SQLite table that holds stored profiles, with a trigger that stamps each row
 * with its last change time, and rebuilds both when the schema version rises.
 */
package com.talvero.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class V1DatabaseHelper extends SQLiteOpenHelper {

	public V1DatabaseHelper(Context context) {
		// Version 1 is the schema version; raising it makes SQLiteOpenHelper call onUpgrade on the
		// next open.
		super(context, "V1connection" + ".DB", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// last_updated defaults to Unix seconds, so an insert gets a timestamp without the DAO
		// supplying one.
		String sql = "CREATE TABLE " + "v1profile" + " (_id INTEGER PRIMARY KEY,"
				+ "profile_name TEXT," + "v1_version TEXT"
				+ ",last_updated INTEGER NOT NULL DEFAULT (strftime('%s','now'))" + ",dark_mode INTEGER"
				+ ", alert_persistence INTEGER" + ",logic_mode INTEGER" + ",user_byte_0 TEXT" + ",user_byte_1 TEXT"
				+ ",user_byte_2 TEXT" + ",user_byte_3 TEXT" + ",user_byte_4 TEXT" + ",user_byte_5 TEXT" + ",custom_sweep"
				+ " TEXT" + ",custom_boxes" + " TEXT" + ",savvy_settings" + " TEXT" + ")";
		db.execSQL(sql);

		// After any row update the trigger rewrites last_updated for that same row; SQLite's
		// recursive triggers are off by default, so the trigger's own UPDATE does not fire it
		// again.
		String updateLastUpdatedTrigger = "CREATE TRIGGER IF NOT EXISTS [UpdateLastUpdatedTime] AFTER UPDATE ON "
				+ "v1profile" + " FOR EACH ROW BEGIN UPDATE " + "v1profile" + " SET last_updated= "
				+ "(strftime('%s','now')) WHERE _id = New._id; END;";
		db.execSQL(updateLastUpdatedTrigger);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Dropping the table loses every stored profile before onCreate builds an empty one.
		db.execSQL("DROP TABLE IF EXISTS v1profile");
		onCreate(db);
	}

}
