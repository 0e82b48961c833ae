// Stand-in for Google Play Services' Circle: a circle on the map, radius in metres.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;

public class Circle {
	private final Runnable redraw;
	private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	private LatLng center;
	private double radius;

	public Circle(CircleOptions options, Runnable redraw) {
		this.redraw = redraw;
		center = options.center;
		radius = options.radius;
		fill.setColor(options.fillColor);
		stroke.setColor(options.strokeColor);
		stroke.setStyle(Paint.Style.STROKE);
		stroke.setStrokeWidth(options.strokeWidth);
	}

	public LatLng getCenter() {
		return center;
	}

	public void setCenter(LatLng center) {
		this.center = center;
		redraw.run();
	}

	public void setRadius(double radius) {
		this.radius = radius;
		redraw.run();
	}

	/** Draws the circle around x, y, its map showing pxPerMetre pixels a metre. */
	public void draw(Canvas canvas, float x, float y, float pxPerMetre) {
		float r = (float) (radius * pxPerMetre);
		canvas.drawCircle(x, y, r, fill);
		canvas.drawCircle(x, y, r, stroke);
	}
}
