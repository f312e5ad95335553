/*
 * Stand-in for Google Maps (see the README), which can't draw here: it keeps what the app puts on
 * the map (camera, markers) and shows a plain area in its place.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final List<Marker> onMap;
	private LatLng position;
	private final String title;

	/** A marker made from options, on the map whose markers are onMap. */
	public Marker(List<Marker> onMap, MarkerOptions options) {
		this.onMap = onMap;
		position = options.position;
		title = options.title;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public void remove() {
		onMap.remove(this);
	}
}
