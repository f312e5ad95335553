/*
 * Stand-in for Google Maps (see the README), which can't draw here: it keeps what the app puts on
 * the map (camera, markers) and shows a plain area in its place.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
