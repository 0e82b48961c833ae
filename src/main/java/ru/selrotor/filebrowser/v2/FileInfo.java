/*
 * Holds an immutable copy of one MediaStore row, read from the cursor's current position; the
 * cursor must contain all seven columns read here. Two instances are equal when their paths are
 * equal, and two null paths count as equal.
 */
package ru.selrotor.filebrowser.v2;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.provider.MediaStore.Images.Media;

public class FileInfo {
	public final long
		dateAdded,
		dateModified,
		size;
	public final String
		path,
		displayName,
		mimeType,
		title;
	
	@SuppressLint("InlinedApi")
	public FileInfo(final Cursor cursor) {
		// Column indexes are looked up by name, so the projection's column order does not matter.
		this.path = cursor.getString(cursor.getColumnIndex(Media.DATA));
		this.dateAdded = cursor.getLong(cursor.getColumnIndex(Media.DATE_ADDED));
		this.dateModified = cursor.getLong(cursor.getColumnIndex(Media.DATE_MODIFIED));
		this.displayName = cursor.getString(cursor.getColumnIndex(Media.DISPLAY_NAME));
		this.size = cursor.getLong(cursor.getColumnIndex(Media.SIZE));
		this.mimeType = cursor.getString(cursor.getColumnIndex(Media.MIME_TYPE));
		this.title = cursor.getString(cursor.getColumnIndex(Media.TITLE));
	}
	
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		
		if(o instanceof FileInfo) {
			FileInfo fi = (FileInfo)o;
			result = path == null ? fi.path == null : path.equals(fi.path);
		}

		return result;
	}
}
