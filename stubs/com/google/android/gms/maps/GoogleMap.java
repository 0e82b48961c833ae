// Stand-in for Google Play Services' GoogleMap. No tiles: it keeps the camera, map type, markers,
// circles, UI settings and listeners, draws a plain ground with the markers and circles, and its view
// calls the listeners as a map does (a tap gives the point under it, a drag moves the camera).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the camera, markers and circles itself and turns pixels into degrees from the camera's
 * target and zoom alone; each camera change redraws and notifies the listener at once, where the
 * library notifies once movement settles.
 */
public class GoogleMap {
	public static final int MAP_TYPE_NONE = 0;
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;
	private static final int[] GROUND = { 0xFFEEEEEE, 0xFFE8E4D8, 0xFF3B4A3A, 0xFFD8E0C8, 0xFF4A503A };

	public interface OnMapClickListener { void onMapClick(LatLng point); }
	public interface OnMapLongClickListener { void onMapLongClick(LatLng point); }
	public interface OnMapLoadedCallback { void onMapLoaded(); }
	public interface OnMyLocationButtonClickListener { boolean onMyLocationButtonClick(); }
	public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
	public interface OnCameraChangeListener { void onCameraChange(CameraPosition position); }
	public interface SnapshotReadyCallback { void onSnapshotReady(Bitmap snapshot); }
	public interface CancelableCallback { void onFinish(); void onCancel(); }
	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);
		View getInfoContents(Marker marker);
	}

	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Circle> circles = new ArrayList<Circle>();
	private OnMapClickListener onMapClick;
	private OnMapLongClickListener onMapLongClick;
	private OnMapLoadedCallback onMapLoaded;
	private OnMarkerClickListener onMarkerClick;
	private OnCameraChangeListener onCameraChange;
	private InfoWindowAdapter infoWindowAdapter;
	private MapView view;
	private View infoWindow;
	private Marker infoWindowMarker;
	private boolean loaded;

	private final Marker.Host markerHost = new Marker.Host() {
		public void redraw() { GoogleMap.this.redraw(); }
		public void showInfoWindow(Marker marker) { GoogleMap.this.showInfoWindow(marker); }
		public void hideInfoWindow(Marker marker) { if (marker == infoWindowMarker) GoogleMap.this.hideInfoWindow(); }
	};
	private final Runnable redraw = new Runnable() {
		public void run() { redraw(); }
	};

	View createView(Context context) {
		view = new MapView(context);
		infoWindow = null;
		infoWindowMarker = null;
		return view;
	}

	public void setMapType(int type) {
		mapType = type;
		redraw();
	}

	public int getMapType() {
		return mapType;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	/** Camera moves are not animated: the camera is where it goes at once. */
	public void moveCamera(CameraUpdate update) {
		// Before the view is laid out, width and height are 0, so a bounds update only recentres;
		// the library throws IllegalStateException there.
		setCamera(update.apply(camera, width(), height()));
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		moveCamera(update);
		// Runs before this method returns, whereas the library calls onFinish once the animation
		// ends.
		if (callback != null)
			callback.onFinish();
	}

	/** Nothing is ever animating. */
	public void stopAnimation() {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markerHost);
		markers.add(marker);
		redraw();
		return marker;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options, redraw);
		circles.add(circle);
		redraw();
		return circle;
	}

	public Projection getProjection() {
		int w = width(), h = height();
		LatLng nearLeft = toLatLng(0, h), farRight = toLatLng(w, 0);
		return new Projection(new VisibleRegion(nearLeft, toLatLng(w, h), toLatLng(0, 0), farRight,
				new LatLngBounds(nearLeft, farRight)));
	}

	/** Hands back, on the main thread, a bitmap of the map's view (1x1 while it has no size). */
	public void snapshot(final SnapshotReadyCallback callback) {
		final Bitmap bitmap = Bitmap.createBitmap(Math.max(width(), 1), Math.max(height(), 1), Bitmap.Config.ARGB_8888);
		if (width() > 0 && height() > 0)
			view.draw(new Canvas(bitmap));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() { callback.onSnapshotReady(bitmap); }
		});
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClick = listener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		onMapLongClick = listener;
	}

	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		onMapLoaded = callback;
	}

	/** No my-location button is drawn, so this listener is never called. */
	public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClick = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChange = listener;
	}

	// ---- the stand-in's own workings ----

	/** Zoom z shows 256 * 2^z pixels for the 360 degrees of the world. */
	static double zoomFor(double degreesPerPx) {
		return Math.log(360 / (256 * degreesPerPx)) / Math.log(2);
	}

	private double degreesPerPx() {
		return 360 / (256 * Math.pow(2, camera.zoom));
	}

	private int width() {
		return view == null ? 0 : view.getWidth();
	}

	private int height() {
		return view == null ? 0 : view.getHeight();
	}

	/**
	 * Linear in both axes with no Mercator stretch, so away from the equator points fall elsewhere
	 * than on the library's map.
	 */
	private LatLng toLatLng(float x, float y) {
		double d = degreesPerPx();
		return new LatLng(camera.target.latitude - (y - height() / 2f) * d, camera.target.longitude + (x - width() / 2f) * d);
	}

	private float toX(LatLng p) {
		return (float) (width() / 2f + (p.longitude - camera.target.longitude) / degreesPerPx());
	}

	private float toY(LatLng p) {
		return (float) (height() / 2f - (p.latitude - camera.target.latitude) / degreesPerPx());
	}

	private void setCamera(CameraPosition position) {
		camera = position;
		redraw();
		if (onCameraChange != null)
			onCameraChange.onCameraChange(camera);
	}

	private void redraw() {
		if (view != null)
			view.invalidate();
	}

	private void showInfoWindow(Marker marker) {
		hideInfoWindow();
		if (view == null)
			return;
		View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
		if (window == null) {
			View contents = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoContents(marker);
			if (contents == null) {
				TextView text = new TextView(view.getContext());
				text.setText(marker.getTitle() + (marker.getSnippet() == null ? "" : "\n" + marker.getSnippet()));
				contents = text;
			}
			if (contents.getParent() != null)
				((ViewGroup) contents.getParent()).removeView(contents);
			FrameLayout frame = new FrameLayout(view.getContext());
			frame.setBackgroundColor(Color.WHITE);
			frame.addView(contents);
			window = frame;
		}
		if (window.getParent() != null)
			((ViewGroup) window.getParent()).removeView(window);
		// Placed at the top centre of the map rather than above the marker, and kept as a live
		// view where the library shows a rendered image.
		view.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP));
		infoWindow = window;
		infoWindowMarker = marker;
	}

	private void hideInfoWindow() {
		if (infoWindow != null && view != null)
			view.removeView(infoWindow);
		infoWindow = null;
		infoWindowMarker = null;
	}

	/** A tap on a marker goes to the marker listener (its info window opens unless that consumes it); elsewhere to the map. */
	private void tap(float x, float y) {
		float reach = 24 * view.getResources().getDisplayMetrics().density;
		for (int i = markers.size() - 1; i >= 0; i--) {
			Marker m = markers.get(i);
			if (m.getPosition() != null && Math.hypot(toX(m.getPosition()) - x, toY(m.getPosition()) - y) < reach) {
				// When the listener returns false, only the info window opens; the library would
				// also centre the camera on the marker.
				if (onMarkerClick == null || !onMarkerClick.onMarkerClick(m))
					showInfoWindow(m);
				return;
			}
		}
		hideInfoWindow();
		if (onMapClick != null)
			onMapClick.onMapClick(toLatLng(x, y));
	}

	private class MapView extends FrameLayout {
		private final GestureDetector gestures;

		MapView(Context context) {
			super(context);
			setWillNotDraw(false);
			// Only taps, long presses and drags are handled, with no pinch or double-tap zoom as
			// in the library.
			gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDown(MotionEvent e) {
					return true;
				}

				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					tap(e.getX(), e.getY());
					return true;
				}

				@Override
				public void onLongPress(MotionEvent e) {
					if (onMapLongClick != null)
						onMapLongClick.onMapLongClick(toLatLng(e.getX(), e.getY()));
				}

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
					setCamera(new CameraPosition(toLatLng(getWidth() / 2f + dx, getHeight() / 2f + dy), camera.zoom, camera.tilt, camera.bearing));
					return true;
				}
			});
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return gestures.onTouchEvent(event);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			if (!loaded && getWidth() > 0) {
				loaded = true;
				post(new Runnable() {
					public void run() { if (onMapLoaded != null) onMapLoaded.onMapLoaded(); }
				});
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(GROUND[mapType >= 0 && mapType < GROUND.length ? mapType : 0]);
			float pxPerMetre = (float) (1 / (degreesPerPx() * 111320));
			for (Circle c : circles)
				if (c.getCenter() != null)
					c.draw(canvas, toX(c.getCenter()), toY(c.getCenter()), pxPerMetre);
			for (Marker m : markers)
				if (m.getPosition() != null)
					m.draw(canvas, toX(m.getPosition()), toY(m.getPosition()), getResources());
		}
	}
}
