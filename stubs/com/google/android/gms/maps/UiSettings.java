// Stand-in for Google Play Services' UiSettings: the map's controls switches (the stand-in draws no controls).
package com.google.android.gms.maps;

public class UiSettings {
	/**
	 * The compass starts off here; in Play Services it starts on.
	 */
	boolean compass, zoomControls = true, myLocationButton = true;

	public void setCompassEnabled(boolean enabled) {
		compass = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControls = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButton = enabled;
	}
}
