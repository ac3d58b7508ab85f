/*
 * Checks the page screen: loading a page, sending documents to an online viewer, going back
 * through history, and mail and phone links. It also covers logging in to protected pages with
 * stored or typed credentials, wrong and unanswered logins, reading the emergency number, and file
 * inputs. Login appends an action, the username, the hashed password and, depending on the path, a
 * device id to the page URL. Each test reads the result as the last URL the web view was told to
 * load.
 */
package com.quamelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.quamelia.entity.Screen;
import com.quamelia.storage.AppPreferences;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    /**
     * The hash that the login URL is expected to carry in place of the password the tests type.
     */
    private static final String SECRET_MD5 = "5eb65d433a752f20d1da4eb86c784c8a";
    private String members;
    private final AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        // Read after startServer, which sets the property.
        members = System.getProperty("server.url") + "clients/exampleclient/members/";
    }

    private static WebViewActivity open(String url, boolean isProtected) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("title", "News").putExtra("url", url).putExtra("protected", isProtected);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    private static WebView webview(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    private static String loaded(Activity activity) {
        // Null until the screen has loaded anything.
        return shadowOf(webview(activity)).getLastLoadedUrl();
    }

    private static String followLink(Activity activity, String url) {
        // Calls the link handler as a tapped link would; if the handler loads nothing, the URL
        // returned is the previous one.
        shadowOf(webview(activity)).getWebViewClient().shouldOverrideUrlLoading(webview(activity), url);
        return loaded(activity);
    }

    private static void login(final Activity activity, String username, String password) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Members Only Area", shadowOf(dialog).getTitle());
        ((EditText) dialog.findViewById(R.id.etUsername)).setText(username);
        ((EditText) dialog.findViewById(R.id.etPassword)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The progress bar being hidden again marks the end of the login check.
        TestSupport.waitFor(() -> activity.findViewById(R.id.pBar).getVisibility() == View.GONE);
    }

    @Test
    public void loadsThePageWithItsTitle() {
        // An unprotected page loads unchanged, with the title taken from the extra.
        WebViewActivity activity = open("http://127.0.0.1/news.html", false);
        assertEquals("http://127.0.0.1/news.html", loaded(activity));
        assertEquals("News", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void documentsOpenInTheOnlineViewer() {
        String viewer = "https://docs.google.com/viewer?embedded=true&url=http%3A%2F%2Fh%2Fa.";
        String pdfViewer = "https://drive.google.com/viewerng/viewer?url=http%3A%2F%2Fh%2Fa.";
        // A URL ending in ".pdf" loads the PDF viewer, with the page URL encoded as its url
        // parameter and the extension kept at the end; ".docx" goes to the other viewer.
        assertEquals(pdfViewer + "pdf", loaded(open("http://h/a.pdf", false)));
        assertEquals(viewer + "docx", loaded(open("http://h/a.docx", false)));
        WebViewActivity activity = open("http://h/a.html", false);
        // Extensions match regardless of case, and only document links are rerouted; an ".html"
        // link loads as it is.
        assertEquals(pdfViewer + "PDF", followLink(activity, "http://h/a.PDF"));
        assertEquals(viewer + "doc", followLink(activity, "http://h/a.doc"));
        assertEquals(viewer + "xlsx", followLink(activity, "http://h/a.xlsx"));
        assertEquals("http://h/b.html", followLink(activity, "http://h/b.html"));
    }

    @Test
    public void backGoesThroughThePageHistoryThenCloses() {
        WebViewActivity activity = open("http://h/a.html", false);
        // History is filled by hand with three entries, the last one current.
        shadowOf(webview(activity)).pushEntryToHistory("http://h/a.html");
        shadowOf(webview(activity)).pushEntryToHistory("http://h/b.html");
        shadowOf(webview(activity)).pushEntryToHistory("http://h/c.html");
        activity.findViewById(R.id.back).performClick();
        activity.onBackPressed();
        // Two back steps, one by the on-screen button and one by system back, lead from the third
        // entry to the first while the screen stays open.
        assertEquals("http://h/a.html", webview(activity).getOriginalUrl());
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.back).performClick();
        // With no earlier entry left, back closes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emailAndPhoneLinksGoToAppsOrSayThereIsNone() {
        WebViewActivity activity = open("http://h/a.html", false);
        followLink(activity, "mailto:office@union.example");
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
        followLink(activity, "tel:5550100");
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:5550100", call.getDataString());
        // From here no installed app handles any intent, so both links end in a toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        followLink(activity, "mailto:office@union.example");
        assertEquals("Sorry, no email client found", ShadowToast.getTextOfLatestToast());
        followLink(activity, "tel:5550100");
        assertEquals("Sorry, no dialer application found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedCredentialsLoadTheMembersPageWithAndWithoutAPushToken() {
        prefs.updateUsernamePassword("alice", "secret");
        String login = "&action=applogin&username=alice&password=" + SECRET_MD5;
        // Stored credentials skip the dialog; the URL already has a query, so the login is
        // appended with "&", and with no stored token no deviceID parameter is added.
        assertEquals(members + "members.html?a=1" + login, loaded(open(members + "members.html?a=1", true)));
        prefs.setRegId("tok-1");
        // A stored token is appended as deviceID.
        assertEquals(members + "members.html?a=1" + login + "&deviceID=tok-1", loaded(open(members + "members.html?a=1", true)));
    }

    @Test
    public void rightCredentialsAreSavedAndLoadThePage() throws Exception {
        WebViewActivity activity = open(members + "members.html?a=1", true);
        login(activity, "alice", "secret");
        assertEquals("alice", prefs.getUsername());
        // After a typed login, the deviceID parameter is present even when empty, unlike the
        // stored-credential path.
        assertEquals(members + "members.html?a=1&action=applogin&username=alice&password=" + SECRET_MD5 + "&deviceID=",
                loaded(activity));
    }

    @Test
    public void anIssueTrackerPageTakesTheLoginAsItsQuery() throws Exception {
        // A URL with no query gets a login that starts with "?".
        String login = "?action=applogin&username=alice&password=" + SECRET_MD5;
        WebViewActivity activity = open(members + "grievtrac.html", true);
        login(activity, "alice", "secret");
        assertEquals(members + "grievtrac.html" + login + "&deviceID=", loaded(activity));
        // Reopening uses the credentials just saved, so there is no dialog and no empty deviceID.
        assertEquals(members + "grievtrac.html" + login, loaded(open(members + "grievtrac.html", true)));
    }

    @Test
    public void wrongCredentialsAskAgainThenLoadTheForgotPasswordPage() throws Exception {
        // The forgot-password URL is static, so setting it on a throwaway Screen sets it for the
        // screen under test.
        new Screen().setForgotPasswordUrl("http://h/forgot.html");
        WebViewActivity activity = open(members + "members.html?a=1", true);
        login(activity, "alice", "wrong");
        assertEquals("Wrong Credentials. Please try again.", ShadowToast.getTextOfLatestToast());
        // After the first failure nothing is loaded and the dialog asks again.
        assertNull(loaded(activity));
        login(activity, "alice", "wrong");
        // The second failure loads the forgot-password page, and the wrong credentials are never
        // stored.
        assertEquals("http://h/forgot.html", loaded(activity));
        assertNull(prefs.getUsername());
    }

    @Test
    public void noAnswerAsksAgainAndCancelCloses() throws Exception {
        int closedPort;
        // Port 0 picks a free port, and closing the socket leaves nothing listening there, so the
        // login request cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        WebViewActivity activity = open("http://127.0.0.1:" + closedPort + "/members.html?a=1", true);
        login(activity, "alice", "secret");
        assertEquals("Could not authenticate. Please try again.", ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Cancelling the renewed login dialog closes the screen.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.waitFor(activity::isFinishing);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scrapStoresTheEmergencyNumberAndFinishes() throws Exception {
        prefs.updateUsernamePassword("alice", "secret");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("title", "Contact")
                .putExtra("url", members + "emergency.html?a=1").putExtra("protected", true).putExtra("scrap", true);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        TestSupport.waitFor(activity::isFinishing);
        // The number is read from the member page and stored.
        assertEquals("555-0199", prefs.getEmergencyContactNumber());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void aFileInputGetsTheFilePicked() {
        WebViewActivity activity = open("http://h/a.html", false);
        // A one-slot array lets the lambda store the URIs it receives.
        final Uri[][] received = new Uri[1][];
        shadowOf(webview(activity)).getWebChromeClient().onShowFileChooser(webview(activity), uris -> received[0] = uris, null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        // The chosen item's URI reaches the page as a one-element array.
        assertEquals(Uri.parse("content://media/1"), received[0][0]);
    }
}
