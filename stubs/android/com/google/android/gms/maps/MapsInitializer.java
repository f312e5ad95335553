/*
 * Stand-in for Google Maps (see the README), which can't draw here: it keeps what the app puts on
 * the map (camera, markers) and shows a plain area in its place.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
	public static int initialize(Context context) {
		return 0;
	}
}
