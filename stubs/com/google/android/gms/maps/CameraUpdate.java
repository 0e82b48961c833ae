// Stand-in for Google Play Services' CameraUpdate: a change of the camera, applied by GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdate {
	private final LatLng target;        // null: keep
	private final Float zoom;           // null: keep
	private final CameraPosition position;
	private final LatLngBounds bounds;
	private final int padding;

	CameraUpdate(LatLng target, Float zoom, CameraPosition position, LatLngBounds bounds, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.position = position;
		this.bounds = bounds;
		this.padding = padding;
	}

	/** The camera after this update, on a map of width x height pixels. */
	CameraPosition apply(CameraPosition old, int width, int height) {
		if (position != null)
			return position;
		if (bounds != null) {
			LatLng sw = bounds.southwest, ne = bounds.northeast;
			LatLng center = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
			float z = old.zoom;
			int w = width - 2 * padding, h = height - 2 * padding;
			double degreesPerPx = Math.max((ne.longitude - sw.longitude) / w, (ne.latitude - sw.latitude) / h);
			// Real maps throw IllegalStateException for bounds on an unsized map; here the zoom
			// stays.
			if (w > 0 && h > 0 && degreesPerPx > 0)
				z = (float) GoogleMap.zoomFor(degreesPerPx);
			return new CameraPosition(center, z, old.tilt, old.bearing);
		}
		return new CameraPosition(target != null ? target : old.target, zoom != null ? zoom : old.zoom, old.tilt, old.bearing);
	}
}
