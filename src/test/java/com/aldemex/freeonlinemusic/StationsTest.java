/*
 * Runs the same screen checks against seven stations, each opened through its launcher intent by a
 * fresh StationHost before every test. Each parameter row gives a station name, its expected track
 * count and the index of a row that plays a file. open also works out from the station's resource
 * arrays whether its tracks hold a playlist link. The helpers that click, pick a menu item or pick
 * a context item always drain the started services afterwards, so the state of the AudioService
 * can be asserted straight away. list forces a layout so that rows have view holders that can be
 * clicked.
 */
package com.aldemex.freeonlinemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** Each station screen, opened through its launcher intent. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationsTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stations() {
        // Each row is {station, tracks, fileRow}; in every row fileRow is tracks − 1, for example
        // 5 tracks with file row 4 for Radio242711.
        return Arrays.asList(new Object[][]{{"Radio242709", 4, 3}, {"Radio242710", 4, 3}, {"Radio242711", 5, 4}, {"Radio242713", 4, 3}, {"Radio242715", 2, 1}, {"Radio242717", 4, 3}, {"Radio242719", 3, 2}});
    }

    private final String station;
    private final int tracks;
    /** A row that plays a file from the radio stand-in. */
    private final int fileRow;
    /**
     * A new host per test gives each test its own AudioService.
     */
    private StationHost host;
    /**
     * Replaced after a recreate, since the old instance is destroyed.
     */
    private Activity activity;

    public StationsTest(String station, int tracks, int fileRow) {
        this.station = station;
        this.tracks = tracks;
        this.fileRow = fileRow;
    }

    /** A station whose tracks hold a playlist link: its list is expanded and kept in a file. */
    private boolean expandable;

    @Before
    public void open() throws Exception {
        host = new StationHost();
        activity = host.open(host.launcher(station));
        // isExpandable takes resource ids; getIdentifier returns 0 when a station has no such
        // array.
        expandable = Playlist.isExpandable(activity, array("types"), array("files"));
    }

    private int array(String name) {
        // Looks up arrays named, for example, "Radio242711_track_types".
        return activity.getResources().getIdentifier(station + "_track_" + name, "array", activity.getPackageName());
    }

    private RecyclerView list() {
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Measuring and laying out at a fixed 1000 by 2000 makes the RecyclerView bind view
        // holders; without a layout, findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private View row(int position) {
        // Only rows laid out within the 2000 px height have a holder; a position past that throws
        // on the null holder.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.runServices();
    }

    private MenuItem menuItem(int id) {
        // Idles first so that menu work already posted to the looper has run before the item is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void select(int id) throws Exception {
        activity.onOptionsItemSelected(menuItem(id));
        host.runServices();
    }

    /** Long-presses a row and picks the context-menu item of a group. */
    private void contextItem(int position, int group) throws Exception {
        // Builds the context menu a long press on the row would show, without simulating a touch.
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Items are matched by group id, not item id, and the first item in the group is
            // picked.
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                host.runServices();
                return;
            }
        }
        throw new AssertionError("no context-menu group " + group);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithTitleTracksAndControls() throws Exception {
        // The expected title is the string resource named after the station plus
        // "_activity_title".
        assertEquals(activity.getString(activity.getResources().getIdentifier(station + "_activity_title", "string",
                activity.getPackageName())), ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        assertEquals(tracks, list().getAdapter().getItemCount());
        assertNotNull(activity.findViewById(R.id.play));
        assertNotNull(activity.findViewById(R.id.contentAdLayout));
        // The saved playlist file exists exactly when the station is expandable.
        assertEquals(expandable, activity.getFileStreamPath(station + "_playlist.json").exists());
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        row(1).performClick();
        host.runServices();
        assertTrue(host.audio.isPlaying());
        assertEquals(1, host.audio.getPlaylist().getCurrentIndex());
        // The now-playing text the service reports must be the one the screen shows.
        assertEquals(host.audio.getNowPlayingText(), text(R.id.track_title));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertNotNull(shadowOf(host.audio).getLastForegroundNotification());
    }

    @Test
    public void pauseBlinksResumeAndStop() throws Exception {
        click(R.id.play);
        click(R.id.pause);
        assertTrue(host.audio.isPaused());
        final View time = activity.findViewById(R.id.time_current);
        final int before = time.getVisibility();
        // Advances the clock by 600 ms; the test asserts only that visibility changed at least
        // once in that time, not any particular period.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue("the time blinks while paused", time.getVisibility() != before);
        click(R.id.play);
        assertTrue(host.audio.isPlaying());
        // After resuming, the clock is advanced 1200 ms, and visibility must end up VISIBLE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals("it stops blinking when playing", View.VISIBLE, time.getVisibility());
        click(R.id.stop);
        assertTrue(host.audio.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void previousAndNext() throws Exception {
        row(0).performClick();
        host.runServices();
        click(R.id.next);
        assertEquals(1, host.audio.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        click(R.id.prev);
        // Trace: start at 0, next goes to 1, prev to 0, and prev again wraps to tracks − 1, for
        // example 3 on a four-track station.
        assertEquals("Previous wraps around", tracks - 1, host.audio.getPlaylist().getCurrentIndex());
        assertTrue(host.audio.isPlaying());
    }

    @Test
    public void shuffleAndRepeat() throws Exception {
        click(R.id.play);
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, one step per click, with a toast at
        // each step.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, host.audio.getPlaylist().repeatMode);
        // The menu item sets ALL_TRACKS directly, without cycling.
        select(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getPlaylist().repeatMode);
        // A second host opens the same station in the same application, so settings saved by the
        // first screen are visible to its new AudioService.
        final StationHost second = new StationHost();
        second.open(second.launcher(station).putExtra("AutoPlayTrack", 0));
        assertEquals("the saved mode comes back", Playlist.ShuffleMode.SHUFFLE, second.audio.getShuffleMode());
        // This click and those after it still act on the first activity and host.
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
        // Switching on then off through the menu leaves SEQUENTIAL.
        select(R.id.shuffle_mode_on);
        select(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
    }

    @Test
    public void refreshReexpandsWithASpinner() throws Exception {
        final MenuItem refresh = menuItem(R.id.refresh);
        // Stations without a playlist link have no refresh item at all.
        if (!expandable) {
            assertNull("nothing to re-expand", refresh);
            return;
        }
        // Deleting the file first means its existence afterwards proves the refresh wrote it
        // again.
        activity.getFileStreamPath(station + "_playlist.json").delete();
        activity.onOptionsItemSelected(refresh);
        // The action view is present while the re-expansion is queued and gone once the services
        // have run.
        assertNotNull("spinner", refresh.getActionView());
        host.runServices();
        assertNull(refresh.getActionView());
        assertTrue(activity.getFileStreamPath(station + "_playlist.json").exists());
        assertEquals(tracks, list().getAdapter().getItemCount());
    }

    @Test
    public void goToCurrentTrack() throws Exception {
        // Nothing has been played yet in this test, so the toast says there is no current track.
        select(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesWhatPlaysAndOneTrack() throws Exception {
        row(0).performClick();
        host.runServices();
        select(R.id.share);
        final Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(
                activity.getString(R.string.listening_to, host.audio.getNowPlayingText())));
        // Context group 4 starts an activity whose extras must carry row 1's title.
        contextItem(1, 4);
        final Intent one = shadowOf(activity).getNextStartedActivity();
        // The extras text is also the failure message, so a mismatch shows what was sent.
        assertTrue(String.valueOf(one.getExtras()), String.valueOf(one.getExtras()).contains(
                ((PlaylistAdapter) list().getAdapter()).getItem(1).title));
    }

    private Dialog trackInfo(int position) throws Exception {
        contextItem(position, 6);
        // Polls up to 500 times, sleeping 10 ms each time (about 5 s), and idles the main looper
        // between sleeps. The sleeps give work on other threads time to finish before its results
        // are handled.
        for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // A timed-out poll falls through to this assertion rather than failing inside the loop.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void trackInfoShowsStreamStatsAndFileTags() throws Exception {
        final TextView stats = (TextView) trackInfo(0).findViewById(R.id.shoutcast_text);
        assertTrue(stats.getText().toString(), stats.getText().toString().contains(
                activity.getString(R.string.metadata_max_listeners, RadioServer.MAX_LISTENERS)));
        final AudioItem file = ((PlaylistAdapter) list().getAdapter()).getItem(fileRow);
        // The artist tag is registered for the file's uri before the dialog is opened again, so
        // the retriever returns it.
        ShadowMediaMetadataRetriever.addMetadata(file.uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowDialog.getLatestDialog().dismiss();
        // Robolectric prepares a managed dialog only when it creates it; Android does on every show.
        activity.removeDialog(2);
        final Dialog tags = trackInfo(fileRow);
        assertEquals("The Band", ((TextView) tags.findViewById(R.id.artist_text)).getText().toString());
        assertEquals(file.title, ((TextView) tags.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void autoPlaysTheLaunchTrackAndReopensFromTheNotification() throws Exception {
        final StationHost second = new StationHost();
        // The launch extra names the last track, index tracks − 1, to be played on open.
        second.open(second.launcher(station).putExtra("AutoPlayTrack", tracks - 1));
        assertTrue(second.audio.isPlaying());
        assertEquals(tracks - 1, second.audio.getPlaylist().getCurrentIndex());
        // Reads the intent stored in the foreground notification's pending intent.
        final Intent fromNotification = shadowOf(shadowOf(second.audio).getLastForegroundNotification().contentIntent)
                .getSavedIntent();
        assertEquals("com.aldemex.freeonlinemusic." + station, fromNotification.getComponent().getClassName());
        assertTrue(fromNotification.getBooleanExtra("fromNotification", false));
        // Opening the screen from that intent must not finish the new activity.
        assertFalse(second.open(fromNotification).isFinishing());
    }

    @Test
    public void rotationKeepsTrackInfoAndPlayback() throws Exception {
        click(R.id.play);
        // The dialog is shown and playback is running before the recreate, so both can be checked
        // afterwards.
        final String title = ((TextView) trackInfo(0).findViewById(R.id.title_text)).getText().toString();
        // recreate destroys the activity and builds a new one; the activity field must then point
        // to the new instance.
        host.controller.recreate();
        activity = host.controller.get();
        host.runServices();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertTrue(host.audio.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void upLeadsToTheHomeStation() throws Exception {
        // Radio242709 is treated as the home station.
        final boolean home = station.equals("Radio242709");
        final int options = ((AppCompatActivity) activity).getSupportActionBar().getDisplayOptions();
        assertEquals("Up shows on every station but the home one", !home,
                (options & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        if (!home) {
            // A menu item with android.R.id.home stands in for pressing Up.
            activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
            final Intent up = shadowOf(activity).getNextStartedActivity();
            assertEquals("com.aldemex.freeonlinemusic.Radio242709", up.getComponent().getClassName());
            assertTrue(activity.isFinishing());
        }
    }
}
