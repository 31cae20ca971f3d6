/*
 * Drives AudioService with start intents under Robolectric, where ShadowMediaPlayer reports every
 * source as 60000 ms long. A local receiver turns each broadcast into action plus detail (the
 * state, the now-playing text or "error"), so a test can compare a whole sequence as one string.
 * setUp hands a fresh service a three-track playlist of stream, asset and stream. send() starts
 * the service and idles the main looper, so preparing and broadcasting finish before the asserts.
 */
package com.aldemex.freeonlinemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** AudioService through the intents the screens send and the broadcasts they read. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String EXTRA = "com.aldemex.freeonlinemusic.extra.";
    private final List<String> events = new ArrayList<>();
    private Application context;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Duration 60000 ms and preparation delay 0, so a prepare completes on the next looper
        // idle.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        final IntentFilter filter = new IntentFilter();
        for (String what : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.aldemex.freeonlinemusic.broadcast." + what);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The last dotted segment of the action, e.g. ...broadcast.STATE_CHANGED gives
                // STATE_CHANGED.
                final String what = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                // Extras are checked in this order. A broadcast with none of them records an empty
                // detail, e.g. "POSITION_CHANGED " with a trailing space.
                final String detail = intent.hasExtra(EXTRA + "STATE") ? intent.getStringExtra(EXTRA + "STATE")
                        : intent.hasExtra(EXTRA + "NOW_PLAYING_TEXT") ? intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT")
                        : intent.hasExtra(EXTRA + "ERROR_MESSAGE") ? "error" : "";
                events.add(what + " " + detail);
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("com.aldemex.freeonlinemusic.Radio242711", "11");
        builder.folder = "Radio242711/radio_playlist_826616_266856_242711";
        playlist = builder.addTracks(new String[]{"http://localhost:8427/stream/1", "jingle.wav", "http://localhost:8427/stream/2"},
                new String[]{"One", "Jingle", "Two"}, new String[]{"", "", ""}, new String[]{"stream", "asset", "stream"}).build();
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        // Start id is always 1. Tests pass -1 for actions that work on the current track.
        service.onStartCommand(new Intent(action, null, context, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsPausesResumesSkipsAndStops() {
        send(service.getPlayAction(), 0);
        // The full sequence from one PLAY; Playing appears only because send() idles the looper
        // after the start.
        assertEquals("[STATE_CHANGED Preparing, NOW_PLAYING_TEXT_CHANGED One, STATE_CHANGED Playing]", events.toString());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertNotNull("playing keeps a notification", shadowOf(service).getLastForegroundNotification());
        events.clear();
        send(service.getPauseAction(), -1);
        // Pause reports the position first, with no detail extra, then the new state.
        assertEquals("[POSITION_CHANGED , STATE_CHANGED Paused]", events.toString());
        send(service.getPlayAction(), -1);
        assertTrue("Play on the paused track resumes it", service.isPlaying());
        events.clear();
        send(service.getNextAction(), -1);
        // Next from One goes to the asset Jingle; TRACK_CHANGED comes before the new track
        // prepares.
        assertEquals("[TRACK_CHANGED , STATE_CHANGED Preparing, NOW_PLAYING_TEXT_CHANGED Jingle, STATE_CHANGED Playing]", events.toString());
        send(service.getPrevAction(), -1);
        assertEquals("One", service.getNowPlayingText());
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // After stop, the text falls back to the no_track string.
        assertEquals(context.getString(R.string.no_track), service.getNowPlayingText());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void finishedTracksAdvanceAndTheListEnds() {
        send(service.getPlayAction(), 1);
        service.onCompletion(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        // No idle is needed here: stopping at the end of the list takes effect inside
        // onCompletion.
        service.onCompletion(null);
        assertTrue("repeat off: the last track ends playback", service.isStopped());
    }

    @Test
    public void aFailingSourceEndsInAnError() {
        // setDataSource for the third track throws IOException. Playing index 2 therefore
        // broadcasts ERROR, and Stopped is the last event.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8427/stream/2"), new java.io.IOException("gone"));
        send(service.getPlayAction(), 2);
        assertTrue(events.contains("ERROR error"));
        assertEquals("STATE_CHANGED Stopped", events.get(events.size() - 1));
    }

    @Test
    public void downloadAndPlayLoadsTheOtherPlaylistFirst() {
        final Intent load = new Intent("load", null, context, Radio242711_PlaylistManager.class);
        final Intent play = new Intent("com.aldemex.freeonlinemusic.audio.action.PLAY", null, context, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 2).putExtra(EXTRA + "PLAYLIST_ID", "other")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0));
        service.onStartCommand(play, 0, 1);
        assertEquals("load", shadowOf(context).getNextStartedService().getAction());
        assertNull(service.getCurrentItem());
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("other", "o");
        final Playlist other = builder.addTracks(new String[]{"a", "b", "c"}, new String[]{"A", "B", "C"},
                new String[]{"", "", ""}, new String[]{"stream", "stream", "stream"}).build();
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("C", service.getNowPlayingText());
        // Reference equality: the service plays the loaded object itself.
        assertTrue(service.getPlaylist() == other);
    }
}
