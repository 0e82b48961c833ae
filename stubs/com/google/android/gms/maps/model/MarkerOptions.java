// Stand-in for Google Play Services' MarkerOptions: what a new marker starts with.
package com.google.android.gms.maps.model;

public class MarkerOptions {
	LatLng position;
	String title;
	String snippet;
	BitmapDescriptor icon;
	float anchorU = 0.5f, anchorV = 1f;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	/** The point of the icon, in fractions of its size, that sits on the position. */
	public MarkerOptions anchor(float u, float v) {
		anchorU = u;
		anchorV = v;
		return this;
	}

	/** Markers are not dragged in this stand-in. */
	public MarkerOptions draggable(boolean draggable) {
		return this;
	}

	/** The stand-in map is never tilted, so flat and upright markers look the same. */
	public MarkerOptions flat(boolean flat) {
		return this;
	}
}
