// Stand-in for Google Play Services' SupportMapFragment: a support-v4 Fragment whose view is the
// stand-in map's ViewGroup.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private GoogleMap map;

	public static SupportMapFragment newInstance() {
		return new SupportMapFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return getMap().createView(getActivity());
	}

	/**
	 * Never gives null here; Play Services' getMap can give null while the map is not ready.
	 */
	public GoogleMap getMap() {
		if (map == null)
			map = new GoogleMap();
		return map;
	}
}
