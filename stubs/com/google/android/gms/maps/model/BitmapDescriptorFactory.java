// Stand-in for Google Play Services' BitmapDescriptorFactory.
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {

	/**
	 * Works without MapsInitializer here; Play Services throws until the maps are initialised.
	 */
	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
