// Stand-in for Google Play Services' LocationClient, working on Android's LocationManager: once
// connected it tells its callbacks, and its last location is the newest last known fix of any provider.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks;
import com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener;

public class LocationClient {
	private final LocationManager manager;
	private ConnectionCallbacks callbacks;
	private boolean connected;

	public LocationClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		// Connecting cannot fail here, so the failure listener is never called.
		this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.callbacks = callbacks;
	}

	/** Like the real client, reports the connection later on the main thread. */
	public void connect() {
		connected = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (connected && callbacks != null)
					callbacks.onConnected(null);
			}
		});
	}

	public void disconnect() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
		if (this.callbacks == callbacks)
			this.callbacks = null;
	}

	/**
	 * Answers even when not connected; the real client throws IllegalStateException then.
	 */
	public Location getLastLocation() {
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
		return newest;
	}

	/** This client never requests updates, so there is nothing to remove. */
	public void removeLocationUpdates(LocationListener listener) {
	}
}
