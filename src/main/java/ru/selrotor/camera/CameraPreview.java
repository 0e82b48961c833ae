package ru.selrotor.camera;

import android.content.Context;
import android.view.SurfaceView;

/**
 * The surface the camera draws its preview on; CameraActivity listens to its holder and opens the
 * camera once the surface exists.
 */
public class CameraPreview extends SurfaceView {

	/**
	 * Made in code only: inflating from a layout needs a (Context, AttributeSet) constructor.
	 */
	public CameraPreview(Context context) {
		super(context);
	}
}
