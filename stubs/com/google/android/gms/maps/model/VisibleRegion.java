// Stand-in for Google Play Services' VisibleRegion: the corners of the shown map; the code reads the bounds.
package com.google.android.gms.maps.model;

public class VisibleRegion {
	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLng nearLeft, LatLng nearRight, LatLng farLeft, LatLng farRight, LatLngBounds latLngBounds) {
		// Drops the four corners; Play Services keeps them as fields beside latLngBounds.
		this.latLngBounds = latLngBounds;
	}
}
