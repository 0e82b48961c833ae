// Stand-in for Google Play Services' Projection: what part of the world the map shows.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

public class Projection {
	private final VisibleRegion visibleRegion;

	Projection(VisibleRegion visibleRegion) {
		this.visibleRegion = visibleRegion;
	}

	public VisibleRegion getVisibleRegion() {
		return visibleRegion;
	}
}
