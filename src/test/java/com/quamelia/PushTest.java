/*
 * Checks how incoming push messages become notifications and where tapping each one leads. It also
 * checks that the messaging service is registered and keeps a new token, and the notification
 * helper's channel, text and target. A message is built from key and value pairs and handed to a
 * freshly set-up service, and the single notification it posts is read back from the notification
 * manager.
 */
package com.quamelia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.messaging.RemoteMessage;
import com.quamelia.services.NotificationHelper;
import com.quamelia.services.UFirebaseMessagingService;
import com.quamelia.storage.AppPreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private Notification push(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        // Arguments alternate key then value, so their count must be even; an odd count runs past
        // the array's end.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.setupService(UFirebaseMessagingService.class).onMessageReceived(new RemoteMessage("m1", data));
        return latestNotification();
    }

    private Notification latestNotification() {
        List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Exactly one notification must be posted, so each test pushes or notifies once.
        assertEquals(1, notifications.size());
        return notifications.get(0);
    }

    private static String text(Notification notification, String key) {
        // A missing key gives null here, and the toString call then fails the test.
        return notification.extras.getCharSequence(key).toString();
    }

    @Test
    public void aPushWithAUrlOpensIt() {
        Notification notification = push("message", "Meeting tonight", "url", "http://h/news.html");
        assertEquals("Meeting tonight", text(notification, Notification.EXTRA_TITLE));
        // With a URL, the message becomes the title and the body is a fixed prompt.
        assertEquals("Tap to view", text(notification, Notification.EXTRA_TEXT));
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        // Tapping opens the URL with a view action, outside the app.
        assertEquals(Intent.ACTION_VIEW, opens.getAction());
        assertEquals("http://h/news.html", opens.getDataString());
    }

    @Test
    public void aPushWithoutAUrlOpensHomeWhichShowsTheMessage() throws Exception {
        Notification notification = push("message", "Dues are due");
        // Without a URL, the message is the body text.
        assertEquals("Dues are due", text(notification, Notification.EXTRA_TEXT));
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), opens.getComponent().getClassName());
        // HomeActivity fetches its file when created, so the server is started before it.
        TestSupport.startServer();
        Robolectric.buildActivity(HomeActivity.class, opens).setup();
        // The tap intent carries the message that HomeActivity shows in a dialog.
        assertEquals("Dues are due", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void theServiceIsRegisteredAndKeepsANewToken() {
        // The messaging event action, limited to this app's package; the first service that
        // answers it must be the app's own.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(event, 0);
        assertEquals(UFirebaseMessagingService.class.getName(), services.get(0).serviceInfo.name);
        Robolectric.setupService(UFirebaseMessagingService.class).onNewToken("tok-9");
        // The new token is stored as the registration id.
        assertEquals("tok-9", new AppPreferences(app).getRegId());
    }

    @Test
    public void theHelperPostsOnItsChannelAndOpensHome() {
        new NotificationHelper(app).createNotification("Notice", "Office closed");
        Notification notification = latestNotification();
        // The helper posts on channel "10001".
        assertEquals("10001", notification.getChannelId());
        assertEquals("Notice", text(notification, Notification.EXTRA_TITLE));
        assertEquals("Office closed", text(notification, Notification.EXTRA_TEXT));
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), opens.getComponent().getClassName());
    }
}
