package ru.selrotor.viewer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.gson.JsonParser;

import ru.selrotor.application.SPHelper;
import ru.selrotor.entity.note.SPAttach;
import ru.selrotor.imageloader.SPImageLoader;
import ru.selrotor.imageloader.SPImageUtils;

/**
 * One image page: an attachment's preview (view 2) in the attachment viewer, or a local file in
 * the camera's photo viewer. Taps go to the host when it is an OnFragmentTapListener.
 */
public class ImageFragment extends Fragment {

	private static final String KEY_ATTACHMENT = "attachment";
	private static final String KEY_PATH = "path";

	/**
	 * The arguments hold either the attachment's JSON or a local path. onCreateView picks the
	 * source by which key is present.
	 */
	public static Fragment newInstance(SPAttach attachment) {
		Bundle args = new Bundle();
		args.putString(KEY_ATTACHMENT, attachment.toJson().toString());
		ImageFragment fragment = new ImageFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public static Fragment newInstance(String localPath) {
		Bundle args = new Bundle();
		args.putString(KEY_PATH, localPath);
		ImageFragment fragment = new ImageFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		SPImageLoader imageLoader = SPHelper.getApp(getActivity()).getImageLoader();
		FrameLayout frame = new FrameLayout(getActivity());
		ImageView view = new ImageView(getActivity());
		frame.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// The loader gets the display size in pixels as the size to show the image at.
		Point size = new Point();
		getActivity().getWindowManager().getDefaultDisplay().getSize(size);
		Bundle args = getArguments();
		if (args.containsKey(KEY_ATTACHMENT)) {
			SPAttach attachment = SPAttach.parse(new JsonParser().parse(args.getString(KEY_ATTACHMENT)).getAsJsonObject());
			BitmapFactory.Options options = new BitmapFactory.Options();
			// ARGB_8888 takes 4 bytes per pixel, so a 1080x1920 image needs about 8.3 MB.
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			imageLoader.displayImage(attachment, 2, view, options, size.x, size.y);
		} else {
			String path = args.getString(KEY_PATH);
			// A local file is turned by its EXIF orientation, in degrees.
			imageLoader.displayImage(path, view, SPImageUtils.getOrientationDegreeFromExif(path), size.x, size.y);
		}
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A detached fragment's null activity fails this check, so the tap is dropped. A
				// host that is not an OnFragmentTapListener gets no taps.
				if (getActivity() instanceof OnFragmentTapListener) {
					((OnFragmentTapListener) getActivity()).onTap();
				}
			}
		});
		return frame;
	}
}
