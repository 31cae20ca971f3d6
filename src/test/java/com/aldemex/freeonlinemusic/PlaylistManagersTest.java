/*
 * Runs one script against each of the eight playlist manager IntentServices, found by class name.
 * The script loads with no file, loads a corrupt file, expands and saves an empty playlist, loads
 * back what was saved, then cancels and tries to load and expand again. A receiver registered for
 * each station collects that station's broadcast Intents, and the asserts read the last ones for
 * action and STATUS extra. slot() finds each manager's static playlist getter and setter by
 * reflection, and handle() is shared with AudioCacheTest.
 */
package com.aldemex.freeonlinemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/** All eight PlaylistManagers, each through its own intents and broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    static final String EXTRA = "com.aldemex.freeonlinemusic.PlaylistManager.extra.";
    /**
     * Each number gives a class Radio<n>_PlaylistManager and an action prefix
     * Radio<n>.PlaylistManager.
     */
    private static final String[] STATIONS = {"242707", "242709", "242710", "242711", "242713", "242715", "242717", "242719"};

    @BeforeClass
    public static void startRadio() {
        RadioServer.start(RadioServer.DEFAULT_PORT);
    }

    private final List<Intent> broadcasts = new ArrayList<>();

    @Test
    public void everyManagerLoadsExpandsSavesAndCancels() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        for (String station : STATIONS) {
            final Class<?> managerClass = Class.forName("com.aldemex.freeonlinemusic.Radio" + station + "_PlaylistManager");
            final String prefix = "com.aldemex.freeonlinemusic.Radio" + station + ".PlaylistManager.";
            final IntentService manager = (IntentService) Robolectric.buildService(managerClass.asSubclass(IntentService.class)).create().get();
            broadcasts.clear();
            final IntentFilter filter = new IntentFilter();
            for (String what : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + what);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            final BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    broadcasts.add(intent);
                }
            };
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
            // Each station has its own file, so one station's save can't satisfy another station's
            // load.
            final String file = "Radio" + station + "_playlist.json";

            handle(manager, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", file));
            assertEquals(station, prefix + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
            assertEquals(station, "NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));
            // Text that isn't a playlist, so the next load fails to parse and reports
            // ERROR_LOADING instead of NOT_FOUND.
            try (java.io.OutputStream out = context.openFileOutput(file, 0)) {
                out.write("not a playlist".getBytes());
            }
            handle(manager, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", file));
            assertEquals(station, "ERROR_LOADING", last().getStringExtra(EXTRA + "STATUS"));

            // Every station gets the Radio242709 folder and track arrays, so checkExpanded expects
            // the same tracks from all eight managers.
            final Playlist.PlaylistBuilder empty = new Playlist.PlaylistBuilder(context);
            empty.folder = "Radio242709/radio_playlist_826616_266856_242709";
            empty.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            empty.repeatMode = Playlist.RepeatMode.OFF;
            empty.id = "Radio" + station;
            final Playlist unexpanded = empty.build();
            // The manager and the AudioService hold the same empty playlist, so after the expand
            // both must show the new tracks.
            slot(managerClass, "set").invoke(null, unexpanded);
            audio.setPlaylist(unexpanded);
            // Expand fills the playlist from the four resource arrays and, with
            // SAVE_AFTER_EXPANDING, writes it to the file; EXPANDED and then SAVED are the last
            // two broadcasts.
            handle(manager, new Intent(prefix + "action.EXPAND").putExtra(EXTRA + "FILENAME", file)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio242709_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio242709_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio242709_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio242709_track_types));
            assertEquals(station, prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(broadcasts.size() - 2).getAction());
            assertEquals(station, prefix + "broadcast.PLAYLIST_SAVED", last().getAction());
            checkExpanded(station, (Playlist) slot(managerClass, "get").invoke(null));
            checkExpanded(station, audio.getPlaylist());

            // Clearing the static playlist makes the next load read the file that was just saved.
            slot(managerClass, "set").invoke(null, (Object) null);
            handle(manager, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", file));
            assertEquals(station, prefix + "broadcast.PLAYLIST_LOADED", last().getAction());
            checkExpanded(station, (Playlist) slot(managerClass, "get").invoke(null));
            // The status is kept in shared preferences named by the prefix without its trailing
            // dot, and a successful load leaves FRESH.
            assertEquals(station, "FRESH", context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0)
                    .getString("STATUS", null));

            // CANCEL goes through onStartCommand, not onHandleIntent, yet it still affects the
            // LOAD and EXPAND handled after it: both end in ERROR with a CANCELLED_ status.
            manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
            handle(manager, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", file));
            assertEquals(station, prefix + "broadcast.ERROR", last().getAction());
            assertEquals(station, "CANCELLED_LOADING", last().getStringExtra(EXTRA + "STATUS"));
            final int before = broadcasts.size();
            handle(manager, new Intent(prefix + "action.EXPAND").putExtra(EXTRA + "FILENAME", file));
            // The cancelled expand must give exactly one broadcast, with no EXPANDED or SAVED
            // after the error.
            assertEquals("one error for a cancelled expand: " + station, before + 1, broadcasts.size());
            assertEquals(station, "CANCELLED_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
            // Unregistered, so receivers don't pile up across the stations.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
    }

    /** The link gave its two channels, the stream stayed, and the folder and id carried over. */
    private static void checkExpanded(String station, Playlist playlist) {
        assertNotNull(station, playlist);
        assertEquals(station, 4, playlist.size());
        // Index 1 must be the link's second channel on the local server, so the expand fetched the
        // link.
        assertEquals(station, "http://localhost:8427/stream/242709/2", playlist.uriAt(1));
        assertEquals(station, "Station 242709 channel 2", playlist.getItem(1).title);
        assertEquals(station, AudioItem.Type.STREAM, playlist.getItem(2).type);
        assertEquals(station, "Radio242709/radio_playlist_826616_266856_242709", playlist.folder);
        assertEquals(station, "Radio" + station, playlist.id);
    }

    private Intent last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    /**
     * Calls the protected onHandleIntent by reflection on the caller's thread, bypassing the
     * IntentService worker. It then idles the main looper so the broadcasts arrive before the
     * caller asserts. getDeclaredMethod looks only at the service's own class, so that class must
     * declare onHandleIntent itself.
     */
    static void handle(IntentService service, Intent intent) throws Exception {
        final Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The manager's static playlist getter or setter, whatever its name. */
    private static Method slot(Class<?> managerClass, String kind) {
        for (Method method : managerClass.getDeclaredMethods()) {
            // Returns the first static method whose name starts with kind. For "set" it must take
            // one Playlist; for "get" it takes nothing and returns a Playlist.
            if (Modifier.isStatic(method.getModifiers()) && method.getName().startsWith(kind)
                    && (kind.equals("set") ? method.getParameterCount() == 1 && method.getParameterTypes()[0] == Playlist.class
                    : method.getParameterCount() == 0 && method.getReturnType() == Playlist.class)) {
                method.setAccessible(true);
                return method;
            }
        }
        // Without a match the test fails with, e.g., "no static playlist getter in class ...".
        throw new AssertionError("no static playlist " + kind + "ter in " + managerClass);
    }
}
