// Stand-in for the LittleFluffy location library's LocationInfo: the newest last known fix of any
// provider of Android's LocationManager, read when made and on refresh.
package com.littlefluffytoys.littlefluffylocationlibrary;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationInfo {
	public double lastLat;
	public double lastLong;
	/** In metres. */
	public float lastAccuracy;
	/** Time of the fix, in ms since 1970; 0 while there is none. */
	public long lastLocationUpdateTimestamp;

	public LocationInfo(Context context) {
		refresh(context);
	}

	public void refresh(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location newest = null;
		try {
			for (String provider : manager.getAllProviders()) {
				Location l = manager.getLastKnownLocation(provider);
				if (l != null && (newest == null || l.getTime() > newest.getTime()))
					newest = l;
			}
		} catch (SecurityException e) {
			// no location permission: no fix
		}
		if (newest != null) {
			lastLat = newest.getLatitude();
			lastLong = newest.getLongitude();
			lastAccuracy = newest.getAccuracy();
			lastLocationUpdateTimestamp = newest.getTime();
		}
	}

	public boolean anyLocationDataReceived() {
		return lastLocationUpdateTimestamp != 0;
	}
}
