/*
 * Declares a blur helper with a settable per-pixel BlurCallback. fastblur returns null for any
 * input, so callers must handle a null result.
 */
package ru.selrotor.user.uiutils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;

public class Blur {

	private int h,w;
	private static final String TAG = "Blur";
	private BlurCallback callback;
	
	public void setCallback(BlurCallback mCallback)
	{
		this.callback = mCallback;
	}
	
	@SuppressLint("NewApi")
	public Bitmap fastblur(Context context, Bitmap sentBitmap, int radius) {
	    return null;
	}
	
	public static interface BlurCallback
	{
		public void sendPixel(int x, int y);
	}
}
