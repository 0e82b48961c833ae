package ru.selrotor.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that turns its content against the device rotation, so icons stay upright while the
 * camera screen keeps one orientation.
 */
public class RotateImageView extends ImageView {

	private static final int ANIMATION_MS = 200;

	public RotateImageView(Context context) {
		super(context);
	}

	public RotateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOrientation(int degrees, boolean animate) {
		// Cancels a running turn first, else it would end at the old angle after this call.
		animate().cancel();
		if (animate) {
			// Negated so the content turns back against the device: 90 gives -90.
			animate().rotation(-degrees).setDuration(ANIMATION_MS).start();
		} else {
			setRotation(-degrees);
		}
	}

	public void setBitmap(Bitmap bitmap) {
		setImageBitmap(bitmap);
	}
}
