package com.quamelia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quamelia.storage.FileHandler;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import unionserver.UnionServer;

/** The server stand-in on the sample files (or those that server.files names), and waiting for the app's threads. */
final class TestSupport {
    /**
     * Shared by all tests in the JVM, and started only once.
     */
    private static UnionServer server;

    static void startServer() throws IOException {
        if (server == null) {
            server = new UnionServer(new File(System.getProperty("server.files", "stubs/server/files")));
            // Points the app at the local server through the property that NetUtils reads.
            System.setProperty("server.url", server.getAddress());
        }
    }

    /** As on a new install: nothing fetched from the server yet. */
    static void clearSavedFiles() {
        // listFiles returns null while the folder does not exist.
        File[] files = new FileHandler(RuntimeEnvironment.getApplication()).getFileLocation("").listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            // Only direct children are removed; delete fails on a subfolder that still holds
            // files.
            files[i].delete();
        }
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 400 rounds of 25 ms sleep. On timeout it returns without error, so the caller's next
        // assertion reports the failure.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
    }
}
