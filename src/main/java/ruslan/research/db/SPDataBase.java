/*
 * Creates and upgrades the SQLite schema for a single table of notes. The table stores the scalar
 * fields of a note as columns, with nested JSON parts such as history, relations, alarms and
 * attachments kept as TEXT. onCreate builds the table from CREATE_TABLE_NOTES, and onUpgrade
 * rebuilds it from the same statement.
 */
package ruslan.research.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SPDataBase extends SQLiteOpenHelper {

	public static final String TAG = SPDataBase.class.getSimpleName();
	public static final String TABLE_NAME = "note";
	/**
	 * _id is the autoincrementing row key, while ID is UNIQUE NOT NULL, so a second plain insert
	 * with an existing ID fails under SQLite's default conflict handling.
	 */
	public static final String CREATE_TABLE_NOTES = "CREATE TABLE note (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "ID TEXT UNIQUE NOT NULL, " + "type TEXT, " + "ownerID TEXT, " + "status INTEGER, "
			+ "shared INTEGER, " + "history TEXT, " + "relations TEXT, " + "message TEXT, " + "complete TEXT, "
			+ "event_enable TEXT, " + "event_start_TS TEXT, " + "event_end_TS TEXT, " + "event_tz_name TEXT, "
			+ "event_alarms TEXT, " + "event_repeat_type INTEGER, " + "event_repeat_expDay INTEGER, "
			+ "event_repeat_rules TEXT, " + "event_repeat_exceptions TEXT, " + "event_geo_lat TEXT, "
			+ "event_geo_lng TEXT, " + "event_geo_acc TEXT, " + "event_geo_inf TEXT, " + "pwd TEXT, " + "smart TEXT, "
			+ "attachments TEXT, " + "create_TS INTEGER, " + "create_srvTS INTEGER, " + "create_devID TEXT, "
			+ "create_geo_lat TEXT, " + "create_geo_lng TEXT, " + "create_geo_acc TEXT, " + "create_geo_inf TEXT, "
			+ "modify_TS INTEGER, " + "modify_srvTS INTEGER, " + "modify_devID TEXT, " + "modify_geo_lat TEXT, "
			+ "modify_geo_lng TEXT, " + "modify_geo_acc TEXT, " + "modify_geo_inf TEXT, " + "strucVer INTEGER, "
			+ "is_cached INTEGER, " + "sync INTEGER, " + "cmdTS TEXT " + "); ";

	public SPDataBase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_NOTES);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table and recreates it empty, so every stored row is
		// discarded rather than migrated.
		db.execSQL("DROP TABLE " + TABLE_NAME);
		db.execSQL(CREATE_TABLE_NOTES);
	}

}
