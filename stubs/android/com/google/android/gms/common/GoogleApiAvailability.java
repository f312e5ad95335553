/*
 * Stand-in for Google Play services' availability check: the host that it asks about is not on
 * this machine, so it reports the services as present and never needs to install them.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleApiAvailability {
	private static final GoogleApiAvailability instance = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return instance;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public Task<Void> makeGooglePlayServicesAvailable(Activity activity) {
		return Tasks.forResult(null);
	}
}
