package ru.selrotor.cache;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import params.EMP;

import ru.selrotor.ticket.SPLog;

/**
 * SQLite helper for the local cache database.
 */
public class CacheDS extends SQLiteOpenHelper {

	/**
	 * Log tag taken from the class name, so renaming the class changes the tag.
	 */
	public static final String TAG = CacheDS.class.getSimpleName();
	private Context context;

	/**
	 * Creates the database.
	 * 
	 * @param context
	 *            the context to use to open or create the database
	 * @param name
	 *            the name of the database
	 * @param factory
	 *            the cursor factory, may be null
	 * @param version
	 *            the database version
	 */
	public CacheDS(final Context context, final String name,
			final CursorFactory factory, final int version) {
		// SQLiteOpenHelper opens the database lazily; onCreate or onUpgrade runs on first access,
		// not here.
		super(context, name, factory, version);
		SPLog.d(TAG, "CacheDS <init>", false);
		this.context = context;
		EMP.e("CACHE", "CacheDS creator: " + name);
	}

	/**
	 * The error-handler constructor of SQLiteOpenHelper exists only from API 11, so callers must
	 * check the platform level before using it.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public CacheDS(final Context context, final String name,
			final CursorFactory factory, final int version, final DatabaseErrorHandler errorHandler) {
		super(context, name, factory, version, errorHandler);
		this.context = context;
	}

	/**
	 * Creates the tables.
	 * 
	 * @param db
	 *            handle to the database
	 */
	@Override
	public void onCreate(final SQLiteDatabase db) {
		EMP.d("CacheDS", "onCreate");
		createTables(db);
	}

	/**
	 * Updates the database.
	 * 
	 * @param db
	 *            handle to the database
	 * @param oldVersion
	 *            the old version
	 * @param newVersion
	 *            the new version
	 */
	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
			final int newVersion) {
		// Any version change, up or down, goes through the same drop and recreate, so all cached
		// rows are lost.
		upgradeDB(db, oldVersion, newVersion);
	}

	/** create tables */
	public static void createTables(SQLiteDatabase db) {
		db.execSQL(Cache.Day.CREATE_TABLE_COMMAND);
		db.execSQL(Cache.CalendarCell.CREATE_TABLE_COMMAND);
		db.execSQL(Cache.NoteCell.CREATE_TABLE_COMMAND);
		db.execSQL(Cache.Alarms.CREATE_TABLE_COMMAND);
	}

	/**
	 * Handles a database upgrade: when the version changes, all cache
	 * tables are dropped and created again.
	 * 
	 * @param db
	 *            a handle to the database
	 * @param oldVersion
	 *            the old version
	 * @param newVersion
	 *            the new version
	 */
	public static void upgradeDB(SQLiteDatabase db, final int oldVersion,
			final int newVersion) {
		// Equal versions leave the tables alone; every other pair wipes the cache, because no
		// column-level migration exists.
		if (oldVersion != newVersion) {
			db.execSQL("DROP TABLE IF EXISTS '" + Cache.CalendarCell.TABLE_NAME + "'");
			db.execSQL("DROP TABLE IF EXISTS '" + Cache.NoteCell.TABLE_NAME + "'");
			db.execSQL("DROP TABLE IF EXISTS '" + Cache.Day.TABLE_NAME + "'");
			db.execSQL("DROP TABLE IF EXISTS '" + Cache.Alarms.TABLE_NAME + "'");

			// Recreate after the drops; IF EXISTS above lets this work even if some tables were
			// missing.
			createTables(db);
		}
	}

}
