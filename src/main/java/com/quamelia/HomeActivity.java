/*
 * Lists the entries of a screen file and opens each tapped entry, either as another list of the
 * same kind or as a web page. The file name comes from the "plist" extra and defaults to
 * "home.plist". The inherited flow then loads the file from storage or the server before setupData
 * fills in the title and the list.
 */
package com.quamelia;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.quamelia.adapters.ScreenAdapter;
import com.quamelia.entity.Screen;
import com.quamelia.entity.ScreenElement;
import com.quamelia.storage.FileHandler;

public class HomeActivity extends BasicActivity {

    @BindView(R.id.listView) ListView listView;
    private FileHandler fileHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        ButterKnife.bind(this);
        // Created here because hasData, which onPostCreate calls after onCreate, needs it.
        fileHandler = new FileHandler(this);

        // a push message without a URL opens this screen with the message
        String message = getIntent().getStringExtra("title");
        if (message != null) {
            new AlertDialog.Builder(this).setMessage(message).setPositiveButton("OK", null).show();
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ScreenElement element = (ScreenElement) parent.getItemAtPosition(position);
                Intent intent;
                // An entry whose extra ends in ".plist" opens a new HomeActivity on that file. The
                // check is case-sensitive, so "a.PLIST" is treated like any other extra and opened
                // in the web view as a page URL.
                if (element.getTypeExtra().endsWith(".plist")) {
                    intent = new Intent(HomeActivity.this, HomeActivity.class);
                    intent.putExtra("plist", element.getTypeExtra());
                } else {
                    intent = new Intent(HomeActivity.this, WebViewActivity.class);
                    intent.putExtra("title", element.getTitle());
                    intent.putExtra("url", element.getTypeExtra());
                    intent.putExtra("protected", element.isProtected());
                }
                startActivity(intent);
            }
        });
    }

    @Override
    protected String getBackgroundFileName() {
        String plist = getIntent().getStringExtra("plist");
        return plist != null ? plist : "home.plist";
    }

    @Override
    protected boolean hasData() {
        return fileHandler.fileExists(getBackgroundFileName());
    }

    @Override
    protected void setupData(String mBackgroundFileName) {
        // Parses the saved file; both branches of onPostCreate call this only once the file exists
        // on the device.
        Screen screen = fileHandler.getScreen(mBackgroundFileName);
        setTitle(screen.getName());
        listView.setAdapter(new ScreenAdapter(this, screen.getScreenElements()));
    }
}
