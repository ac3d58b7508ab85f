/*
 * Shows a screen built from a named file: the first time, it fetches the file from the server and
 * saves it, and afterwards it reuses the saved copy. A subclass names the file, says whether it is
 * already saved and fills its views from it. onPostCreate either fills the views at once or
 * fetches on a worker thread, saves the body and fills the views back on the main thread. On a
 * network or save failure a long toast names the file instead.
 */
package com.quamelia;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quamelia.net.ApiServiceAdapter;
import com.quamelia.storage.AppPreferences;
import com.quamelia.storage.FileHandler;

import java.io.IOException;

import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class BasicActivity extends AppCompatActivity {

    protected abstract String getBackgroundFileName();

    protected abstract boolean hasData();

    protected abstract void setupData(String mBackgroundFileName);

    /**
     * True only when both a username and a password are stored; only null is checked, so an empty
     * string counts as present.
     */
    protected boolean isCredentialAvailable() {
        AppPreferences prefs = new AppPreferences(this);
        return prefs.getUsername() != null && prefs.getPassword() != null;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        final String fileName = getBackgroundFileName();
        // This runs after onCreate, so the views and helpers that a subclass creates there already
        // exist when hasData and setupData use them.
        if (hasData()) {
            setupData(fileName);
            return;
        }

        // fetch the file from the client's folder on the server once, and keep it
        Thread t = new Thread() {
            public void run() {
                super.run();
                try {
                    // This is a blocking network call, which is why the fetch runs on its own
                    // thread.
                    Response response = ApiServiceAdapter.getInstance().getFile(fileName);
                    new FileHandler(BasicActivity.this).saveFile(response.getBody(), fileName);
                    // setupData touches views, so it is posted to the main thread once the file is
                    // saved.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setupData(fileName);
                        }
                    });
                } catch (RetrofitError | IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(BasicActivity.this, "Could not load " + fileName + ". Please try again.", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        };
        t.start();
    }
}
