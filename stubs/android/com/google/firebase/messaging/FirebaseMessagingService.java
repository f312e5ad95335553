/*
 * Stand-in for Firebase's messaging service, which can't reach Google's servers here: an Android
 * service to which a push message (onMessageReceived) or a new push token (onNewToken) is handed,
 * as Firebase hands them to the app's subclasses. Nothing here receives pushes by itself; a test
 * hands them over as Firebase would.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

	public void onMessageReceived(RemoteMessage message) {
	}

	public void onNewToken(String token) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
