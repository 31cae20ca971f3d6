package com.aldemex.freeonlinemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** The engine of job S9: a stream's listener figures from /7.html, and a file's tags. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    @BeforeClass
    public static void startRadio() {
        RadioServer.start(RadioServer.DEFAULT_PORT);
    }

    static void await(List<?> results, int count) throws InterruptedException {
        for (int i = 0; i < 1000 && results.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static List<Object> fetchStats(String url) throws InterruptedException {
        final List<Object> results = new ArrayList<>();
        new StreamInfoTask2(new StreamInfoTask2.ItemCallback() {
            @Override
            public void onResult(ListenerStats stats) {
                results.add(stats);
            }

            @Override
            public void onError(String badUrl, int code) {
                results.add(badUrl + " " + code);
            }
        }).execute(url);
        await(results, 1);
        return results;
    }

    @Test
    public void streamStatsCountTheServersListeners() throws Exception {
        try (InputStream listening = new URL("http://localhost:8427/stream/242711/1").openStream()) {
            listening.read(new byte[44]);
            final ListenerStats stats = (ListenerStats) fetchStats("http://localhost:8427/stream/242711/2").get(0);
            assertEquals(1, stats.currentListeners);
            assertEquals(1, stats.online);
            assertEquals(RadioServer.MAX_LISTENERS, stats.maxListeners);
            assertEquals(64, stats.bitrate);
            assertEquals("Live on /stream/242711/1", stats.getSongTitle());
        }
    }

    @Test
    public void anUnreachableServerReportsItsUrlThenEmptyStats() throws Exception {
        final List<Object> results = fetchStats("http://localhost:1/stream");
        await(results, 2);
        assertEquals("http://localhost:1/stream -1", results.get(0));
        assertSame(ListenerStats.empty(), results.get(1));
        assertNull(ListenerStats.parse("<html>not a status line</html>"));
    }

    @Test
    public void fileTagsReachTheCallback() throws Exception {
        final String url = "http://localhost:8427/files/242711.wav";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        final List<TrackInfo> results = new ArrayList<>();
        new StreamInfoTask(results::add).execute(url);
        await(results, 1);
        assertEquals("Band", results.get(0).artist);
        assertEquals("", results.get(0).album);
        assertEquals("1999", results.get(0).year);
    }
}
