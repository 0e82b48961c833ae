/*
 * Map fragment that centres on one location and marks it. The location comes from newInstance or
 * update. setUpMap draws it only when both the attached activity and the map are present, and
 * returns quietly otherwise. onActivityCreated calls it again with the stored latlng, so a
 * location given before attachment is still shown. If Google Play services is missing or needs an
 * update, a toast is shown instead, and onCreateView adjusts the map's own child views and places
 * an empty view over them.
 */
package ru.selrotor.note.view;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import params.Ant;
import params.EMP;

import ru.bossnote.R;
import ru.selrotor.maps.GeoAttachment;
import ru.selrotor.ticket.SPLog;

public class HistoryMapFragment extends SupportMapFragment implements GeoAttachment.OnLoadCompleteListener,
		GoogleMap.OnCameraChangeListener {

	/**
	 * Location to show, kept so that onActivityCreated can draw it after the fragment is attached.
	 */
	public LatLng latlng;
	public static final String LOG_TAG = HistoryMapFragment.class.getSimpleName();
	private GoogleMap mMap;
	private Activity activity;
    private Circle inner, outer;

	public static HistoryMapFragment newInstance() {
		HistoryMapFragment f = new HistoryMapFragment();
		return f;
	}
	
	public static HistoryMapFragment newInstance(LatLng latLng) {
        HistoryMapFragment f = new HistoryMapFragment();
		f.latlng = latLng;
		return f;
	}
	
	public void update(LatLng latLng)
	{
		// Each call animates the camera to the new point and adds another marker there.
		this.latlng = latLng;
		setUpMap(latLng);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getMap can return null, which setUpMap checks before it uses the map.
		mMap = this.getMap();
		setUpMap(latlng); 
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for setUpMap, which does nothing while this is null.
		this.activity = activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {	
		EMP.d(LOG_TAG, "onCreateView();");
		View v = super.onCreateView(inflater, container, saveInstanceState);
		
		v.setPadding(1, 0, 1, 0);
	
        moveButon(v);

		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.MATCH_PARENT);
		ViewGroup vG = (ViewGroup) v;
        // An empty view the size of the map is added last, so it is drawn above the map's own
        // child views.
        vG.addView(new View(getActivity()), lp);
            
		return v;
	}
	
	@Override
	public void onResume() {
		EMP.d(LOG_TAG, "onResume();");
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	
	private void setUpMap(LatLng latlng) {	
		Ant.d(LOG_TAG, "setup map for latlng = " + latlng);
		// Returning here leaves the map untouched; a later update or onActivityCreated call can
		// still draw the point.
		if ((latlng == null) || (activity == null)) 
		{
			return;
		};
		
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        Ant.d(LOG_TAG, "Google Play status = " + status);
        if (status == ConnectionResult.SUCCESS) {
			if (mMap != null) {	
				// A failure here is logged, and the camera move still goes ahead.
				try {
					MapsInitializer.initialize(activity);
				} catch (Exception e) {
					SPLog.x(LOG_TAG, "exception in history maps", e, true);
				};
				
				// Animates to latlng at zoom 15.5, then registers the camera listener and adds a
				// non-draggable marker at that point.
				mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 15.5f));
				mMap.setOnCameraChangeListener(this);
				mMap.addMarker(new MarkerOptions().position(latlng).flat(false).draggable(false));
			}
		}
		else if ( status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
			SPLog.i(LOG_TAG,"need google Play update", true);
			Toast.makeText(activity, R.string.geo_update_gplay, Toast.LENGTH_LONG).show();
		}
		else if (status == ConnectionResult.SERVICE_MISSING) {
			SPLog.i(LOG_TAG,"need to install Google Play", true);
			Toast.makeText(activity, R.string.geo_missing_gplay, Toast.LENGTH_LONG).show();
		}
	}
	
	
	/**
	 * Looks up child views by the fixed ids 0x2 and 0x1. The first is hidden. The second is moved
	 * only if its layout params are RelativeLayout params: it is pinned bottom-right with a 10 dp
	 * margin on each side, and its bottom margin is raised by bottom_panel_height. At density 2,
	 * for example, the side margins are 20 px and the bottom margin is the panel height plus 20
	 * px.
	 */
	private void moveButon(View v)
	{
		View zoomControls = v.findViewById(0x1);
		View myLoc = v.findViewById(0x2);
		if (myLoc != null)
			myLoc.setVisibility(View.GONE);
		
		if (zoomControls != null)
			if (zoomControls.getLayoutParams() instanceof RelativeLayout.LayoutParams)
			{
				RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) zoomControls.getLayoutParams();
				rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				int right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
						10, getResources().getDisplayMetrics());
				rl.setMargins(right, right, right, right);
				rl.bottomMargin = (int) (getResources().getDimension(R.dimen.bottom_panel_height) + right);
			}
	}
	
	
	/**
	 * The GeoAttachment callbacks and the camera callback below have empty bodies, so load
	 * results, errors and camera moves cause no change here.
	 */
	@Override
	public void onLoadComplete(GeoAttachment geo) {
		
	}
	
	@Override
	public void onError() {
		
	}

	@Override
	public void onCameraChange(CameraPosition pos) {

	}
	
}
