/*
 * IntentService queues each request and handles it on its single worker thread, while
 * onStartCommand sees every intent first on the main thread and records cancels in the shared
 * concurrent map. The worker checks that map before starting and between buffer reads. The body is
 * written to a .part file beside the target, which is renamed only after a full copy, so the
 * target path never holds a partial download from this service. Every outcome goes out as a local
 * broadcast built by reply().
 */
package com.aldemex.freeonlinemusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and broadcasts DOWNLOADING, PROGRESS and
 * then DOWNLOADED (with the request's extras), CANCELLED or ERROR. A CANCEL for a URI drops the
 * requests for it made up to the cancel's TIMESTAMP, also the one being downloaded.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.aldemex.freeonlinemusic.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /** Latest cancel time by URI. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /** A cancel is noted here, on the main thread, so it reaches a download that is running. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final Long previous = cancels.get(intent.getStringExtra(EXTRA_FROM_URI));
            // A cancel without TIMESTAMP takes the current time and so covers every request for
            // that URI stamped up to now.
            final long time = intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            // Keeping the larger time means a late, older cancel cannot narrow the window: a
            // stored 2000 and a new 1500 leave 2000.
            cancels.put(intent.getStringExtra(EXTRA_FROM_URI), previous == null ? time : Math.max(previous, time));
        }
        // The cancel intent is still queued, and onHandleIntent then skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        final Long cancelTime = cancels.get(request.getStringExtra(EXTRA_FROM_URI));
        // A request without TIMESTAMP counts as stamped 0, so any cancel for its URI drops it;
        // equal times cancel too, e.g. a request at 1000 against a cancel at 1000.
        return cancelTime != null && request.getLongExtra(EXTRA_TIMESTAMP, 0) <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) return;
        if (isCancelled(request)) {
            reply("CANCELLED", request, null);
            return;
        }
        final File target = new File(request.getStringExtra(PREFIX + "extra.TO_PATH"));
        // An existing target counts as downloaded without any network request unless OVERWRITE is
        // set.
        if (target.exists() && !request.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
            reply("DOWNLOADED", request, null);
            return;
        }
        // For /music/a.mp3 the body goes to /music/a.mp3.part.
        final File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA_FROM_URI)).openConnection();
            final String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            // Any status other than 200 becomes an ERROR broadcast whose message is "HTTP " and
            // the code.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // Parameters and case are dropped so the type can match list entries exactly:
            // "Audio/MPEG; charset=x" becomes "audio/mpeg"; a missing header gives "".
            final String type = connection.getContentType() == null ? ""
                    : connection.getContentType().split(";")[0].trim().toLowerCase(Locale.US);
            final List<String> unacceptable = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                throw new IOException("Unacceptable content type " + type);
            }
            // DOWNLOADING is sent only after the status and type checks, so a rejected response
            // goes straight to ERROR.
            reply("DOWNLOADING", request, null);
            if (!copy(connection, part, request)) {
                part.delete();
                reply("CANCELLED", request, null);
                return;
            }
            // A failed rename is handled like any other I/O error: the catch deletes the part
            // file.
            if (!part.renameTo(target)) throw new IOException("Cannot move the download to " + target);
            reply("DOWNLOADED", request, null);
        } catch (IOException e) {
            part.delete();
            reply("ERROR", request, new Intent().putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** False when cancelled on the way. */
    private boolean copy(HttpURLConnection connection, File part, Intent request) throws IOException {
        // This is -1 when the server sends no length, so TOTAL_BYTES can be -1.
        final long total = connection.getContentLength();
        long done = 0;
        // Starting at 0 makes the first chunk always send PROGRESS; after that there is at most
        // one every 500 ms.
        long lastProgress = 0;
        part.getParentFile().mkdirs();
        final InputStream in = connection.getInputStream();
        final OutputStream out = new FileOutputStream(part);
        try {
            final byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) > 0; ) {
                // A cancel noted meanwhile is seen before the next chunk is written, so that chunk
                // is dropped.
                if (isCancelled(request)) return false;
                out.write(buffer, 0, n);
                done += n;
                if (System.currentTimeMillis() - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                    lastProgress = System.currentTimeMillis();
                    final Intent progress = new Intent();
                    progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
                    progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                    reply("PROGRESS", request, progress);
                }
            }
            return true;
        } finally {
            // Both streams close on every exit, the cancel return included.
            out.close();
            in.close();
        }
    }

    /** Every reply carries the request's extras: FROM_URI, TO_PATH, the cache file, AUTOPLAY... */
    private void reply(String what, Intent request, Intent details) {
        // For example, "DOWNLOADED" gives the action PREFIX +
        // "FileDownloader.broadcast.DOWNLOADED".
        final Intent broadcast = new Intent(PREFIX + "FileDownloader.broadcast." + what);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras go in first and details after, so a detail key would replace a request
        // key of the same name.
        broadcast.putExtras(request);
        if (details != null) {
            broadcast.putExtras(details);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
