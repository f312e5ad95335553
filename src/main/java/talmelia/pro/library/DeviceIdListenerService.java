package talmelia.pro.library;

import android.content.Intent;

import b.p.a.a_2;

import com.google.firebase.messaging.FirebaseMessagingService;

public class DeviceIdListenerService extends FirebaseMessagingService
{
    /**
     * Called with a new device token; passes it on to the app.
     */
    @Override
    public void t(String token)
	{
		super.t(token);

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
			a_2.b(this).d(intObj);
		}
    }
}
