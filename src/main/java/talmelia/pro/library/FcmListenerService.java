/*
 * Turns an incoming push message into one of three reactions, using only its data payload; a
 * message without a "title" entry is ignored. The "params" entry decides which reaction runs. Six
 * or more "::"-separated fields broadcast a "MessageReceived" intent, a "message_type:" prefix
 * with types 14 to 19 shows a styled in-app alert through AppUtils, and anything else posts a
 * system notification that opens MainScreen_Integrated. A missing body or params falls back to a
 * default text or an empty string.
 */
package talmelia.pro.library;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TypefaceSpan;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;

import talmelia.pro.library.commons.AppUtils;

import java.util.Map;

public class FcmListenerService extends FirebaseMessagingService
{
    @Override
    public void onMessageReceived(com.google.firebase.messaging.RemoteMessage message)
    {
        super.onMessageReceived(message);

        String title = null;
        String body = null;
        String params = null;


        message.getNotification();

        Map remoteMessageData = message.getData();

        if (remoteMessageData.containsKey("title"))
        {
            if (remoteMessageData.containsKey("title"))
            {
                title = remoteMessageData.get("title").toString();
            }
            else
            {
                title = "New Acme Message";
            }

            if (remoteMessageData.containsKey("body"))
            {
                body = remoteMessageData.get("body").toString();
            }
            else
            {
                body = "Please check your email for details.";
            }

            if (remoteMessageData.containsKey("params"))
            {
                params = remoteMessageData.get("params").toString();
            }
            else
            {
                params = "";
            }

            String[] messageDataComponents = new String[0];

            // "1::55::10::20::4::0" has six fields and is broadcast. "message_type:15" goes to the
            // alert branch. An empty params value matches neither and becomes a notification. The
            // field test is checked first.
            boolean isMainActivityMessage = !"".equals(params) && params.split("::").length >= 6;
            boolean isSimpleMessageType = params.startsWith("message_type:");

            if (isMainActivityMessage)
            {
                String myParams = params;

                messageDataComponents = myParams.split("::");

                String isGalleryString = messageDataComponents[0];
                String postId = messageDataComponents[1];
                String fromUserId = messageDataComponents[2];
                String toUserId = messageDataComponents[3];
                String messageType = messageDataComponents[4];
                String isListing = messageDataComponents[5];


                // pass the first five components on to the app
                Intent messageIntent = new Intent("MessageReceived");
                // Only the first five fields are forwarded, joined with AppUtils.fieldSeparator;
                // the sixth field and any after it are dropped.
                String receivedMessage = "" + isGalleryString + AppUtils.fieldSeparator + postId + AppUtils.fieldSeparator + fromUserId  + AppUtils.fieldSeparator + toUserId + AppUtils.fieldSeparator + messageType;
                messageIntent.putExtra("msg_components", receivedMessage);
                LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent);
            }
            else
            if (isSimpleMessageType)
            {
                String messageType = params.replaceFirst("message_type:", "");

                // Other types in this branch produce neither an alert nor a notification.
                if ("14".equals(messageType) || "15".equals(messageType) || "16".equals(messageType) || "17".equals(messageType) || "18".equals(messageType) || "19".equals(messageType))
                {
                    try
                    {
                        SpannableString spannableString = new SpannableString(title + "\n" + body);
                        // One newline separates title and body, so the body span starts at
                        // title.length() + 1. With title "Hi" and body "Yo", the text "Hi\nYo"
                        // gets the medium face on 0 to 2 and the regular face on 3 to 5.
                        spannableString.setSpan(new TypefaceSpan("sans-serif-medium"), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new TypefaceSpan("sans-serif"), title.length() + 1, title.length() + 1 + body.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        AppUtils.showNotificationAlert(getApplicationContext(), spannableString, true);
                    }
                    catch (Exception ex)
                    {
                        // ignore
                    }
                }
            }
            else
            {
                // otherwise post a plain notification
                Intent intent = new Intent(this, MainScreen_Integrated.class);
                // CLEAR_TOP with SINGLE_TOP reuses a running MainScreen_Integrated instead of
                // starting another copy, and Android 12 and later require an explicit mutability
                // flag.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                // Android 8 and later show a notification only on a channel.
                String channelId = "messages_channel";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    // Creating a channel with an existing id does not add a second one, so
                    // repeating this for each message leaves a single channel.
                    NotificationChannel channel = new NotificationChannel(channelId, "cPro Messages", NotificationManager.IMPORTANCE_DEFAULT);
                    ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
                }

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
                builder.setContentTitle(title);
                builder.setContentText(body);
                builder.setSmallIcon(DrawableIds.notificationIcon);
                builder.setContentIntent(pendingIntent);
                Notification notification = builder.build();
                // The random id from 0 to 1000000 normally keeps notifications separate; an equal
                // id would replace the earlier one.
                NotificationManagerCompat.from(getApplicationContext()).notify((int) Math.ceil(Math.random() * 1000000), notification);
            }
        }

    }
}
