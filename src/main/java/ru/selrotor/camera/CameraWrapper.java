/*
 * Drives one android.hardware.Camera: openCamera opens it, builds a CameraParameters helper and
 * sets the preview's display orientation, and every later method dereferences mCamera or params_2,
 * so it must succeed first. A shot goes through takePicture, which puts JPEG quality, rotation and
 * GPS into the parameters. The camera then hands the JPEG to onPictureTaken, which saves it to a
 * file and adds EXIF orientation and GPS tags. Autofocus retries in macro mode and then falls back
 * to EDOF. Results and errors go out through the optional ICameraListener.
 */
package ru.selrotor.camera;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import params.Ant;

public class CameraWrapper implements Camera.PictureCallback {
	private static final String TAG = "CameraWrapper";
	// set this to true if need to write exif tags by itself
	private boolean appendEXIF = true;

	private Camera mCamera = null;
	private ICameraListener mCameraListener = null;

	/**
	 * EXIF orientation constant from the latest takePicture call, read back in createEXIFData when
	 * the JPEG arrives.
	 */
	private int currExifOrientation = ExifInterface.ORIENTATION_NORMAL;

	/**
	 * Null until openCamera succeeds; its own params_2 field is the raw Camera.Parameters edited
	 * throughout this class.
	 */
	public CameraParameters params_2;

	/**
	 * ActivityInfo screen-orientation constant chosen by determineDisplayOrientation and passed to
	 * the CameraParameters constructor.
	 */
	private int defaultOrientation;
	/**
	 * Degrees last given to setDisplayOrientation (0, 90, 180 or 270), also used to undo the
	 * display rotation in the EXIF orientation tag.
	 */
	private int defaultDisplayRotation = 0;

	/**
	 * Set only in takePicture; if a later shot gets no location they keep the earlier values, and
	 * createEXIFData writes whatever they hold, reading 0,0 as no fix.
	 */
	private double lat;
	private double lon;

	/**
	 * Set by openCamera and cleared by closeCamera; onPictureTaken needs it to get the output
	 * file.
	 */
	private Context context;

	/**
	 * Returns true only when opening, parameter setup and orientation all finish without an
	 * exception; any exception is logged (if it has a message) and gives false.
	 */
	public boolean openCamera(Activity activity, IParametersUpdateListener params_listener, View viewToMeasure,
			int cameraId) {
		boolean result = false;
		try {
			Ant.d("CameraActivity", "try open camera " + cameraId);
			mCamera = Camera.open(cameraId);
			Ant.d("CameraActivity", "opened camera " + cameraId);
			// defaultOrientation here still holds the value from the previous
			// determineDisplayOrientation call, 0 on the first open, because that call comes next.
			params_2 = new CameraParameters(defaultOrientation, activity, viewToMeasure, params_listener, mCamera,
					cameraId);
			Ant.d("CameraActivity", "done with params!");
			// Must come after Camera.open, because it calls mCamera.setDisplayOrientation.
			determineDisplayOrientation(activity);
			context = activity;
			result = true;
		} catch (Exception e) {
			if (e.getMessage() != null) {
				Ant.d(TAG, e.getMessage());
			}
		}
		return result;
	}

	public void closeCamera() {
		if (mCamera != null) {
			// Preview is stopped before release; nulling mCamera makes isOpened false and lets a
			// second call do nothing.
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		context=null;
	}

	public boolean isOpened() {
		return mCamera != null;
	}

	/**
	 * With needFocus one autofocus pass runs and the shot is taken from its callback whatever the
	 * result, so a failed focus still takes a picture.
	 */
	public void takePicture(final int exifOrientation, final LocationInfo currLocation, boolean needFocus) {
		if (!needFocus) {
			takePicture(exifOrientation, currLocation);
		} else {
			mCamera.autoFocus(new Camera.AutoFocusCallback() {

				@Override
				public void onAutoFocus(boolean success, Camera camera) {
					Ant.d(TAG, "autofocus for taking picture result = " + success);

					takePicture(exifOrientation, currLocation);
				}
			});
		}
	}

	private void takePicture(final int exifOrientation, final LocationInfo currLocation) {
		// setup desired picture parameters
		currExifOrientation = exifOrientation;

		if (appendEXIF) {
			// Each parameter change is followed by requestUpdate on the helper before the next
			// step.
			params_2.params_2.setJpegQuality(85);
			params_2.requestUpdate();

			params_2.setRotation(CameraHelper.getDegreesFromEXIF(exifOrientation));

			Log.d(TAG, "exifOrientation = " + currExifOrientation);
			params_2.requestUpdate();

			Log.d(TAG, "remove old latlng");

			params_2.requestUpdate();

			if (currLocation!=null) {
				// Coordinates are set only when the parameter set already has a gps-latitude
				// value.
				if (params_2.params_2.get("gps-latitude")!=null) {
					lat = currLocation.lastLat;
					lon = currLocation.lastLong;

					// A fix counts when either coordinate is non-zero, e.g. lat 0, lon 37.6 is
					// kept; only exactly 0,0 is skipped.
					boolean hasLatLng = (lat != 0|| lon != 0) ? true : false;

					if (hasLatLng) {
						String ks = String.valueOf(lat);
						String ks1 = String.valueOf(lon);

						Ant.d(TAG, "hasLatLng " + ks + ", " + ks1);
						params_2.params_2.setGpsLatitude(lat);
						params_2.params_2.setGpsLongitude(lon);
					}
				}
			}
			params_2.getPictureSize();
			params_2.requestUpdate();
		}

		// Shutter and raw callbacks are null, so only onPictureTaken gets data, as JPEG.
		mCamera.takePicture(null, null, this);
	}

	public void setParameters(Camera.Parameters params) {
		mCamera.setParameters(params);
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		String fn;
		File pictureFile = CameraHelper.getOutputMediaFile(context);
		// Without a file it returns early, and the listener hears nothing.
		if (pictureFile == null) {
			Ant.d(TAG, "Error creating media file, check storage permissions: ");
			return;
		}
		fn = pictureFile.getAbsolutePath();

		try {
			FileOutputStream fos = new FileOutputStream(pictureFile);
			fos.write(data);
			fos.close();
		} catch (FileNotFoundException e) {
			Ant.d(TAG, "File not found: " + e.getMessage());
			// After a write error the method goes on to the EXIF step and showImageFullscreen.
			saveError();
		} catch (IOException e) {
			Ant.d(TAG, "Error accessing file: " + e.getMessage());
			saveError();
		}

		// EXIF is added after the bytes are written, by reopening the saved file.
		createEXIFData(pictureFile);

		Ant.d(TAG, "get Exif orientation: " + CameraHelper.getOrientationDegreeFromExif(pictureFile.getPath()));

		Ant.d(TAG, "save to " + pictureFile.getAbsolutePath());
		showImageFullscreen(fn);
	}

	private void createEXIFData(File f) {

		try {
			ExifInterface exif2 = new ExifInterface(f.getPath());
			// Latitude and longitude are stored unsigned; the hemisphere goes in the REF tags,
			// e.g. -33.9 becomes S.
			if (lat != 0 || lon != 0) {
				exif2.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toExifDms(lat));
				exif2.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, lat < 0 ? "S" : "N");
				exif2.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toExifDms(lon));
				exif2.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lon < 0 ? "W" : "E");
			}
			exif2.setAttribute(ExifInterface.TAG_ORIENTATION,
					String.valueOf(CameraHelper.revertEXIFOrientation(currExifOrientation, defaultDisplayRotation)));
			exif2.saveAttributes();
		} catch (IOException e) {
			Log.e(TAG, "failed at open img file to adding exif attrs");
			e.printStackTrace();
		}

	}

	/**
	 * Truncates to EXIF rational degrees, minutes and thousandths of seconds: 55.7558 gives 55,
	 * then 0.7558*60=45.348 gives 45, then 0.348*60=20.88 gives about 20880, so
	 * "55/1,45/1,20880/1000".
	 */
	private static String toExifDms(double value) {
		value = Math.abs(value);
		int deg = (int) value;
		value = (value - deg) * 60;
		int min = (int) value;
		value = (value - min) * 60;
		int sec = (int) (value * 1000);
		return deg + "/1," + min + "/1," + sec + "/1000";
	}

	/**
	 * Synchronized so two calls cannot interleave; the running preview is stopped before the
	 * surface is rebound, and nothing happens while the camera is closed.
	 */
	public synchronized void startCameraPreview(CameraPreview camPreview) {
		if (mCamera != null) {
			mCamera.stopPreview();

			try {
				mCamera.setPreviewDisplay(camPreview.getHolder());
				mCamera.startPreview();
			} catch (Exception e) {
				Log.e(TAG, "Can't start camera preview due to Exception", e);
			}
		}
	}

	public void determineDisplayOrientation(Context ctx) {
		int rotate = 0; // degree
		int orientation = 0; // screen orientation

		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		int rotation = wm.getDefaultDisplay().getRotation();
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		Log.d(TAG, "Display pixels: " + dm.widthPixels + "x" + dm.heightPixels + "|Rotation:" + rotation);

		// devices whose natural orientation is landscape report rotation shifted by one step
		if ((((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180)) && (dm.widthPixels > dm.heightPixels))
				|| (((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270)) && (dm.widthPixels < dm.heightPixels))) {
			// Surface constants run 0 to 3, so ROTATION_270 wraps to ROTATION_0; e.g. a
			// landscape-natural device reporting ROTATION_0 at 1280x800 is handled as ROTATION_90.
			rotation++;
			if (rotation > Surface.ROTATION_270) {
				rotation = Surface.ROTATION_0;
			}
		}

		Log.d(TAG, "current rotation = " + rotation);

		// Maps rotation 0, 90, 180 and 270 to preview degrees 90, 0, 270 and 180 along with a
		// matching screen orientation.
		switch (rotation) {
		case Surface.ROTATION_0:
			rotate = 90;
			orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			break;
		case Surface.ROTATION_90:
			rotate = 0;
			// Above SDK 8 the sensor and reverse constants are used; older releases get the plain
			// constant and the listener is asked to apply it, which the ROTATION_0 case never
			// does.
			if (Build.VERSION.SDK_INT > 8) {
				orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
			} else {
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				requestOrientationChange(orientation);
			}
			break;
		case Surface.ROTATION_180:
			rotate = 270;
			if (Build.VERSION.SDK_INT > 8) {
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			} else {
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				requestOrientationChange(orientation);
			}
			break;
		case Surface.ROTATION_270:
			rotate = 180;
			if (Build.VERSION.SDK_INT > 8) {
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			} else {
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				requestOrientationChange(orientation);
			}
			break;
		}

		defaultDisplayRotation = rotate;
		defaultOrientation = orientation;

		try {
			Log.d(TAG, "Rotation: " + rotation + "|Degree:" + rotate + "|Orientation:" + orientation);
			mCamera.setDisplayOrientation(rotate);
		} catch (RuntimeException e) {
			// The degrees and orientation fields are already stored, so the other code still uses
			// them.
			Toast.makeText(ctx, "Failed setting preview orientation.", Toast.LENGTH_LONG).show();
		}
	}

	public void focusArea(Rect focusRect) {
		// Any autofocus still running is cancelled before a new pass starts.
		mCamera.cancelAutoFocus();

		autoFocus(focusRect);
	}

	public void autoFocus(final Rect focusRect) {
		params_2.changeFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

		params_2.focusArea(focusRect);
		params_2.requestUpdate();

		// on failure retry in macro mode, then fall back to EDOF
		mCamera.autoFocus(new Camera.AutoFocusCallback() {

			@Override
			public void onAutoFocus(boolean success, Camera camera) {
				Ant.d(TAG, "autofocus result = " + success);
				if (success) {
					// Once focus locks, the mode moves to FIXED.
					params_2.changeFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
					params_2.requestUpdate();
				} else {
					mCamera.cancelAutoFocus();
					params_2.changeFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
					params_2.focusArea(focusRect);
					mCamera.autoFocus(new Camera.AutoFocusCallback() {

						@Override
						public void onAutoFocus(boolean success, Camera camera) {
							Ant.d(TAG, "autofocus result = " + success);
							if (success) {
								params_2.changeFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
								params_2.requestUpdate();
							} else {
								// After the second failure EDOF is set and no further autofocus is
								// started.
								mCamera.cancelAutoFocus();
								params_2.focusArea(focusRect);
								
								params_2.changeFocusMode(Camera.Parameters.FOCUS_MODE_EDOF);
								params_2.requestUpdate();
							}
						}
					});
				}
			}
		});
	}

	public void setCameraListener(ICameraListener listener) {
		mCameraListener = listener;
	}

	private void requestOrientationChange(int ori) {
		// With no listener set the request is dropped silently; saveError and showImageFullscreen
		// behave the same.
		if (mCameraListener != null)
			mCameraListener.onCameraBaseOrientation(ori);
	}

	private void saveError() {
		if (mCameraListener != null)
			mCameraListener.onCameraSaveError();
		
	}

	private void showImageFullscreen(String path) {
		if (mCameraListener != null)
			mCameraListener.onCameraPictureTaking(path);
	}

	/**
	 * Preview is stopped here and not restarted; callers must call startCameraPreview again.
	 */
	public String changePreviewSize() {
		mCamera.stopPreview();

		List<Camera.Size> sizes = params_2.params_2.getSupportedPreviewSizes();
		Camera.Size currS = params_2.params_2.getPreviewSize();

		int prSize_index = sizes.indexOf(currS);
		// Cycles through the supported list and wraps to the first entry: with 3 sizes, index 2
		// goes to 0; a current size missing from the list gives -1 and so 0.
		if (prSize_index == (sizes.size() - 1)) {
			prSize_index = 0;
		} else
			prSize_index++;

		Camera.Size s = sizes.get(prSize_index);

		params_2.params_2.setPreviewSize(s.width, s.height);
		mCamera.setParameters(params_2.params_2);
		params_2.requestUpdate();

		return s.width + "x" + s.height;
	}
}
