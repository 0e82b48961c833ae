/*
 * Shows an attachment of a type with no dedicated viewer as an image through the app's image
 * loader. The attachment travels as a JSON string in the fragment arguments and is parsed back in
 * onCreateView, which places a full-size ImageView in a FrameLayout and forwards taps to the
 * listener.
 */
package ru.selrotor.viewer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.gson.JsonParser;

import ru.selrotor.application.SPHelper;
import ru.selrotor.entity.note.SPAttach;
import ru.selrotor.imageloader.SPImageLoader;

/**
 * Fragment to watch for file types that not supported by chosen library
 * 
 */
public class UnsupportedFragment extends ViewerRootFragment {

    private SPAttach attachment;
    private SPImageLoader imageLoader;

    public static UnsupportedFragment getInstance(SPAttach att) {
	UnsupportedFragment fragment = new UnsupportedFragment();
	Bundle args = new Bundle();
	// Kept as JSON in the arguments so the fragment can be rebuilt from its arguments alone.
	args.putString("attachment", att.toJson().toString());
	fragment.setArguments(args);
	return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	imageLoader = SPHelper.getApp(getActivity()).getImageLoader();
	attachment = SPAttach.parse(new JsonParser().parse(getArguments().getString("attachment")).getAsJsonObject());
	FrameLayout container2 = new FrameLayout(getActivity());
	ImageView view = new ImageView(getActivity());

	BitmapFactory.Options options = new BitmapFactory.Options();
	options.inPreferredConfig = Bitmap.Config.ARGB_8888;

	int viewWidth;
	int viewHeight;
	Point outSize = new Point();
	// The display size is passed to the loader as the target width and height for the image.
	getActivity().getWindowManager().getDefaultDisplay().getSize(outSize);
	viewWidth = outSize.x;
	viewHeight = outSize.y;

	container2.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	imageLoader.displayImage(attachment, 2, view, options, viewWidth, viewHeight);
	view.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		// The listener is set in onAttach, but the check keeps a tap from failing if it was later
		// cleared through setOnTapListener.
		if (onTapListener != null)
		    onTapListener.onTap();
	    }
	});
	return container2;
    }
}
