/*
 * Works out the server address and reads the whole body of a GET request as UTF-8 text.
 */
package com.quamelia.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetUtils {
    private static final String BASE_URL = "http://apps.union-host.example/";

    // the system property "server.url" points the app at another server, such as the stand-in in stubs/
    public String getBaseURL() {
        // Falls back to the built-in address when the property is unset.
        return System.getProperty("server.url", BASE_URL);
    }

    public static String executeGetRequest(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
                // Decoding once at the end keeps multi-byte characters intact even when they are
                // split across 1024-byte reads.
                return body.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Any IOException ends in null rather than an exception, including an HTTP error
            // status (for which getInputStream throws), so callers must check for null.
            return null;
        }
    }
}
