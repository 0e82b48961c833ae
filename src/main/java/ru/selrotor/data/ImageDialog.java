/*
 * Dialog fragment whose whole content is one image view, built in code, that shows the bitmap held
 * in bmp.
 */
package ru.selrotor.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ImageDialog extends DialogFragment {

	/**
	 * Package-visible fields, assigned by the caller before the dialog is shown; onCreateView
	 * reads both.
	 */
	Bitmap bmp;
	Context ct;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Falls back to the inflater's context when ct is unset.
		ImageView iv = new ImageView(ct != null ? ct : inflater.getContext());
		// A null bmp leaves the image view empty.
		iv.setImageBitmap(bmp);
		return iv;
	}
}
