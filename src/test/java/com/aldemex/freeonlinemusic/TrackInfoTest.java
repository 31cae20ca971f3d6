/*
 * Checks ListenerStatsTask when the stream server cannot be reached, and checks that
 * ListenerStats.parse rejects a body without a status line. Callback results are appended to one
 * list in arrival order, and await polls until enough of them have arrived. For the unreachable
 * url, the error callback must come first with the url and code −1, followed by the shared empty
 * stats object.
 */
package com.aldemex.freeonlinemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Track info of a stream whose server can't be reached, or answers no status line. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Tries up to 1000 times, sleeping 10 ms each time (about 10 s), and idles the main looper so
     * callbacks posted to it run. On timeout it returns quietly and leaves the failure to the
     * assertions.
     */
    static void await(List<?> results, int count) throws InterruptedException {
        for (int i = 0; i < 1000 && results.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Returns after the first result; later results keep being appended to the same list.
     */
    private static List<Object> fetchStats(String url) throws InterruptedException {
        final List<Object> results = new ArrayList<>();
        new ListenerStatsTask(new ListenerStatsTask.ItemCallback() {
            @Override
            public void onResult(ListenerStats stats) {
                results.add(stats);
            }

            @Override
            public void onError(String badUrl, int code) {
                // An error is stored as "url code", so one list can hold both kinds of result in
                // order.
                results.add(badUrl + " " + code);
            }
        }).execute(url);
        await(results, 1);
        return results;
    }

    @Test
    public void anUnreachableServerReportsItsUrlThenEmptyStats() throws Exception {
        final List<Object> results = fetchStats("http://localhost:1/stream");
        await(results, 2);
        assertEquals("http://localhost:1/stream -1", results.get(0));
        // assertSame requires that empty() returns the same instance on every call.
        assertSame(ListenerStats.empty(), results.get(1));
        assertNull(ListenerStats.parse("<html>not a status line</html>"));
    }
}
