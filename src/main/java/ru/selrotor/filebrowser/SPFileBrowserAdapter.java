/*
 * Renders one grid cell per entry of the parallel name and path lists supplied by SPFileBrowser.
 * Each cell shows a folder icon, an image thumbnail loaded through SPImageLoader, or no icon, plus
 * the name. A cell's selection overlay shows only when the parent grid is in multiple-choice mode
 * with that position checked, so redrawing the grid after a choice change updates the overlays.
 */
package ru.selrotor.filebrowser;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import ru.bossnote.R;
import ru.selrotor.files.SPFileUtils;
import ru.selrotor.imageloader.SPImageLoader;

public class SPFileBrowserAdapter extends BaseAdapter {

	private final String TAG = "SPFileBrowserAdapter";

	private Context mContext;
	private List<String> paths = null;
	private List<String> names = null;
	private Activity activity;
	private SPImageLoader imageLoader;
	private final int numColumns = 3;
	
	/**
	 * Keeps references to the given lists, not copies, so changes the caller makes to them show up
	 * in this adapter.
	 */
	public SPFileBrowserAdapter(Context c, List<String> item, List<String> paths, SPImageLoader imageLoader) {
		mContext = c;
		names = item;
		this.paths = paths;
		this.imageLoader = imageLoader;
		initDisplayOptions();
	}

	void initDisplayOptions() {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inScaled = false;
	}
	
	@Override
	public int getCount() {
		// The names list sets the count, so paths must be at least as long.
		return names.size();
	}

	/**
	 * Items are addressed only by position; the activity reads filePaths directly.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB) 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.d(TAG, "getView " + position + ", convertView = " + convertView);
		
		// Reuses a recycled cell when one is given. Inflating with attach set to false lets the
		// grid add the view itself.
		if (convertView == null)
			convertView = LayoutInflater.from(mContext).inflate(R.layout.filebrowser_checkable_grid_item, parent, false);

		ImageView imageView = (ImageView) convertView.findViewById(R.id.icon);
		TextView textView = (TextView) convertView.findViewById(R.id.label);
		ImageView bgr = (ImageView) convertView.findViewById(R.id.selector_view);
		
		textView.setText(names.get(position));
		
		File file = new File(paths.get(position));
		
		// Directories get the folder icon unless their label is "Home" or "../", in which case
		// they fall through to the extension check.
		if (file.isDirectory() && !names.get(position).equals("Home") && !names.get(position).equals("../")) {
			imageView.setImageResource(R.drawable.folder_icon);
		} else {
			String ext = SPFileUtils.getFileExtension(file.getAbsolutePath());
			// Only lowercase jpg, jpeg, png and gif get a thumbnail, requested at 70 by 70 from
			// the shared image loader. Every other case clears the drawable so a recycled cell
			// doesn't keep an old image.
			if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("gif")) {
				imageLoader.displayImage(file.getAbsolutePath(),
						imageView, 
						70, 
						70);
			} else {
				imageView.setImageDrawable(null);
			}
		}
		
		// The parent must be a GridViewCompat. Choice state is read from it on each bind instead
		// of being stored in the adapter.
		GridViewCompat gvc = (GridViewCompat) parent;
		if (gvc.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
			SparseBooleanArray checkArray = gvc.getCheckedItemPositions();
			Log.d(TAG, "for item indexed as " + position + " checkedState is " + checkArray.get(position));
			if (checkArray != null) {
				if(checkArray.get(position)) {
					Log.d(TAG, "setting view " + position + " checked");
					bgr.setVisibility(View.VISIBLE);
				} else bgr.setVisibility(View.GONE);
			}
		} else bgr.setVisibility(View.GONE);
		
		return convertView;
	}

}
