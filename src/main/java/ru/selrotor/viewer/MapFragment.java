/*
 * Displays one geo attachment as a marker on a Google map. newInstance stores the attachment and
 * also copies it into the arguments as JSON. onActivityCreated fetches the map, and each onResume
 * calls setUpMap(null), which dims the view and asks GeoAttachment for data. Data that is ready at
 * once is drawn straight away; otherwise onLoadComplete or onError arrive later and are moved onto
 * the UI thread. Map taps go to the host activity through OnFragmentTapListener, which onAttach
 * requires, and onResume and onPause bracket a screen-time timer.
 */
package ru.selrotor.viewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.math.BigDecimal;
import java.util.Map;

import org.json.JSONObject;

import params.EMP;

import ru.bossnote.R;
import ru.selrotor.analytics.SPEventLogger;
import ru.selrotor.entity.note.SPAttach;
import ru.selrotor.maps.CustomInfoWindowAdapter;
import ru.selrotor.maps.GeoAttachment;

public class MapFragment extends SupportMapFragment implements GeoAttachment.OnLoadCompleteListener, GoogleMap.OnMapClickListener {
	public final static String LOG_TAG = MapFragment.class.getSimpleName();
	/**
	 * Set directly by newInstance, or rebuilt from the arguments JSON in onCreate; it is the input
	 * handed to GeoAttachment.get.
	 */
	private SPAttach attachment = null;
	private GoogleMap map;
	private OnFragmentTapListener onTapListener;
	/**
	 * Returned by startTimer in onResume and handed back to endTimer in onPause, so each resume is
	 * paired with the next pause.
	 */
	private Map< String, String > timeMap;

	public MapFragment() {
	}

	/**
	 * Use this factory. The attachment also travels in the arguments, so a fragment rebuilt
	 * through the no-arg constructor gets it back in onCreate.
	 */
	public static MapFragment newInstance(SPAttach attachment) {
		EMP.d(LOG_TAG, "newInstance(); attachment.id:" + attachment.id);
		MapFragment mapFragment = new MapFragment();
		mapFragment.attachment = attachment;
		Bundle args = new Bundle();
		// Bundles cannot hold the object itself, so it is stored as a JSON string; onCreate parses
		// it back with Gson's JsonParser.
		args.putString("attachment", attachment.toJson().toString());
		mapFragment.setArguments(args);
		return mapFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The null check keeps the instance set by newInstance; only a fragment recreated through
		// the no-arg constructor parses the arguments.
		if (attachment == null && getArguments() != null)
			attachment = SPAttach.parse(new com.google.gson.JsonParser().parse(getArguments().getString("attachment")).getAsJsonObject());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Every later map call in setUpMap uses this field, and the lifecycle runs
		// onActivityCreated before onResume calls setUpMap.
		this.map = this.getMap();
		this.map.setInfoWindowAdapter(new CustomInfoWindowAdapter(getActivity()));
		this.map.setOnMapClickListener(this);
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that cannot receive taps fails here at attach time, so onTapListener is non-null
		// from then on.
		if (activity instanceof OnFragmentTapListener)
			// Callback established with the activity
			this.onTapListener = (OnFragmentTapListener) activity;
		else {
			throw new ClassCastException("parent activity must implement " + OnFragmentTapListener.class.getSimpleName() + " interface");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		EMP.d(LOG_TAG, "onCreateView();");
		View v = super.onCreateView(inflater, container, savedInstanceState);
		v.setPadding(1, 0, 1, 0);
		// Has to run after super.onCreateView, because it searches the view hierarchy built there.
		moveButon(v);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		View overlay = new View(getActivity());
		((ViewGroup) v).addView(overlay, lp);
		return v;
	}

	@Override
	public void onMapClick(LatLng point) {
		if (this.onTapListener != null)
			this.onTapListener.onTap();
	}

	@Override
	public void onResume() {
		EMP.d(LOG_TAG, "onResume();");
		SPEventLogger.logScreenShow(getActivity(), "Geo view");
		// Timing starts after the screen-show event and is stopped in onPause.
		timeMap = SPEventLogger.startTimer("View", "Geo view", null);
		super.onResume();
		// Called after super.onResume with null, which starts the load path described in setUpMap.
		setUpMap(null);
	}

	@Override
	public void onPause() {
		SPEventLogger.endTimer(getActivity(), timeMap);
		SPEventLogger.endScreen(getActivity(), "Geo view");
		super.onPause();
	}

	/**
	 * With null it dims the view and requests data; with data it draws the marker, sets the map
	 * type and moves the camera.
	 */
	private void setUpMap(GeoAttachment geoAttach) {
		EMP.d(LOG_TAG, "setUpMap(" + (geoAttach == null ? " null " : geoAttach.latlng.toString()) + ");");
		this.map.setMyLocationEnabled(true);
		Marker marker = null;
		if (geoAttach != null) {

			// Full alpha once data exists, against the dimmed 0.3 set while loading.
			this.getView().setAlpha(1f);
			// Coordinates in the title are rounded to 4 places with HALF_UP, for example 55.755826
			// becomes 55.7558 and 37.61768 becomes 37.6177.
			marker = this.map.addMarker(
				new MarkerOptions()
					.position(geoAttach.latlng)
					.title(getResources().getString(R.string.latitude) + ": " + new BigDecimal(geoAttach.latlng.latitude).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue()
						+ "\n" + getResources().getString(R.string.longitude) + ": " + new BigDecimal(geoAttach.latlng.longitude).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue())
					.snippet(geoAttach.decodeInfo != null ? geoAttach.decodeInfo.formattedAddress : " ")
			);
			marker.showInfoWindow();
			// A stored MAP_TYPE_NONE falls back to the normal map type, so the map is never left
			// without tiles.
			this.map.setMapType(geoAttach.mapType != GoogleMap.MAP_TYPE_NONE ? geoAttach.mapType : GoogleMap.MAP_TYPE_NORMAL);
			final GeoAttachment ga = geoAttach;
			// The camera move waits for a layout pass, since newLatLngBounds needs a map that
			// already has a size.
			if (this.getView().getViewTreeObserver().isAlive()) {
				this.getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressLint("NewApi")
					@Override
					public void onGlobalLayout() {

						if (MapFragment.this.getView() != null) {
							// The listener removes itself on its first call, so the camera is
							// moved only once; versions before JELLY_BEAN use the deprecated
							// method name.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && MapFragment.this.getView().getViewTreeObserver() != null) {
								//noinspection deprecation
								MapFragment.this.getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
							} else if (MapFragment.this.getView().getViewTreeObserver() != null) {
								MapFragment.this.getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
							}

							// The saved camera position is used first, then the visible-region
							// bounds with 0 padding, then the point itself at zoom 10.
							if (ga.cp != null)
								MapFragment.this.map.moveCamera(CameraUpdateFactory.newCameraPosition(ga.cp));
							else
							if (ga.vr != null)
								MapFragment.this.map.moveCamera(CameraUpdateFactory.newLatLngBounds(ga.vr.latLngBounds, 0));
							else
								MapFragment.this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(ga.latlng, 10));
						}
					}
				});
			}
			// This animation starts at once, while the listener's move waits for the next layout
			// pass.
			this.map.animateCamera(CameraUpdateFactory.newLatLngZoom(geoAttach.latlng, 15));

		} else if (geoAttach == null) {

			this.getView().setAlpha(0.3f);
			// This fragment is passed in as the load listener. A non-null result is drawn
			// immediately; a null result leaves the view dimmed until onLoadComplete or onError is
			// called.
			GeoAttachment geoAttachment = GeoAttachment.get(this.attachment, getActivity(), this);
			if (geoAttachment != null)
				setUpMap(geoAttachment);
		}
	}


	@Override
	public void onLoadComplete(final GeoAttachment geoAttachment) {
		// Load callbacks can come off the main thread, and map calls must run on the UI thread.
		// A page the pager has already detached shows nothing.
		final Activity activity = this.getActivity();
		if (activity == null)
			return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Once the view is destroyed, getView returns null, and setUpMap would fail on
				// getView().setAlpha.
				if (getView() != null)
					setUpMap(geoAttachment);
			}
		});
	}

	@Override
	public void onError() {
		final Activity activity = this.getActivity();
		if (activity == null)
			return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The toast uses the activity captured before posting, which was checked for null.
				Toast.makeText(activity, "Ошибка загрузки", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Move layout buttons
	 *
	 * @param v view
	 */
	private void moveButon(View v) {
		// Either lookup can return null. Each block below also requires RelativeLayout params, so
		// otherwise nothing is moved.
		View zoomControls = v.findViewById(Integer.parseInt("1")); //zoom
		View myLoc = v.findViewById(Integer.parseInt("2")); //my locations
		if (zoomControls != null && zoomControls.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
			RelativeLayout.LayoutParams params =
				(RelativeLayout.LayoutParams) zoomControls.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			// 10dp is converted to pixels, for example 20px at density 2.0.
			int rightMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
			params.setMargins(rightMargin, rightMargin, rightMargin, rightMargin);
			// The bottom margin is 10dp plus bottom_panel_height, for example 20 + 96 = 116px.
			params.bottomMargin = (int) (rightMargin + getResources().getDimension(R.dimen.bottom_panel_height));

		}

		if (myLoc != null && myLoc.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
			RelativeLayout.LayoutParams params =
				(RelativeLayout.LayoutParams) myLoc.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			int rightMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
			params.setMargins(rightMargin, rightMargin, rightMargin, rightMargin);
			// The top margin is 10dp plus twice bottom_panel_height, for example 20 + 2*96 =
			// 212px.
			params.topMargin = (int) (rightMargin + 2*getResources().getDimension(R.dimen.bottom_panel_height));

		}

	}

	private class ReadJSON extends AsyncTask< Void, Void, GeoAttachment > {

		JSONObject json;

		@Override
		protected GeoAttachment doInBackground(Void... params) {
			EMP.e(LOG_TAG, " do in backfround");
			GeoAttachment.loadFromFile(attachment, getActivity());

			return null;
		}


		@Override
		protected void onPostExecute(GeoAttachment geoAttach) {
			super.onPostExecute(geoAttach);
			if (geoAttach != null)
				setUpMap(geoAttach);

		}

	}
}
