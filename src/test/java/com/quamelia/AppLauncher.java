/*
 * Drives the app one step at a time and reports its state. A stack of activities stands for the
 * app's back stack: each step acts on the top activity or the latest dialog, and every activity
 * that a step starts is then launched and pushed. show() lets the app's threads settle, pops
 * finished activities and prints toasts, notifications, stored values and the front screen. Steps
 * come in one property, separated by semicolons, each a verb followed by its argument.
 */
package com.quamelia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.messaging.RemoteMessage;
import com.quamelia.entity.ScreenElement;
import com.quamelia.services.NotificationHelper;
import com.quamelia.services.UFirebaseMessagingService;
import com.quamelia.storage.AppPreferences;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (README): launches the app under Robolectric, the Android device here, against the
 * server stand-in, does the steps that the system property "steps" names (README lists them), and
 * prints what the device shows after each; at the end it saves a screenshot to
 * target/screenshot.png. exec:exec runs it; surefire's patterns skip it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Newest activity on top, so peek gives the screen in front.
     */
    private final Deque<Activity> activities = new ArrayDeque<>();
    /**
     * Created on first use and kept, so token and push steps reach the same service.
     */
    private UFirebaseMessagingService messagingService;

    @Test
    public void start() throws Exception {
        // Must run first: it sets the server.url property that both the app and the @SERVER@
        // replacement below read.
        TestSupport.startServer();
        // With nothing saved, the home screen has to fetch its file from the server.
        TestSupport.clearSavedFiles();
        launch(new Intent(app, HomeActivity.class));
        show();
        for (String step : System.getProperty("steps", "").split(";")) {
            // Splits once at the first space, e.g. "tap Members Area" gives the verb "tap" and the
            // argument "Members Area".
            String[] words = step.trim().replace("@SERVER@", System.getProperty("server.url")).split(" ", 2);
            // Blank steps, from the empty default or a trailing semicolon, are skipped.
            if (!words[0].isEmpty()) {
                System.out.println("> " + step.trim());
                doStep(words[0], words.length > 1 ? words[1].trim() : "");
                show();
            }
        }
        if (!activities.isEmpty()) {
            View screen = activities.peek().getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/screenshot.png");
        }
    }

    private void doStep(String verb, String rest) throws Exception {
        Activity activity = activities.peek();
        // Fetched before the step, so login and cancel act on whichever dialog was shown last.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (verb.equals("tap")) {
            ListView list = activity.findViewById(R.id.listView);
            for (int i = 0; i < list.getCount(); i++) {
                // Every row with exactly that title is clicked, not only the first.
                if (((ScreenElement) list.getItemAtPosition(i)).getTitle().equals(rest)) {
                    list.performItemClick(null, i, i);
                }
            }
        } else if (verb.equals("login")) {
            // The first space divides username from password, so the password may contain spaces
            // but the username may not.
            String[] credentials = rest.split(" ", 2);
            ((EditText) dialog.findViewById(R.id.etUsername)).setText(credentials[0]);
            ((EditText) dialog.findViewById(R.id.etPassword)).setText(credentials[1]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The progress bar being hidden again marks the end of the login request.
            TestSupport.waitFor(() -> activity.findViewById(R.id.pBar).getVisibility() == View.GONE);
        } else if (verb.equals("cancel")) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        } else if (verb.equals("link")) {
            WebView webview = activity.findViewById(R.id.webview);
            // Calls the page's link handler directly, as if the link had been tapped in the page.
            shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, rest);
        } else if (verb.equals("back")) {
            activity.onBackPressed();
        } else if (verb.equals("no-other-apps")) {
            // From here on, starting an activity that nothing on the device handles fails, which
            // brings up the app's no-app messages.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        } else if (verb.equals("back-button")) {
            activity.findViewById(R.id.back).performClick();
        } else if (verb.equals("file")) {
            WebView webview = activity.findViewById(R.id.webview);
            shadowOf(webview).getWebChromeClient().onShowFileChooser(webview,
                    uris -> System.out.println("the page got: " + Arrays.toString(uris)), null);
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            System.out.println("started: " + chooser.getAction() + " " + chooser.getStringExtra(Intent.EXTRA_TITLE));
            // The chooser was started for a result, so delivering a result carrying the given URI
            // hands that URI to the page's callback.
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse(rest)));
        } else if (verb.equals("open")) {
            Intent intent = new Intent(app, WebViewActivity.class).putExtra("title", "Page")
                    .putExtra("url", rest.split(" ")[0]).putExtra("protected", rest.contains(" protected"));
            if (rest.contains(" scrap")) {
                launch(intent.putExtra("scrap", true));
                // A scrap screen closes by itself, so the step waits until it is finishing.
                TestSupport.waitFor(() -> activities.peek().isFinishing());
            } else {
                launch(intent);
            }
        } else if (verb.equals("token")) {
            messagingService().onNewToken(rest);
        } else if (verb.equals("push")) {
            Map<String, String> data = new HashMap<>();
            for (String pair : rest.split(",")) {
                // Each comma-separated pair splits at its first "=", so values may hold "=" but
                // not commas.
                data.put(pair.split("=", 2)[0], pair.split("=", 2)[1]);
            }
            messagingService().onMessageReceived(new RemoteMessage("message-1", data));
        } else if (verb.equals("notify")) {
            new NotificationHelper(app).createNotification(rest.split(",", 2)[0], rest.split(",", 2)[1]);
        } else if (verb.equals("tap-notification")) {
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            for (Notification notification : shadowOf(manager).getAllNotifications()) {
                // Sends every posted notification's intent; the loop below launches the screens
                // they start.
                notification.contentIntent.send();
            }
        } else {
            System.out.println("unknown step: " + verb);
        }
        Intent started;
        // Drains intents started through the application first, then those started through the
        // activity the step acted on, launching each until both queues are empty.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                || (started = shadowOf(activity).getNextStartedActivity()) != null) {
            launch(started);
        }
    }

    private void launch(Intent intent) {
        // An intent with no component, such as a view or dial request, is only printed, since it
        // would leave the app.
        if (intent.getComponent() == null) {
            System.out.println("started: " + intent.getAction() + " " + intent.getDataString());
        } else if (intent.getComponent().getClassName().equals(HomeActivity.class.getName())) {
            // setup() takes the new screen through create, start, post-create and resume, so
            // HomeActivity begins its fetch here.
            activities.push(Robolectric.buildActivity(HomeActivity.class, intent).setup().get());
        } else {
            activities.push(Robolectric.buildActivity(WebViewActivity.class, intent).setup().get());
        }
    }

    private UFirebaseMessagingService messagingService() {
        if (messagingService == null) {
            messagingService = Robolectric.setupService(UFirebaseMessagingService.class);
        }
        return messagingService;
    }

    private void show() throws Exception {
        // time for the app's threads, then for the frames and images that they bring
        for (int i = 0; i < 2; i++) {
            // Each round first sleeps so worker threads can finish and post, then runs the main
            // looper's posted work and half a second of its delayed tasks; the second round
            // catches what the first one posted.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            // Reset so the same toast is not printed again after the next step.
            ShadowToast.reset();
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are never cleared, so each one is printed again after every later step.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            System.out.println("notification on " + notification.getChannelId() + ": "
                    + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + ", opens "
                    + shadowOf(notification.contentIntent).getSavedIntent()
                    + ((notification.defaults & Notification.DEFAULT_VIBRATE) != 0 ? ", vibrates" : ""));
        }
        // Finished screens are popped from the top only, so one lying under a screen that is still
        // open stays until that screen closes.
        while (!activities.isEmpty() && activities.peek().isFinishing()) {
            Activity finished = activities.pop();
            System.out.println("finished: " + finished.getLocalClassName() + ", result " + shadowOf(finished).getResultCode());
        }
        AppPreferences prefs = new AppPreferences(app);
        System.out.println("stored: member " + prefs.getUsername() + ", push token " + prefs.getRegId()
                + ", emergency contact " + prefs.getEmergencyContactNumber());
        if (activities.isEmpty()) {
            System.out.println("the app is closed");
            return;
        }
        Activity activity = activities.peek();
        System.out.println("screen: " + activity.getLocalClassName() + " \""
                + ((AppCompatActivity) activity).getSupportActionBar().getTitle() + "\"");
        if (activity instanceof HomeActivity) {
            ListView list = activity.findViewById(R.id.listView);
            for (int i = 0; list.getAdapter() != null && i < list.getCount(); i++) {
                // Builds a fresh row view for each position, so the title and count read here are
                // those the adapter would show.
                View row = list.getAdapter().getView(i, null, list);
                TextView count = row.findViewById(R.id.tvCount);
                System.out.println("  row: " + ((TextView) row.findViewById(R.id.tvTitle)).getText()
                        + (count.getVisibility() == View.VISIBLE ? "  count: " + count.getText() : ""));
            }
        } else {
            // the web engine's history: each URL loaded becomes its newest entry
            WebView webview = activity.findViewById(R.id.webview);
            String loaded = shadowOf(webview).getLastLoadedUrl();
            // The tag holds the last URL added to history, so the same load is not added again at
            // the next show().
            if (loaded != null && !loaded.equals(webview.getTag())) {
                shadowOf(webview).pushEntryToHistory(loaded);
                webview.setTag(loaded);
            }
            System.out.println("  showing: " + webview.getOriginalUrl());
        }
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Only a dialog that is still showing is reported, since the latest dialog may already
        // have been dismissed.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage());
        }
    }
}
