/*
 * Shows a list of image file paths full screen in a swipeable pager. open packs the paths and the
 * start index into intent extras, onCreate reads them back, and the adapter builds one
 * ImageFragment per path. getOrientation reads a photo's EXIF rotation through CameraHelper.
 */
package ru.selrotor.camera;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;

import java.util.ArrayList;

import ru.bossnote.R;
import ru.selrotor.application.SPRootActivity;
import ru.selrotor.viewer.ImageFragment;

public class PhotoActivity extends SPRootActivity {

	private static final String PATHS = "paths";
	private static final String POSITION = "position";
	private ViewPager pager;
	private ImageFragmentAdapter adapter;
	private final String TAG = "PhotoActivity";

	public static void open(Context context, ArrayList<String> urls, int position) {
		Intent intent = new Intent(context, PhotoActivity.class);
		intent.putStringArrayListExtra(PATHS, urls);
		intent.putExtra(POSITION, position);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sp_camera_fullscreen_viewer);

		Intent intent = getIntent();
		ArrayList<String> urls = intent.getStringArrayListExtra(PATHS);
		// Without a position extra the pager starts at the first image.
		int position = intent.getIntExtra(POSITION, 0);

		pager = (ViewPager) findViewById(R.id.photo_viewer_pager);
		adapter = new ImageFragmentAdapter(getSupportFragmentManager(), urls);
		pager.setAdapter(adapter);
		// Set after the adapter, because the pager has no pages before that; ViewPager clamps an
		// index past the end to the last page.
		pager.setCurrentItem(position);
	}

	/**
	 * newDegree is always 0, so only the first branch can apply: EXIF 270 becomes 90, while 0, 90
	 * and 180 come back unchanged.
	 */
	public int getOrientation(Context context, Uri photoUri) {
		int oldDegree = CameraHelper.getOrientationDegreeFromExif(photoUri.getPath());
		Log.d(TAG, "oldDegree = " + oldDegree);
		int newDegree = 0;

		if (oldDegree == 270 && newDegree == 0)
			oldDegree = 90;
		else if (oldDegree == 0 && newDegree == 270)
			oldDegree = -90;
		return oldDegree;

	}

	/**
	 * Page count is the list size, and each position gets a new ImageFragment for its path; the
	 * adapter keeps the list it was given.
	 */
	private class ImageFragmentAdapter extends FragmentStatePagerAdapter {

		private ArrayList<String> paths;

		public ImageFragmentAdapter(FragmentManager fm, ArrayList<String> paths) {
			super(fm);
			this.paths = paths;
		}

		@Override
		public Fragment getItem(int position) {
			return ImageFragment.newInstance(paths.get(position));
		}

		@Override
		public int getCount() {
			return paths.size();
		}
	}
}
