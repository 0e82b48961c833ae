/*
 * Serves the notes table from one static database, shared by every caller and opened per user.
 * connect closes any open database, opens the user's file and notifies observers of the notes URI.
 * disconnect closes it and notifies again, so open cursors re-query against the new state. query
 * and insert go through getDB and give null while no database is open or the URI is not the notes
 * path.
 */
package ruslan.research.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Research provider of the notes table (SPDataContract.Note), one database per user: connect opens
 * the user's database, disconnect closes it; while none is open, queries give null.
 */
public class SPDataProvider extends ContentProvider {

	private static final int NOTES = 1;
	private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		matcher.addURI(SPDataContract.AUTHORITY, SPDataContract.Note.CONTENT_PATH, NOTES);
	}

	private static SPDataBase dataBase;

	public static synchronized void connect(Context ct, String userID) {
		disconnect(ct);
		// For user "42" the file is research_42.db, at schema version 1.
		dataBase = new SPDataBase(ct.getApplicationContext(), "research_" + userID + ".db", null, 1);
		ct.getContentResolver().notifyChange(SPDataContract.Note.CONTENT_URI, null);
	}

	public static synchronized void disconnect(Context ct) {
		if (dataBase != null) {
			dataBase.close();
			dataBase = null;
			ct.getContentResolver().notifyChange(SPDataContract.Note.CONTENT_URI, null);
		}
	}

	public static synchronized SQLiteDatabase getDB(Context ct) {
		return dataBase == null ? null : dataBase.getWritableDatabase();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = getDB(getContext());
		if (db == null || matcher.match(uri) != NOTES) {
			return null;
		}
		Cursor cr = db.query(SPDataBase.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
		// Cursors returned here are woken by the notifications sent from connect, disconnect and
		// insert.
		cr.setNotificationUri(getContext().getContentResolver(), SPDataContract.Note.CONTENT_URI);
		return cr;
	}

	@Override
	public String getType(Uri uri) {
		return matcher.match(uri) == NOTES ? SPDataContract.Note.CONTENT_TYPE : null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = getDB(getContext());
		if (db == null || matcher.match(uri) != NOTES) {
			return null;
		}
		long id = db.insert(SPDataBase.TABLE_NAME, null, values);
		getContext().getContentResolver().notifyChange(SPDataContract.Note.CONTENT_URI, null);
		// SQLiteDatabase.insert gives -1 on failure, which becomes null. Otherwise the new row ID
		// is appended to the URI, as notes/5 for row 5.
		return id < 0 ? null : Uri.withAppendedPath(uri, String.valueOf(id));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
