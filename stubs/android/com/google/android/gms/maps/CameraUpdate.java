/*
 * Stand-in for Google Maps (see the README), which can't draw here: it keeps what the app puts on
 * the map (camera, markers) and shows a plain area in its place.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** Where the camera goes: a centre and a zoom level. */
public final class CameraUpdate {
	final LatLng target;
	final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
