/*
 * Checks the list screen against the sample server: fetching and saving the home file, opening a
 * nested list or a page from a tapped entry, and showing a counter for a signed-in member. It also
 * checks that a counter answer that is no count crashes nothing, and that a failed fetch or save
 * shows a toast. Each test starts with no saved files, so every screen fetches its file.
 */
package com.quamelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quamelia.adapters.ScreenAdapter;
import com.quamelia.entity.ScreenElement;
import com.quamelia.storage.AppPreferences;
import com.quamelia.storage.FileHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        // Without this, a file saved by an earlier test would be shown without any fetch.
        TestSupport.clearSavedFiles();
    }

    private static HomeActivity open(Intent intent) throws InterruptedException {
        final HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        // The adapter is set only in setupData, so a set adapter means the file was fetched, saved
        // and parsed. waitFor returns without failing when time runs out, so a missing list fails
        // at the assertions instead.
        TestSupport.waitFor(() -> list(activity).getAdapter() != null);
        return activity;
    }

    private static ListView list(HomeActivity activity) {
        return activity.findViewById(R.id.listView);
    }

    private static List<String> titles(HomeActivity activity) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list(activity).getCount(); i++) {
            titles.add(((ScreenElement) list(activity).getItemAtPosition(i)).getTitle());
        }
        return titles;
    }

    private static Intent tap(HomeActivity activity, String title) {
        int position = titles(activity).indexOf(title);
        list(activity).performItemClick(null, position, position);
        // The intent that the click started, or null if it started none.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void showsTheHomeListFetchedFromTheServer() throws Exception {
        HomeActivity home = open(null);
        assertEquals("Home", home.getTitle());
        assertEquals(Arrays.asList("News", "Members Area", "Benefits"), titles(home));
        // The fetched file is also kept on the device for later visits.
        assertTrue(new FileHandler(home).fileExists("home.plist"));
    }

    @Test
    public void opensTheScreenThatAnItemNames() throws Exception {
        // "Benefits" names another screen file, so it opens a HomeActivity rather than a page.
        Intent next = tap(open(null), "Benefits");
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        HomeActivity benefits = open(next);
        assertEquals("Benefits", benefits.getTitle());
        assertEquals(Arrays.asList("Open Grievances", "Health Plan"), titles(benefits));
    }

    @Test
    public void showsTheCounterSumForASignedInMember() throws Exception {
        new AppPreferences(RuntimeEnvironment.getApplication()).updateUsernamePassword("alice", "secret");
        final ListView list = list(open(new Intent().putExtra("plist", "benefits.plist")));
        // The count arrives later from a background request, so the row is rebuilt until its count
        // is visible.
        TestSupport.waitFor(() -> list.getAdapter().getView(0, null, list).findViewById(R.id.tvCount).getVisibility() == View.VISIBLE);
        TextView count = list.getAdapter().getView(0, null, list).findViewById(R.id.tvCount);
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals("9", count.getText().toString());
    }

    @Test
    public void aCounterAnswerThatIsNoCountCrashesNothing() throws Exception {
        final List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions escaping any thread land here instead of ending the run, so a crash in a
        // background counter thread is recorded.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // a password changed since: the server answers with its login error page
            new AppPreferences(RuntimeEnvironment.getApplication()).updateUsernamePassword("alice", "old");
            open(new Intent().putExtra("plist", "benefits.plist"));
            // Waits until no thread whose class name starts with ScreenAdapter's, such as its
            // nested thread classes, is still alive.
            TestSupport.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> t.getClass().getName().startsWith(ScreenAdapter.class.getName())));
        } finally {
            // Restored in finally so later tests keep the usual handler.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(new ArrayList<Throwable>(), crashes);
    }

    @Test
    public void tappingAPageItemOpensItInWebViewActivity() throws Exception {
        Intent next = tap(open(null), "Members Area");
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Members Area", next.getStringExtra("title"));
        assertTrue(next.getStringExtra("url").endsWith("/clients/exampleclient/members/members.html?area=members"));
        assertTrue(next.getBooleanExtra("protected", false));
    }

    @Test
    public void aFailedFetchOrSaveShowsAToast() throws Exception {
        // The server has no such file, so the fetch fails and the toast names it.
        Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("plist", "missing.plist")).setup();
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Could not load missing.plist. Please try again.", ShadowToast.getTextOfLatestToast());
        // a file where the app's folder should be: nothing can be saved
        File folder = new FileHandler(RuntimeEnvironment.getApplication()).getFileLocation("");
        // Cleared so the wait below sees only the new toast.
        ShadowToast.reset();
        try {
            // File.delete removes a folder only when it is empty, which holds here because setUp
            // cleared it and the failed fetch saved nothing.
            folder.delete();
            assertTrue(folder.createNewFile());
            Robolectric.buildActivity(HomeActivity.class).setup();
            TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        } finally {
            // Removed so later tests do not find a plain file at the folder's path.
            folder.delete();
        }
        assertEquals("Could not load home.plist. Please try again.", ShadowToast.getTextOfLatestToast());
    }
}
