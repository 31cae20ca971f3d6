package com.aldemex.freeonlinemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

/** The playlist rules the PlaylistManagers and AudioService rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    @BeforeClass
    public static void startRadio() {
        RadioServer.start(RadioServer.DEFAULT_PORT);
    }

    /**
     * Builds a list of three tracks from four parallel arrays, one entry per track. Every type is
     * "stream", unlike the "pls" link in the failure test below.
     */
    private static Playlist threeStreams() {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
        return builder.addTracks(new String[]{"a", "b", "c"}, new String[]{"A", "B", "C"}, new String[]{"", "", ""},
                new String[]{"stream", "stream", "stream"}).build();
    }

    @Test
    public void advanceFollowsRepeatMode() {
        final Playlist playlist = threeStreams();
        // Starts on the last index, 2, so that the end-of-list behaviour of each mode shows up on
        // the next call.
        playlist.setCurrentIndex(2);
        // With repeat off, an AUTOMATIC advance past index 2 returns false.
        assertFalse("a finished last track ends the list", playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
        // A MANUAL advance from the same place still succeeds and wraps to index 0.
        assertTrue(playlist.advance(Playlist.AdvanceMode.MANUAL));
        assertEquals("Next wraps around", 0, playlist.getCurrentIndex());
        // From index 0, previous wraps back to index 2.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals("one track repeats", 2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        // Shuffle order is random, so the test checks only that the index leaves 0; with three
        // tracks it must land on 1 or 2.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.advance(Playlist.AdvanceMode.MANUAL);
        assertTrue("shuffle moves to another track", playlist.getCurrentIndex() != 0);
    }

    @Test
    public void aGarbagePlaylistFileAndAMissingLinkFail() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // Writes bytes that are not JSON into the app's private file storage, where readHeader
        // looks them up by name.
        final FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
        out.write("not json".getBytes());
        out.close();
        final Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        bad.readHeader(context, "bad.json");
        // readHeader reports the bad file through hasError rather than by throwing, which is why
        // the test declares nothing beyond Exception.
        assertTrue(bad.hasError());
        assertNull(new Playlist.PlaylistBuilder("id", "name").addTracks(new String[]{"http://localhost:8427/missing.pls"},
                new String[]{"T"}, new String[]{""}, new String[]{"pls"}).build());
    }
}
