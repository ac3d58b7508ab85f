/*
 * Receives Firebase Cloud Messaging events: a new registration token is stored through
 * AppPreferences, and each data message becomes a local notification. The data value "message"
 * supplies the text. If the data has a "url" key, a tap opens that URL with ACTION_VIEW; otherwise
 * a tap opens HomeActivity with the text as the "title" extra. Both senders post on channel
 * "Primary channel", which onMessageReceived registers on Android O and later before calling them;
 * they also rely on the mNotificationManager field it sets.
 */
package com.quamelia.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quamelia.HomeActivity;
import com.quamelia.R;
import com.quamelia.storage.AppPreferences;

public class UFirebaseMessagingService extends FirebaseMessagingService {
    private NotificationManager mNotificationManager;
    private static final String TAG = UFirebaseMessagingService.class.getSimpleName();

    // Notification IDs for two types of notifications: URL, and message
    public static final int NOTIFICATION_ID_URL = 1;
    public static final int NOTIFICATION_ID_MESSAGE = 1;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.i(TAG, "Got new token");
        // Stored with commit(), so AppPreferences.getRegId returns the new token once this
        // returns.
        new AppPreferences(this).setRegId(token);

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Logs the message id and the whole data map.
        Log.i(TAG, "Message received: " + remoteMessage.getMessageId());
        Log.i(TAG, "Message data: " + remoteMessage.getData());

        // Set before either sender runs; both use this field to post.
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Create a NotificationChannel
        // The id of the channel.
        String id = "Primary channel";
        // The user-visible name of the channel.
        CharSequence name = "Primary channel";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        // Registered on each message; an existing channel with this id keeps its settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            mNotificationManager.createNotificationChannel(mChannel);
        }


        // If the data has no "message" key the title is null, and the notification is posted
        // without text.
        String title = remoteMessage.getData().get("message");

        // The choice rests only on the presence of the "url" key.
        if (remoteMessage.getData().containsKey("url")) {
            sendNotificationWithUrl(title, remoteMessage.getData().get("url"));
        } else {
            sendNormalNotification(title);
        }
    }

    private void sendNotificationWithUrl(String title, String urlData) {

        // When the user taps the notification, the URL is opened.
        Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
        // Any app that handles ACTION_VIEW for this URI can answer the tap.
        notificationIntent.setData(Uri.parse(urlData));

        // Create the PendingIntent
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(
                this, 0, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        // Set the notification contents

        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


        // The short text always reads "Tap to view"; the full message shows through BigTextStyle
        // when expanded.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Primary channel")
                .setSmallIcon(R.drawable.ic_launcher)

                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(title))
                .setContentText("Tap to view")
                .setAutoCancel(true)
                .setSound(notificationSound)
                .setVibrate(new long[]{300, 200, 300, 200})
                .setChannelId("Primary channel");

        // Request code 0 with FLAG_CANCEL_CURRENT cancels any matching earlier PendingIntent, so
        // the tap carries this message's data.
        builder.setContentIntent(notificationPendingIntent);
        Notification notification = builder.build();
        // DEFAULT_VIBRATE is added after build on top of whatever defaults the builder set.
        notification.defaults = notification.defaults | Notification.DEFAULT_VIBRATE;

        // Send the notification
        mNotificationManager.notify(NOTIFICATION_ID_URL, notification);
    }

    private void sendNormalNotification(String message) {
        Intent resultIntent = new Intent(getApplicationContext(), HomeActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The message text goes to HomeActivity in the "title" extra.
        resultIntent.putExtra("title", message);

        // The intent's extras are not part of PendingIntent matching, so FLAG_CANCEL_CURRENT
        // replaces the earlier one and the new "title" extra takes effect.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                this, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The builder is constructed with "Important", but the setChannelId call below replaces
        // it, so the notification posts to "Primary channel".
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Important")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(message)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message))
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(notificationSound)
                .setVibrate(new long[]{300, 200, 300, 200})
                .setChannelId("Primary channel");

        builder.setContentIntent(resultPendingIntent);
        Notification notification = builder.build();
        notification.defaults = notification.defaults | Notification.DEFAULT_VIBRATE;

        // Send the notification
        mNotificationManager.notify(NOTIFICATION_ID_MESSAGE, notification);
    }
}
