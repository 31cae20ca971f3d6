/*
 * doInBackground builds the status URL, fetches it with a browser User-Agent and ten-second
 * timeouts, strips the HTML and parses the text. It keeps the URL and an error code in fields, and
 * onPostExecute reads them to call onError when a code is set, then onResult.
 */
package com.aldemex.freeonlinemusic;

import android.net.Uri;
import android.text.Html;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a stream server's listener figures: the /7.html page at the scheme, host and port of
 * the stream URL. Unless cancelled it always ends in onResult, with ListenerStats.empty() on a
 * failure, which onError reports first: -1 unreachable, -2 an HTTP error, -3 not a status page.
 */
public class ListenerStatsTask extends TrackInfoTask<String, ListenerStats> {
    public interface ItemCallback {
        void onResult(ListenerStats stats);

        void onError(String url, int code);
    }

    private final ItemCallback callback;
    private String url;
    /**
     * 0 means success; any negative code set in doInBackground makes onPostExecute report it.
     */
    private int error;

    public ListenerStatsTask(ItemCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ListenerStats doInBackground(String... urls) {
        url = urls[0];
        final Uri stream = Uri.parse(url);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html")
                    .openConnection();
            // SHOUTcast v1 servers give the status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = -2;
                return ListenerStats.empty();
            }
            // Html.fromHtml removes the page's tags, so only the comma line reaches parse.
            final ListenerStats stats = ListenerStats.parse(
                    Html.fromHtml(Playlist.readAll(connection.getInputStream())).toString());
            if (stats == null) {
                error = -3;
                return ListenerStats.empty();
            }
            return stats;
        } catch (IOException | RuntimeException e) {
            error = -1;
            return ListenerStats.empty();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        if (error != 0) {
            // The callback is used without a check, so it must be non-null.
            callback.onError(url, error);
        }
        callback.onResult(stats);
    }
}
