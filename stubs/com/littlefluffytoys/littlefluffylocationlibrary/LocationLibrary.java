// Stand-in for the LittleFluffy location library's LocationLibrary, working on Android's
// LocationManager: a forced update asks each enabled provider for one fresh fix, which then is
// the provider's last known fix that LocationInfo reads.
package com.littlefluffytoys.littlefluffylocationlibrary;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

public class LocationLibrary {
	private static final String TAG = "LocationLibrary";
	private static boolean debug;

	private static final LocationListener KEEP_AS_LAST_KNOWN = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (debug) Log.d(TAG, "fix " + location);
		}
	};

	/** Throws UnsupportedOperationException when the device has no location providers. */
	public static void initialiseLibrary(Context context, long alarmFrequencyMs, int maxAgeMs, String broadcastPrefix) {
		// The frequency, maximum age and prefix are ignored here, so there are no alarms and no
		// broadcasts, unlike the library's periodic updates.
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null || manager.getAllProviders().isEmpty())
			throw new UnsupportedOperationException("no location providers");
	}

	public static void showDebugOutput(boolean show) {
		debug = show;
	}

	public static void forceLocationUpdate(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			for (String provider : manager.getProviders(true))
				if (!LocationManager.PASSIVE_PROVIDER.equals(provider))
					manager.requestSingleUpdate(provider, KEEP_AS_LAST_KNOWN, Looper.getMainLooper());
		} catch (SecurityException e) {
			if (debug) Log.d(TAG, "no location permission", e);
		}
	}
}
