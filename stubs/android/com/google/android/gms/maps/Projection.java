/*
 * Stand-in for Google Maps (see the README), which can't draw here: it keeps what the app puts on
 * the map (camera, markers) and shows a plain area in its place.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

/** Screen pixels around the camera's centre, in Web Mercator at the camera's zoom. */
public final class Projection {
	private final GoogleMap map;

	Projection(GoogleMap map) {
		this.map = map;
	}

	private double scale() {
		return 256 * Math.pow(2, map.zoom) / 360;
	}

	private static double y(double latitude) {
		double s = Math.sin(Math.toRadians(latitude));
		return Math.toDegrees(0.5 * Math.log((1 + s) / (1 - s)));
	}

	public Point toScreenLocation(LatLng location) {
		return new Point((int) Math.round((location.longitude - map.target.longitude) * scale()),
				(int) Math.round((y(map.target.latitude) - y(location.latitude)) * scale()));
	}

	public LatLng fromScreenLocation(Point point) {
		double yy = y(map.target.latitude) - point.y / scale();
		double latitude = Math.toDegrees(2 * Math.atan(Math.exp(Math.toRadians(yy))) - Math.PI / 2);
		return new LatLng(latitude, map.target.longitude + point.x / scale());
	}
}
