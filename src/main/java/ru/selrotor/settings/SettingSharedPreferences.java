package ru.selrotor.settings;

import android.net.Uri;

import ru.selrotor.cache.Cache;

/**
 * The user's settings that live in his database: a table of one row, served by SPProvider, where
 * an insert updates that row. sync_type holds an SPSyncMode, notes_cloud the number of notes in
 * the cloud, key_sound the chosen sound of each action as a JSON object.
 */
public class SettingSharedPreferences {

	public static final String TABLE_NAME = "settings";

	public static final Uri CONTENT_URI = Uri.withAppendedPath(Cache.AUTHORITY_URI, TABLE_NAME);

	public static final String CREATE_TABLE_COMMAND = "CREATE TABLE " + TABLE_NAME
			+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, sync_type INTEGER DEFAULT 0,"
			+ " notes_cloud INTEGER DEFAULT 0, key_sound TEXT);";

	/** The one row, with the defaults of the columns. */
	public static final String INSERT_ROW_COMMAND = "INSERT INTO " + TABLE_NAME + " DEFAULT VALUES;";
}
