/*
 * Presents a media cursor as one row per distinct PARENT value. The constructor walks every
 * underlying row once and records, in index, the position of the first row seen for each parent,
 * so count shrinks to the number of folders. Every move call then maps a virtual position through
 * index onto the wrapped cursor, and pos tracks the virtual position that getPosition reports.
 */
package ru.selrotor.filebrowser.v2;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;

import params.EMP;

public class FoldersCursorWrapper extends CursorWrapper {
	
	
	/**
	 * index[i] is the underlying row of the i-th folder; only the first count slots are filled.
	 */
	private int[] index;
	/**
	 * Parents already seen; contains is a linear scan, so the walk costs rows times folders.
	 */
	private ArrayList<Integer> folders;
	private int count = 0;
	private int pos = 0;

	public FoldersCursorWrapper(Cursor cursor) {
		super(cursor);
		count = super.getCount();
		index = new int[count];
		folders = new ArrayList<Integer>();
		
		pos = 0;
		EMP.d("folders", "count: " + count);
		// Keep only the first row of every parent folder
		while (cursor.moveToNext()) {
			EMP.d("folders", "i: " + cursor.getPosition());
			int parent = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.PARENT));
			EMP.d("folders", "parent: " + parent);
			// For parents 5,5,7,5,9 in rows 0 to 4, this keeps rows 0, 2 and 4, giving index
			// {0,2,4} and count 3.
			if (!folders.contains(parent)) {
				folders.add(parent);
				index[pos] = cursor.getPosition();
				pos++;
			}
			Uri uri = Uri.parse(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA)));
			String mime = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE));
			EMP.d("folders", "uri: " + uri + ", mime: " + mime);
			uri.getPathSegments();
			count = pos;
		}
		// super.moveToFirst puts the wrapped cursor on row 0, which is index[0] whenever any row
		// exists, so it matches virtual position 0.
		pos = 0;
		super.moveToFirst();
	}
	
	@Override
	public boolean move(int offset) {
		// Offsets apply to the virtual position, not the underlying one; a failed move leaves pos
		// unchanged.
		return moveToPosition(pos + offset);
	}
	
	@Override
	public boolean moveToNext() {
		return moveToPosition(pos + 1);
	}
	
	@Override
	public boolean moveToPrevious() {
		return moveToPosition(pos -1);
	}
	
	@Override
	public boolean moveToFirst() {
		return moveToPosition(0);
	}
	
	@Override
	public boolean moveToLast() {
		return moveToPosition(count -1);
	}
	
	@Override
	public boolean moveToPosition(int position) {
		// Positions outside 0..count-1 are rejected before index is read, so out-of-range values
		// return false instead of throwing.
		boolean moved = ((position < count) && (position >= 0) && 
				(index[position] >= 0) && (index[position] <= super.getCount())) ?
						super.moveToPosition(index[position]) : false;
		if (moved) {
			pos = position;
		}
		return moved;
	}

	/**
	 * @return the count
	 */
	@Override
	public int getCount() {
		return count;
	}
	
	@Override
	public int getPosition() {
		return pos;
	}

	/**
	 * Identifies a folder by its PARENT value; two instances are equal when those values match.
	 */
	static public class Folder {
		int index;
		
		public Folder(Cursor cursor) {
			index = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.PARENT));
		}
		
		@Override
		public boolean equals(Object o) {
			if (o != null) {
				if (o instanceof Folder) {
					Folder f = (Folder) o;
					return index == f.index;
				}
			}
			return false;
		}
	}
}
