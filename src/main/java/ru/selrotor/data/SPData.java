/*
 * SQLite open helper that owns a single table, note, creating it on first open. On a version
 * change it drops and recreates the table, which discards every stored row. The version passed to
 * the constructor decides when that path runs, and createTables and upgradeDB are static so they
 * can be run on any database handle.
 */
package ru.selrotor.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SPData extends SQLiteOpenHelper {

	private static final String TAG = SPData.class.getSimpleName();

	public static final String TABLE_NAME = "note";

	/**
	 * _id is the auto-increment row key, while ID holds the entity's own identifier and must be
	 * unique and non-null; the provider queries in SPDM match on ID.
	 */
	public static final String CREATE_TABLE_NOTES = "CREATE TABLE note (_id INTEGER PRIMARY KEY AUTOINCREMENT, ID TEXT UNIQUE NOT NULL, type TEXT, ownerID TEXT, status INTEGER, shared INTEGER, history TEXT, relations TEXT, message TEXT, complete TEXT, event_enable TEXT, event_start_TS TEXT, event_end_TS TEXT, event_tz_name TEXT, event_alarms TEXT, event_repeat_type INTEGER, event_repeat_expDay INTEGER, event_repeat_rules TEXT, event_repeat_exceptions TEXT, event_geo_lat TEXT, event_geo_lng TEXT, event_geo_acc TEXT, event_geo_inf TEXT, pwd TEXT, smart TEXT, attachments TEXT, create_TS INTEGER, create_srvTS INTEGER, create_devID TEXT, create_geo_lat TEXT, create_geo_lng TEXT, create_geo_acc TEXT, create_geo_inf TEXT, modify_TS INTEGER, modify_srvTS INTEGER, modify_devID TEXT, modify_geo_lat TEXT, modify_geo_lng TEXT, modify_geo_acc TEXT, modify_geo_inf TEXT, strucVer INTEGER, is_cached INTEGER, is_draft INTEGER, sync INTEGER, cmdTS TEXT ); ";

	public SPData(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		upgradeDB(db, oldVersion, newVersion);
	}

	public static void createTables(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_NOTES);
	}

	public static void upgradeDB(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Equal versions make this a no-op; any difference rebuilds the table from scratch and
		// performs no column migration.
		if (oldVersion != newVersion) {
			db.execSQL("DROP TABLE IF EXISTS '" + TABLE_NAME + "'");
			createTables(db);
		}
	}
}
