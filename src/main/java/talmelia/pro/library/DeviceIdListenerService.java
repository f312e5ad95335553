package talmelia.pro.library;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;

public class DeviceIdListenerService extends FirebaseMessagingService
{
    /**
     * Called with a new device token; passes it on to the app.
     */
    @Override
    public void onNewToken(String token)
	{
		super.onNewToken(token);

		// Null or empty tokens are dropped. Receivers match the action "cProServiceResponse" with
		// localNotificationType "device_id".
		if (token != null && token.length() > 0)
		{
			// Pass the token string to the main java activity
			Intent intObj = new Intent("cProServiceResponse");

			// add data to be passed back
			intObj.putExtra("localNotificationType", "device_id");
			intObj.putExtra("notificationParamStr", token);

			// Send local broadcast for the application to catch
			LocalBroadcastManager.getInstance(this).sendBroadcast(intObj);
		}
    }
}
