/*
 * Binds media-store folder rows to grid cells. newView inflates a cell and attaches a ViewHolder
 * as its tag, and bindView fetches that holder and lets it fill the cell from the current cursor
 * row. The fileType set from outside decides which column names the row is read with. It also
 * decides which folder key is saved in the holder's info Bundle, which a click handler can later
 * read back from the view.
 */
package ru.selrotor.filebrowser.v2;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import params.EMP;

import ru.bossnote.R;
import ru.selrotor.application.SPApplication;
import ru.selrotor.imageloader.SPImageLoader;

public class FoldersAdapter extends CursorAdapter {
	private static final String LOG_TAG = FoldersAdapter.class.getSimpleName();
	
	/**
	 * Must be set before the first bind, because fill switches on it and a switch on a null enum
	 * throws.
	 */
	private FileType fileType;
	
	public FoldersAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
	}

	@Override
	public void bindView(View convertView, Context context, Cursor cursor) {
		// Relies on the holder that newView attached as the view's tag, so only views made by
		// newView can be bound here.
		ViewHolder.get(convertView).fill(cursor, fileType);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.sp_filebrowser_folders_item, parent, false);
        // The constructor stores itself with setTag, so the instance need not be kept here.
        new ViewHolder(view);
        
        return view;
	}
	
	public void setFileType(FileType value) {
		fileType = value;
	}
	
	/**
	 * Hands back the previous cursor without closing it, leaving that cursor to its owner.
	 */
	@Override
	public Cursor swapCursor(Cursor newCursor) {
		return super.swapCursor(newCursor);
	}
	
	/**
	 * Class, that hold file folder thumbnail and name view at GridView item
	 */
	public static class ViewHolder {
		/**
		 * Key of the folder last bound to this cell. It is refilled on every bind, so a reader
		 * sees only the current row's folder.
		 */
		public Bundle info;
		private TextView title;
		private ImageView thumbnail;
		private SPImageLoader imageLoader;
		
		public static ViewHolder get(View convertView) {
			return (ViewHolder) convertView.getTag();
		}
		
		public ViewHolder(View convertView) {
			imageLoader = SPApplication.getApp(convertView.getContext()).getImageLoader();
			title = (TextView) convertView.findViewById(R.id.filebrowser_folders_item_name);
			thumbnail = (ImageView) convertView.findViewById(R.id.filebrowser_folder_item_thumbnail);
			info = new Bundle();
			
			convertView.setTag(this);
		}
		
		public void fill(Cursor cursor, FileType fileType) {
			String thumbnailUrl = cursor.getString(
					cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
			// Clears the previous row's picture, since a recycled cell would otherwise show it
			// until the new load ends.
			thumbnail.setImageBitmap(null);
			int t_w = thumbnail.getLayoutParams().width;
			int t_h = thumbnail.getLayoutParams().height;
			EMP.d(LOG_TAG, "thumbnail size: " + t_w + "x" + t_h);
			
			// Loads the row's file path as the folder thumbnail at a fixed 360 by 225 request
			// size; the layout size read above is only logged.
			imageLoader.displayImage(
					thumbnailUrl, thumbnail,
					360, 225);
			String folderNameColumn = "";
			
			// Cleared so that a key from an earlier type, such as an audio ALBUM_ID, does not
			// linger; for ALL the bundle stays empty.
			info.clear();
			
			switch (fileType) {
			case IMAGE:
				folderNameColumn = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME;
				info.putString(MediaStore.Images.ImageColumns.BUCKET_ID,
						cursor.getString(
								cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID)));
				break;
			case AUDIO:
				folderNameColumn = MediaStore.Audio.AudioColumns.ALBUM;
				info.putInt(MediaStore.Audio.AudioColumns.ALBUM_ID,
						cursor.getInt(
								cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID)));
				break;
			case VIDEO:
				folderNameColumn = MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME;
				info.putString(MediaStore.Video.VideoColumns.BUCKET_ID,
						cursor.getString(
								cursor.getColumnIndex(MediaStore.Video.VideoColumns.BUCKET_ID)));
				break;
			case ALL:
				// ALL rows come from the files query, which has no display-name column; this reads
				// the PARENT column, so the title shows the parent's id value.
				folderNameColumn = "parent";
			}
			title.setText(cursor.getString(cursor.getColumnIndex(folderNameColumn)));
		}
	}
}
