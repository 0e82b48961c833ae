package ru.selrotor.ticket.bagreport;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

import ru.selrotor.imageloader.SPImageLoader;

/**
 * Thumbnails of the report's attached pictures, one square image per path.
 */
public class SPImageAdapter extends BaseAdapter {

	private static final int THUMB_SIZE = 125;

	private Context ct;
	public List<String> imagePaths;
	private SPImageLoader imageLoader;

	public SPImageAdapter(Context ct, List<String> imagePaths, SPImageLoader imageLoader) {
		this.ct = ct;
		this.imagePaths = imagePaths;
		this.imageLoader = imageLoader;
	}

	@Override
	public int getCount() {
		return imagePaths.size();
	}

	@Override
	public Object getItem(int position) {
		return imagePaths.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(ct);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		imageLoader.displayImage(imagePaths.get(position), imageView, THUMB_SIZE, THUMB_SIZE);
		return imageView;
	}
}
