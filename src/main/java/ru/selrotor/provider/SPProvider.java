/*
 * Holds one static SQLiteOpenHelper for the signed-in user's database. open, close and remove swap
 * it under the class lock, and every provider call reads it without the lock through the volatile
 * field. Each call maps the uri's first path segment to a table in TABLES, runs the SQL on that
 * table and notifies observers of the uri when rows change. Bulk inserts, bulk updates and batches
 * each run in one transaction.
 */
package ru.selrotor.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.selrotor.cache.Cache;
import ru.selrotor.cache.CacheDS;
import ru.selrotor.data.SPData;
import ru.selrotor.info.SPInfoUtils;
import ru.selrotor.settings.SettingSharedPreferences;
import ru.selrotor.sync.tasks.SPEntityTasksDBHelper;
import ru.selrotor.sync.tasks.SPFileTasksDBHelper;
import ru.selrotor.ticket.SPLog;

/**
 * The one provider of the app, in its own process: the tables of Contract, of Cache and the
 * settings row, all in one database of the logged in user, under his folder. Until open is
 * called (and after close) there is no database: queries give null and writes change nothing.
 * An insert replaces the row of an existing key; an insert into the settings updates its row.
 */
public class SPProvider extends ContentProvider {

	private static final String TAG = SPProvider.class.getSimpleName();

	public static final String DB_NAME = "data.db";
	public static final int DB_VERSION = 1;

	/**
	 * The only tables a uri may name; getTable rejects any other first segment.
	 */
	private static final String[] TABLES = { Contract.Notes.TABLE_NAME, Contract.User.TABLE_NAME,
			Contract.EntityTasks.TABLE_NAME, Contract.FileTasks.TABLE_NAME, Cache.CalendarCell.TABLE_NAME,
			Cache.Day.TABLE_NAME, Cache.Alarms.TABLE_NAME, Cache.NoteCell.TABLE_NAME,
			SettingSharedPreferences.TABLE_NAME };

	/**
	 * Volatile, so calls on other threads see the new helper after open or close without taking
	 * the lock; each method copies it into a local before using it.
	 */
	private static volatile DBHelper helper;
	/**
	 * Lets remove tell whether the given user's database is the open one.
	 */
	private static String userID;

	static class DBHelper extends SQLiteOpenHelper {

		DBHelper(Context ct, String path) {
			// A full path as the name puts the file in the user's folder rather than the app's
			// database folder.
			super(ct, path, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			SPData.createTables(db);
			SPEntityTasksDBHelper.createTables(db);
			SPFileTasksDBHelper.createTables(db);
			CacheDS.createTables(db);
			db.execSQL(Contract.User.CREATE_TABLE_COMMAND);
			db.execSQL(SettingSharedPreferences.CREATE_TABLE_COMMAND);
			// The settings table gets its single row here; later inserts into it become updates of
			// that row.
			db.execSQL(SettingSharedPreferences.INSERT_ROW_COMMAND);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			SPData.upgradeDB(db, oldVersion, newVersion);
			SPEntityTasksDBHelper.upgradeDB(db, oldVersion, newVersion);
			SPFileTasksDBHelper.upgradeDB(db, oldVersion, newVersion);
			CacheDS.upgradeDB(db, oldVersion, newVersion);
			// User and settings have no migration: any version change drops them, with their data,
			// and recreates the settings row.
			if (oldVersion != newVersion) {
				db.execSQL("DROP TABLE IF EXISTS '" + Contract.User.TABLE_NAME + "'");
				db.execSQL("DROP TABLE IF EXISTS '" + SettingSharedPreferences.TABLE_NAME + "'");
				db.execSQL(Contract.User.CREATE_TABLE_COMMAND);
				db.execSQL(SettingSharedPreferences.CREATE_TABLE_COMMAND);
				db.execSQL(SettingSharedPreferences.INSERT_ROW_COMMAND);
			}
		}
	}

	static File getDBFile(Context ct, String userID) {
		return new File(SPInfoUtils.makeUserDir(ct, userID), DB_NAME);
	}

	/** Opens the database of the user, closing the one open before. */
	public static synchronized void open(Context ct, String aUserID) {
		SPLog.d(TAG, "open(" + aUserID + ")", false);
		File file = getDBFile(ct, aUserID);
		DBHelper h = helper;
		// getDatabaseName returns the path given to the constructor, so equal paths mean the same
		// user's file.
		if (h != null && file.getPath().equals(h.getDatabaseName())) {
			// A new sign-in of the same user keeps the open database: other threads may be using it.
			return;
		}
		close(ct);
		// mkdirs does nothing when the folder already exists.
		file.getParentFile().mkdirs();
		userID = aUserID;
		// The application context is kept because the helper outlives the caller.
		helper = new DBHelper(ct.getApplicationContext(), file.getPath());
	}

	public static synchronized void close(Context ct) {
		SPLog.d(TAG, "close()", false);
		DBHelper h = helper;
		// The field is cleared before the close, so calls that start meanwhile get no database
		// rather than a closing one.
		helper = null;
		userID = null;
		if (h != null) {
			h.close();
		}
	}

	/** Deletes the database of the user; closes it first when it is the open one. */
	public static synchronized void remove(Context ct, String aUserID) {
		SPLog.d(TAG, "remove(" + aUserID + ")", false);
		// Another user's file can be deleted while the current database stays open.
		if (aUserID != null && aUserID.equals(userID)) {
			close(ct);
		}
		SQLiteDatabase.deleteDatabase(getDBFile(ct, aUserID));
	}

	private static SQLiteDatabase getDB() {
		DBHelper h = helper;
		// getWritableDatabase creates or upgrades the file on the first call after open.
		return h == null ? null : h.getWritableDatabase();
	}

	/** The table of the first path segment; the root uri is the note table. */
	private static String getTable(Uri uri) {
		List<String> segments = uri.getPathSegments();
		// E.g. the root uri has no segments and maps to the notes; a uri whose first segment is
		// "user" maps to the user table, and any later segments are ignored.
		if (segments.isEmpty()) {
			return Contract.Notes.TABLE_NAME;
		}
		for (String table : TABLES) {
			if (table.equals(segments.get(0))) {
				return table;
			}
		}
		throw new IllegalArgumentException("Unknown uri " + uri);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/vnd." + Cache.AUTHORITY + "." + getTable(uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = getTable(uri);
		SQLiteDatabase db = getDB();
		if (db == null) {
			return null;
		}
		Cursor cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
		// Observers of the queried uri, such as a CursorLoader, are told of later changes notified
		// on it.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	private long insert(SQLiteDatabase db, String table, ContentValues values) {
		if (SettingSharedPreferences.TABLE_NAME.equals(table)) {
			// With no selection the update touches all rows, that is the single settings row; its
			// count is returned in place of a row id.
			return db.update(table, values, null, null);
		}
		// CONFLICT_REPLACE deletes the row holding the same unique key and inserts a new one, so
		// the row gets a new _id.
		return db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = getTable(uri);
		SQLiteDatabase db = getDB();
		if (db == null) {
			return null;
		}
		long id = insert(db, table, values);
		// insertWithOnConflict returns -1 on failure; nothing is notified then.
		if (id < 0) {
			return null;
		}
		notifyChange(uri, table, values);
		// The new row id is appended, e.g. .../user/12; for settings the number is the count of
		// updated rows.
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		String table = getTable(uri);
		SQLiteDatabase db = getDB();
		if (db == null) {
			return 0;
		}
		int count = 0;
		db.beginTransaction();
		try {
			for (ContentValues cv : values) {
				// A failed row is skipped without ending the transaction; only successes are
				// counted.
				if (insert(db, table, cv) >= 0) {
					count++;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// Observers are notified even when nothing was inserted, and no note broadcast is sent
		// here.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String table = getTable(uri);
		SQLiteDatabase db = getDB();
		if (db == null) {
			return 0;
		}
		int count = db.update(table, values, selection, selectionArgs);
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	/** Updates each row of selections.get(i) with values.get(i), in one transaction. */
	public int bulkUpdate(Uri uri, List<ContentValues> values, List<String> selections) {
		String table = getTable(uri);
		SQLiteDatabase db = getDB();
		if (db == null) {
			return 0;
		}
		int count = 0;
		db.beginTransaction();
		try {
			for (int i = 0; i < values.size(); i++) {
				// Selections are raw SQL with no arguments, paired with values by index, so
				// selections must be at least as long as values.
				count += db.update(table, values.get(i), selections.get(i), null);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String table = getTable(uri);
		SQLiteDatabase db = getDB();
		if (db == null) {
			return 0;
		}
		int count = db.delete(table, selection, selectionArgs);
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		SQLiteDatabase db = getDB();
		if (db == null) {
			// With no database the batch returns an empty result array, not one result per
			// operation.
			return new ContentProviderResult[0];
		}
		db.beginTransaction();
		try {
			// super.applyBatch runs each operation through this provider's insert, update and
			// delete, which join the open transaction; an exception skips setTransactionSuccessful
			// and undoes them all.
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Tells the observers of the uri; a changed note is also broadcast, with its ID, to the
	 * editors listening for "note_EDITOR_NOTE_UPDATE".
	 */
	private void notifyChange(Uri uri, String table, ContentValues values) {
		Context ct = getContext();
		ct.getContentResolver().notifyChange(uri, null);
		// Only single inserts reach here; bulk inserts, updates and deletes of notes send no
		// broadcast.
		if (Contract.Notes.TABLE_NAME.equals(table)) {
			Intent intent = new Intent(table + "_EDITOR_NOTE_UPDATE");
			// The ID is read from the inserted values, so it is null when they hold no ID column.
			intent.putExtra("ID", values.getAsString("ID"));
			ct.sendBroadcast(intent);
		}
	}
}
