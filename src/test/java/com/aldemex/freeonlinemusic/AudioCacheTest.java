/*
 * Drives AudioCacheService under Robolectric, fetching from a RadioServer started once for the
 * class and reached at localhost:8427. Started services don't run by themselves here, so each test
 * takes the next queued start of FileDownloader, AudioCacheSaver, AudioCacheLoader or
 * AudioCacheUpdater and runs its onHandleIntent through PlaylistManagersTest.handle. One local
 * receiver records every cache and downloader broadcast in order, by action suffix. The assertions
 * read that list, the file on disk and the cache item's downloaded flag.
 */
package com.aldemex.freeonlinemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** AudioCacheService with its downloader, loader, saver and updater, as they hand on to each other. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every action and extra; the receiver strips it, so broadcasts holds short names
     * such as AudioCache.broadcast.DOWNLOADED.
     */
    private static final String P = "com.aldemex.freeonlinemusic.";
    private static final String URI = "http://localhost:8427/files/242711.wav";
    private final List<String> broadcasts = new ArrayList<>();
    private Application context;

    @BeforeClass
    public static void startRadio() {
        RadioServer.start(RadioServer.DEFAULT_PORT);
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        final IntentFilter filter = new IntentFilter();
        // Downloader actions are listed as well as cache actions, so errors and cancels show up
        // next to the successes.
        for (String action : new String[]{"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
                "AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED", "AudioCacheLoader.broadcast.LOADED",
                "AudioCacheUpdater.broadcast.SAVED", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.ERROR", "FileDownloader.broadcast.CANCELLED"}) {
            filter.addAction(P + action);
        }
        // Every broadcast carries CATEGORY_DEFAULT, and a filter without it would match none of
        // them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction().substring(P.length()));
            }
        }, filter);
    }

    /** Runs the next started service of this type, as the system would; the others are skipped. */
    private Intent runStartedService(Class<? extends IntentService> type) throws Exception {
        Intent intent;
        // Each call consumes the starts it skips, so later getNextStartedService calls see only
        // what comes after the match. The loop ends only on a match; a missing start ends the test
        // with an exception.
        while (!(intent = shadowOf(context).getNextStartedService()).getComponent().getClassName().equals(type.getName())) {
        }
        // Builds a fresh instance of the type and runs only its onHandleIntent, on the test
        // thread, then idles the main looper so its broadcasts arrive before the caller asserts.
        PlaylistManagersTest.handle(Robolectric.buildService(type).create().get(), intent);
        return intent;
    }

    @Test
    public void downloadsPlaysDeletesSavesAndLoads() throws Exception {
        final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Autoplay target; its action, play, is what the later checks look for among the started
        // services.
        final PendingIntent play = PendingIntent.getService(context, 1, new Intent("play", null, context, AudioService.class), 0);
        final Intent download = new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", URI)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play);
        cache.onStartCommand(download, 0, 1);
        // The cache queued a FileDownloader start. Running it performs the download, and the
        // returned intent's TO_PATH extra says where the file went.
        final Intent request = runStartedService(FileDownloader.class);
        final File file = new File(request.getStringExtra(P + "extra.TO_PATH"));
        // A 44-byte WAV header plus 16000 bytes of data from the server.
        assertEquals(44 + 16000, file.length());
        assertTrue(broadcasts.contains("AudioCache.broadcast.DOWNLOADED"));
        assertTrue(cache.getCacheItem(URI).downloaded);
        // The autoplay intent fires after the download, so the next start is AudioService with
        // action play.
        assertEquals("autoplay after the download", "play", shadowOf(context).getNextStartedService().getAction());
        assertTrue("the download notification goes", shadowOf(cache).isForegroundStopped());

        // Same request, start id 2. The item is already downloaded, so no FileDownloader is run;
        // idling the looper delivers ALREADY_IN_CACHE, and play starts at once.
        cache.onStartCommand(download, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(broadcasts.contains("AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertEquals("a cached track plays at once", "play", shadowOf(context).getNextStartedService().getAction());
        assertTrue("no download, no notification left", shadowOf(cache).isForegroundStopped());

        // Save and load each go through their own IntentService, run here as the system would.
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "audio_cache.dat"), 0, 3);
        runStartedService(AudioCacheSaver.class);
        assertTrue(broadcasts.contains("AudioCache.broadcast.SAVED"));
        cache.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "audio_cache.dat"), 0, 4);
        runStartedService(AudioCacheLoader.class);
        assertTrue(broadcasts.contains("AudioCacheLoader.broadcast.LOADED"));
        // The state read back under that file name still marks the item as downloaded.
        assertTrue(AudioCacheService.getCache("audio_cache.dat").getItem(URI).downloaded);

        cache.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", URI), 0, 5);
        // Delete finishes asynchronously, so this polls up to 500 times at 10 ms (about 5 s),
        // idling the main looper each time until DELETED arrives.
        for (int i = 0; i < 500 && !broadcasts.contains("AudioCache.broadcast.DELETED"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(file.exists());
        assertFalse(cache.getCacheItem(URI).downloaded);
    }

    @Test
    public void aDownloadFinishedUnderAnotherCacheFileIsRecordedThroughTheUpdater() throws Exception {
        final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.switchCache("Radio242711_cache.dat");
        cache.downloadIfNeeded(URI);
        cache.switchCache("audio_cache.dat");
        runStartedService(FileDownloader.class);
        runStartedService(AudioCacheUpdater.class);
        assertTrue(broadcasts.contains("AudioCacheUpdater.broadcast.SAVED"));
        assertTrue(AudioCacheLoader.read(context, "Radio242711_cache.dat").getItem(URI).downloaded);
    }

    @Test
    public void theFirstCacheFileKeepsADownloadStartedBeforeIt() throws Exception {
        final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.downloadIfNeeded(URI);
        cache.switchCache("first_cache.dat");
        runStartedService(FileDownloader.class);
        assertTrue(cache.getCacheItem(URI).downloaded);
    }

    @Test
    public void noNetworkHtmlAndACancelStopADownload() throws Exception {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.switchCache("audio_cache.dat");
        // With no network, downloadIfNeeded returns false instead of queueing a download.
        assertFalse("the cache service started alone checks the network", cache.downloadIfNeeded(URI));
        final FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // MIME types the downloader must refuse. The 7.html request, made with this list, ends in
        // an ERROR broadcast.
        final ArrayList<String> html = new ArrayList<>();
        html.add("text/html");
        final String target = new File(context.getCacheDir(), "x.wav").getPath();
        PlaylistManagersTest.handle(downloader, new Intent().putExtra(P + "extra.FROM_URI", "http://localhost:8427/7.html")
                .putExtra(P + "extra.TO_PATH", target).putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", html));
        // The refusal is the only broadcast so far, with no PROGRESS before it.
        assertEquals("[FileDownloader.broadcast.ERROR]", broadcasts.toString());
        // Cancel with timestamp 100, then request the same URI with timestamp 99. A request older
        // than the cancel is reported as CANCELLED, and no file is left at the target.
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", URI)
                .putExtra(P + "extra.TIMESTAMP", 100L), 0, 1);
        PlaylistManagersTest.handle(downloader, new Intent().putExtra(P + "extra.FROM_URI", URI)
                .putExtra(P + "extra.TO_PATH", target).putExtra(P + "extra.TIMESTAMP", 99L));
        assertEquals("FileDownloader.broadcast.CANCELLED", broadcasts.get(1));
        assertFalse(new File(target).exists());
    }
}
