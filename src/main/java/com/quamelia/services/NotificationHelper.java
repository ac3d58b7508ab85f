/*
 * Posts one notification with a given title and message that opens HomeActivity when tapped. Each
 * call builds a fresh builder and, on Android O and later, registers the channel with id "10001"
 * before posting. Every call uses notification id 0, so a new notification replaces the one this
 * helper posted before.
 */
package com.quamelia.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.quamelia.HomeActivity;
import com.quamelia.R;

public class NotificationHelper {
    private Context mContext;
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mBuilder;

    /**
     * The same id names the registered channel and is set on the builder, so the two must stay
     * equal.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "10001";
    
    public NotificationHelper(Context context) {
        mContext = context;
    }

    /**
     * Create the notification
     */
    public void createNotification(String title, String message) {
        /**Creates an explicit intent for an Activity in your app */
        Uri mSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The flag is needed because the activity may be started from a context that is not an
        // activity.
        Intent resultIntent = new Intent(mContext, HomeActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // With request code 0 and FLAG_UPDATE_CURRENT, repeated calls reuse one PendingIntent and
        // update it rather than creating another.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, 0, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder = new NotificationCompat.Builder(mContext);

        //Set notification information:
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, the notification also gets an accent color and a large icon
            // decoded from the launcher drawable; older versions get only the small icon.
            int color = mContext.getResources().getColor(R.color.title_bg);
            mBuilder.setColor(color);

            mBuilder.setSmallIcon(R.drawable.ic_launcher);
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(),
                    R.drawable.ic_launcher));
        } else {
            mBuilder.setSmallIcon(R.drawable.ic_launcher);
        }

        // Auto-cancel is off, so tapping opens HomeActivity but leaves the notification in place.
        mBuilder.setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(false)
                .setSound(mSound)
                .setContentIntent(resultPendingIntent);


        //Send the notification
        mNotificationManager =
                (NotificationManager) mContext
                        .getSystemService(Context.NOTIFICATION_SERVICE);
        // On O and later a notification without a registered channel is not shown, so the channel
        // is created here on every call; registering an existing id again does not reset its
        // importance or other settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "QuameLia", importance);


            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});


            // The channel id must be on the builder before build() for the notification to go to
            // this channel.
            mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }

        // Id 0 with no tag: a later notify with id 0 from this app replaces this notification.
        mNotificationManager.notify(0, mBuilder.build());

    }
}
