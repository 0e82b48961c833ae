/*
 * Robolectric test that takes one shot with the in-app camera and checks what comes back. It
 * registers a back-facing camera and tells the preview surface it was created by hand. It then
 * presses capture, completes autofocus through the camera's shadow and lets the main looper run.
 * Finally it presses done and expects RESULT_OK with exactly one path that exists on disk.
 */
package ru.selrotor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import ru.bossnote.R;

/** The in-app camera: a shot comes back as a path. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

	@Test
	public void aShotTakenComesBackInThePathList() throws Exception {
		// Registering a back-facing camera at index 0 gives the activity a device to open under
		// Robolectric.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
		CameraPreview preview = (CameraPreview) ((FrameLayout) camera.findViewById(R.id.camera_preview)).getChildAt(0);
		// Robolectric creates no real surface, so each callback registered on the fake holder is
		// told by hand that its surface was created.
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(preview)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}

		camera.findViewById(R.id.button_capture).performClick();
		// The activity's field camera holds an object whose mCamera field is the
		// android.hardware.Camera; reflection reaches it so its shadow can fire the autofocus
		// callback with success.
		Camera device = ReflectionHelpers.getField(ReflectionHelpers.getField(camera, "camera"), "mCamera");
		shadowOf(device).invokeAutoFocusCallback(true, device);
		// Advancing the main looper by one second lets anything posted in that time run before
		// done is pressed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		camera.findViewById(R.id.cam_done_btn).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		ArrayList<String> paths = shadowOf(camera).getResultIntent().getStringArrayListExtra(CameraActivity.PATH);
		assertEquals(1, paths.size());
		assertTrue(new File(paths.get(0)).exists());
	}
}
