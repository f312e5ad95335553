/*
 * Stand-in for Google Maps (see the README), which can't draw here: it keeps what the app puts on
 * the map (camera, markers) and shows a plain area in its place.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom);
	}

	/** The centre of the bounds, at the largest zoom at which they fit width x height pixels. */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
		LatLng sw = bounds.southwest, ne = bounds.northeast;
		LatLng centre = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
		double span = Math.max(Math.abs(ne.longitude - sw.longitude), Math.abs(ne.latitude - sw.latitude));
		double pixels = Math.max(1, Math.min(width, height) - 2 * padding);
		float zoom = span <= 0 ? 21 : (float) Math.min(21, Math.log(pixels * 360 / (256 * span)) / Math.log(2));
		return new CameraUpdate(centre, zoom);
	}
}
