/*
 * Supplies a map marker info window whose body is one inflated layout, reused for every marker and
 * filled with that marker's title and snippet each time it is shown.
 */
package ru.selrotor.maps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import ru.bossnote.R;

public class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

	private final TextView title;
	private final TextView snippet;
	private final View view;
	
	public CustomInfoWindowAdapter(Context context){
		view = LayoutInflater.from(context).inflate(R.layout.sp_attachment_viewer_geo_info, null);
		title = (TextView) view.findViewById(R.id.attachment_viewer_geo_info_title);
		snippet = (TextView) view.findViewById(R.id.attachment_viewer_geo_info_snippet);
	}
	
	@Override
	public View getInfoWindow(Marker marker) {
		// Returning null keeps the default window frame, so the map asks getInfoContents for the
		// body instead.
		return null;
	}
	
	
	@Override
	public View getInfoContents(Marker marker) {
		title.setText(marker.getTitle());
		snippet.setText(marker.getSnippet());
        return view;
	}
}
