/*
 * Shows screen elements as list rows, each with a title, an optional count badge and an optional
 * icon loaded over the network. While the adapter is being built, each element with a counter URL
 * starts a background thread. That thread sums the comma-separated counts the server returns and
 * stores the total in AppPreferences, keyed by that URL. A Handler then calls
 * notifyDataSetChanged, so getView reads the new value again. A badge appears only while a
 * username is stored and the stored value is not "0", so a count that was never fetched shows
 * nothing.
 */
package com.quamelia.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;
import com.quamelia.R;
import com.quamelia.entity.ScreenElement;
import com.quamelia.net.NetUtils;
import com.quamelia.storage.AppPreferences;
import com.quamelia.utils.StringUtils;

import java.io.File;
import java.util.List;

public class ScreenAdapter extends BaseAdapter {
    /**
     * The caller's list is used as given: positions from getView, getItem and getItemId index
     * straight into it.
     */
    private List<ScreenElement> screenElements;
    private static final String TAG = ScreenAdapter.class.getSimpleName();

    private Context context;
    private AppPreferences preferences;

    public ScreenAdapter(Context context, List<ScreenElement> elements) {
        preferences = new AppPreferences(context);
        this.context = context;
        this.screenElements = elements;

        // Fetches start only here, once per adapter; each counter gets its own thread, so two
        // elements with the same counter URL fetch twice and write the same preference key.
        for (ScreenElement element : screenElements) {
            if (element.getCounter() != null) {
                setupCountFetch(element.getCounter());
            }
        }
    }

    @Override
    public int getCount() {
        return screenElements.size();
    }

    @Override
    public Object getItem(int position) {
        return screenElements.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names a slot in the list, not a particular
        // element.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ScreenElement item = (ScreenElement) getItem(position);
        ViewHolder holder;
        // A recycled row already carries its ViewHolder as tag, so views are looked up only once,
        // when the row is first inflated.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null parent, layout params declared on the row's root element are not
            // applied.
            convertView = inflater.inflate(R.layout.adapter_screen, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.tvTitle.setText(item.getTitle());


        // getValueForKey yields "0" for a key never stored, so before the first fetch finishes, or
        // with no user logged in, the badge is hidden.
        if (item.getCounter() != null && preferences.getUsername() != null && !preferences.getValueForKey(item.getCounter()).equals("0")) {
            holder.tvCount.setVisibility(View.VISIBLE);
            holder.tvCount.setText(preferences.getValueForKey(item.getCounter()));
        } else {
            holder.tvCount.setVisibility(View.GONE);
        }

        // The same Picasso instance for this context serves every row; turning indicators off
        // hides its debug overlay on the images.
        Picasso picasso = Picasso.with(context);
        picasso.setIndicatorsEnabled(false);
        if (item.getIcon() != null && !item.getIcon().isEmpty()) {
            // The icon URL is the base URL followed by clients, exampleclient and the icon name,
            // joined with the file separator; an icon "a.png" becomes base +
            // "clients/exampleclient/a.png" where the separator is "/". The placeholder shows
            // until the load ends.
            picasso.load(new NetUtils().getBaseURL() + "clients" + File.separator + "exampleclient" + File.separator + item.getIcon()).placeholder
                    (R.drawable.ic_loading).into(holder.ivIcon);
            holder.ivIcon.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space in the row layout.
            holder.ivIcon.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    /**
     * Holds the three row views, bound from the inflated row by ButterKnife using the ids in the
     * annotations.
     */
    static class ViewHolder {

        @BindView(R.id.ivItem)
        ImageView ivIcon;

        @BindView(R.id.tvCount)
        TextView tvCount;

        @BindView(R.id.tvTitle)
        TextView tvTitle;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Fetches one counter URL on a new thread and stores the summed result under that same URL,
     * the key getView reads through item.getCounter().
     */
    private void setupCountFetch(final String url) {
        // Without a stored username there is no fetch, so any earlier stored count for this URL
        // stays as it is.
        if (preferences.getUsername() == null) {
            return;
        }

        final String username = preferences.getUsername();
        final String passwordMD5 = StringUtils.getMD5(preferences.getPassword());

        // Created on the thread that builds the adapter, so handleMessage and notifyDataSetChanged
        // run on that thread's Looper, not on the fetch thread; message 1 means a new count was
        // stored, 0 means nothing changed.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    notifyDataSetChanged();
                }
            }
        };

        Thread threadCountFetch = new Thread() {
            @Override
            public void run() {
                super.run();

                String getRequest = url;
                // The login parameters are appended with "&" straight onto the counter URL, using
                // the username and password hash read before the thread started.
                getRequest += "&action=applogin&username=" + username + "&password=" + passwordMD5;

                // A null response sends 0, leaving the stored count and the list as they were.
                String response = NetUtils.executeGetRequest(getRequest);
                if (response != null) {
                    // The response is a comma-separated list of counts; store their sum
                    int result = 0;
                    // Each piece is trimmed before parsing, so a response of "3, 4,0" sums to 7;
                    // any piece that is not an integer abandons the whole sum.
                    String[] subStrings = response.split(",");
                    try {
                        for (String s : subStrings) {
                            result += Integer.parseInt(s.trim());
                        }
                    } catch (NumberFormatException e) {
                        // not a list of counts: keep the last count, as when no answer comes
                        handler.sendEmptyMessage(0);
                        return;
                    }
                    // Stored before the message is sent, so the redraw triggered by message 1
                    // already sees the new total.
                    preferences.setKeyValue(url, result + "");
                    handler.sendEmptyMessage(1);
                } else {
                    handler.sendEmptyMessage(0);
                }
            }
        };
        threadCountFetch.start();
    }
}
