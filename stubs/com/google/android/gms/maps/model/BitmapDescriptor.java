// Stand-in for Google Play Services' BitmapDescriptor: a marker icon, kept as a drawable resource.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
