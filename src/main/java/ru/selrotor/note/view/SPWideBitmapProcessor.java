/*
 * Scales a bitmap to the border width, keeping its aspect ratio, then keeps only its top rows up
 * to the border height. For example, a 400x300 image with a 200x100 border becomes 200x150 and is
 * cropped to 200x100; shorter results keep their height.
 */
package ru.selrotor.note.view;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.process.BitmapProcessor;

public class SPWideBitmapProcessor implements BitmapProcessor {

	int borderWidth;
	int borderHeight;

	public SPWideBitmapProcessor(int widthM, int heightM) {
		borderWidth = widthM;
		borderHeight = heightM;
	}

	@Override
	public Bitmap process(Bitmap bitmap) {
		double scale = (double) borderWidth / (double) bitmap.getWidth();

		int newWidth = borderWidth;
		int newHeigth = (int) (bitmap.getHeight() * scale);

		Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth,
				newHeigth, false);

		int cropHeigth = newHeigth > borderHeight ? borderHeight : newHeigth;

		Bitmap cropedBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0,
				scaledBitmap.getWidth(), cropHeigth);

		bitmap = cropedBitmap;

		return bitmap;
	}

}
