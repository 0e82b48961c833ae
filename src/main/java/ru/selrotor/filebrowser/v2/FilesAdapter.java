/*
 * Binds MediaStore rows to grid cells that show a thumbnail of each file. newView inflates a cell
 * and attaches a ViewHolder as the view's tag. bindView is called with the cursor at the row to
 * show; it gets that holder back and rebuilds its FileInfo, so a recycled cell holds the file it
 * currently displays.
 */
package ru.selrotor.filebrowser.v2;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ru.bossnote.R;
import ru.selrotor.application.SPApplication;
import ru.selrotor.imageloader.SPImageLoader;

public class FilesAdapter extends CursorAdapter {
	@SuppressWarnings("unused")
	private final static String LOG_TAG = FilesAdapter.class.getSimpleName();
	
	//multi selection flag
	private boolean multiselect;

	public FilesAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder.get(view).fill(cursor);
		
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.sp_filebrowser_files_item, parent, false);
		new ViewHolder(view);
		return view;
	}
	
	/**
	 * Flips the flag and asks the grid to redraw its visible cells.
	 */
	public void toggleMultiselect() {
		multiselect = !multiselect;
		notifyDataSetChanged();
	}
	
	public boolean isMultiselect() {
		return multiselect;
	}
	
	public static class ViewHolder {
		private ImageView thumbnail;
		private SPImageLoader imageLoader;
		private FileInfo fileInfo;
		
		public ViewHolder(View view) {
			thumbnail = (ImageView)view.findViewById(R.id.filebrowser_files_item_image);
			
			view.setTag(this);
			
			imageLoader = SPApplication.getApp(view.getContext()).getImageLoader();
		}
		
		public static ViewHolder get(View view) {
			return (ViewHolder)view.getTag();
		}
		
		public void fill(Cursor cursor) {
			fileInfo = new FileInfo(cursor);
			String uri = fileInfo.path;
			// The image is requested by the file's path at the fixed size passed here.
			imageLoader.displayImage(uri, thumbnail, 128, 72);
		}
		
		public FileInfo getFileInfo() {
			return fileInfo;
		}
	}
}
