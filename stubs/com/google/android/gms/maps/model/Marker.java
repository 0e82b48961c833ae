// Stand-in for Google Play Services' Marker: keeps its place and texts, and has its map draw it and
// show or hide its info window.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

public class Marker {

	/** What the map does for its markers. */
	public interface Host {
		void redraw();
		void showInfoWindow(Marker marker);
		void hideInfoWindow(Marker marker);
	}

	private final Host host;
	private final BitmapDescriptor icon;
	private final float anchorU, anchorV;
	private LatLng position;
	private String title, snippet;

	public Marker(MarkerOptions options, Host host) {
		this.host = host;
		position = options.position;
		title = options.title;
		snippet = options.snippet;
		icon = options.icon;
		anchorU = options.anchorU;
		anchorV = options.anchorV;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
		host.redraw();
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public void showInfoWindow() {
		host.showInfoWindow(this);
	}

	public void hideInfoWindow() {
		host.hideInfoWindow(this);
	}

	/** Draws the icon, or a red pin head without one, with its anchor at x, y. */
	public void draw(Canvas canvas, float x, float y, Resources res) {
		float d = res.getDisplayMetrics().density;
		if (icon != null) {
			Drawable dr = res.getDrawable(icon.resourceId, null);
			int w = Math.max(dr.getIntrinsicWidth(), 1), h = Math.max(dr.getIntrinsicHeight(), 1);
			int left = (int) (x - anchorU * w), top = (int) (y - anchorV * h);
			dr.setBounds(left, top, left + w, top + h);
			dr.draw(canvas);
		} else {
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			p.setColor(Color.RED);
			canvas.drawCircle(x, y - 8 * d, 8 * d, p);
		}
	}
}
