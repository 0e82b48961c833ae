/*
 * Creates and versions the SQLite table that stores file sync tasks, one row per attachment
 * transfer. The primary key covers entityID, attachID, view, version and method. view and version
 * are stored as TEXT even though SP2TaskManager passes them as ints.
 */
package ru.selrotor.sync.tasks;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SPFileTasksDBHelper extends SQLiteOpenHelper {
	public static final String TABLE_NAME = "fileTasks";

	static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME +
			" (" +
			"entityID TEXT, " +
			"attachID TEXT, " +
			"view TEXT, " +
			"version TEXT, " +
			"name TEXT, " +
			"mime TEXT, " +
			"method TEXT, " +
			"delay INTEGER, " +
			"timePoint INTEGER, " +
			"selected INTEGER, " +
			"respData TEXT, " +
			"respCode INTEGER, " +
			"PRIMARY KEY (entityID, attachID, view, version, method)" +
			"); ";
	
	public SPFileTasksDBHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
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
        db.execSQL(CREATE_TABLE);
    }

    public static void upgradeDB(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// Any difference between the versions, an upgrade or a downgrade, drops the table and
    	// recreates it empty, so every pending file task is lost.
    	if (oldVersion != newVersion) {
    		db.execSQL("DROP TABLE IF EXISTS '" + TABLE_NAME + "'");
    		createTables(db);
    	}
    }
}
