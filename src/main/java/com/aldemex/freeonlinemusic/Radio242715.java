package com.aldemex.freeonlinemusic;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity itself is the click listener for the transport buttons and receives row clicks and
 * context-menu creation from PlaylistAdapter, so each row callback arrives here with the row index
 * as its argument.
 */
public class Radio242715 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.AudioContextMenuListener
{
    /**
     * Looked up once in onCreate and then used without a null check by playTrack and by several
     * context-menu and broadcast paths, so the layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    /**
     * Kept as a field so savePlaybackState can read the first fully visible row and refreshAdapter
     * can scroll back to it from the activity preferences.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist this screen shows. It can be swapped for the service's own instance when
     * onServiceConnected finds matching tracks, or for the manager's instance when a LOADED or
     * EXPANDED broadcast arrives, so code must re-read this field rather than keep a copy of it.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created when the activity is constructed, so it is tied to the main looper. Background
     * callbacks post through it to make dialog and view calls on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Obtained in onCreate; onStart registers the three receivers with it and onStop unregisters
     * them, so the pair must stay balanced.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Starts at a fixed default and is replaced by applyThemeColors, either with the toolbar
     * theme's primary text color or with the text color passed in from onToolbarSwatchReady.
     */
    private int themeColor = 0xDFFFFFFF;
    /**
     * Set equal to themeColor in applyThemeColors, then replaced by the toolbar theme's tint when
     * that theme attribute resolves.
     */
    private int themeAccentColor = 0xDFFFFFFF;
    /**
     * Background color last received in onToolbarSwatchReady, applied to the music controls bar.
     */
    private int toolbarColor;

    /**
     * Null until onCreateOptionsMenu keeps the refresh action. While it is null,
     * startRefreshAnimation only records startProgressWhenReady, and the spinner starts once the
     * menu exists.
     */
    private MenuItem refreshMenuItem;
    /**
     * Only looked up in the Stopped broadcast branch and cleared in onStop, so the other paths
     * check it and fall back to updating only the time text.
     */
    private SeekBar seekBar;
    /**
     * Both views are found lazily. titleView is reset to null in playTrack and onStop because
     * updatePlaybackUi writes the now-playing title only while titleView is null.
     */
    private TextView currentTimeView, titleView;

    /**
     * Found in onCreate, with this activity as their click listener. updatePlayPauseButtons
     * toggles play and pause so that exactly one of them is visible.
     */
    private ImageButton playButton, pauseButton, stopButton;

    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * Holds -1 until onCreate fills it from AppInfo.getAppNameResId. The value is passed to
     * AppInfo.getAppName when share text falls back to the app name.
     */
    int accentColor = -1;

    /**
     * startProgressWhenReady defers the refresh spinner until the menu exists; needRefreshAction
     * keeps or removes the refresh item; serviceBound and serviceBindRequested keep bind and
     * unbind paired; the ringtone, notification, alarm and share flags gate the matching
     * context-menu entries; autoPlayPending asks for track 0 once the playlist and service are
     * both ready; configChanging is set during configuration-change retention and cleared in
     * onPause.
     */
    private boolean
            startProgressWhenReady,
            needRefreshAction,
            serviceBound = false,
            serviceBindRequested = false,
            playlistExpandable,
            ringtoneEnabled = false,
            notificationEnabled = false,
            alarmEnabled = false,
            shareEnabled = true,
            shareMenuEnabled = true,
            autoPlayPending,
            configChanging;

    /**
     * True while the track-info dialog is meant to be shown. It is saved in the instance state,
     * and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * Alternates on each blinker tick to decide whether the time view is shown or hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Reference taken from the binder on connection. It is null before the first connection and
     * after onDestroy; onServiceDisconnected leaves the reference in place and only clears
     * serviceBound.
     */
    private AudioService audioService;
    /**
     * Set only by cacheConnection. Cache actions call it directly when it is present and otherwise
     * send intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;

    /**
     * Connection used for both bindService calls, in onStart and playTrack. On connect it
     * refreshes the UI, reconciles playlists with the service, then runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries a reference to the service rather than the service itself, and
            // that reference can yield null, which is why every use below re-checks audioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist reconciliation so the title, time and buttons at once show
            // whatever the service was already doing.
            updatePlaybackUi();

            // A service paused on this playlist is shown by blinking the elapsed time, the same
            // cue the Paused broadcast gives.
            if (audioService != null && isPlayingThisPlaylist())
            {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                        blinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist playingPlaylist = audioService.getPlaylist();

                // A non-empty service playlist is only adopted when it has the same tracks. A
                // different non-empty playlist is left playing untouched, and only an empty or
                // missing one is replaced with this screen's playlist.
                if (playingPlaylist != null && playingPlaylist.size() != 0)
                {
                    if (playlist.matches(playingPlaylist))
                    {
                        // Taking the service's instance shares its current index and playback
                        // state, so the list highlights what is really playing. The adapter is
                        // pointed at the same object.
                        playlist = playingPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(playingPlaylist);
                    }
                }
                else
                {
                    // The service has nothing queued, so it receives this screen's playlist with
                    // auto-play off and does not start until a track is chosen.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // autoPlayTrack comes from the launch intent. It is played once here and reset to
                // -1 so a later reconnection, for example after onStop and onStart, does not start
                // it again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. When it connects it records the service and switches to
     * the shared cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // The shared cache file is selected first, then the per-screen cache file is merged
            // into it and deleted, so entries from the older file are not lost.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio242715_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Dropping the session along with the bound flag keeps a loader from outliving its
            // service.
            cacheSession = null;
        }
    };


    private boolean cacheBound;
    private BackgroundLoaderTask cacheSession;

    /**
     * Builds the share text for an item as "title (album, artist, year)", leaving out the empty
     * parts. For example, title "Song", no album, artist "Band", year "1999" gives "Song (Band,
     * 1999)", and a title alone gives "Song". A shareable URI is appended after a space. An item
     * without a title falls back to its URI, and a null item leaves the argument empty.
     */
    private String nowPlayingText(AudioItem item)
    {
        String nowPlaying = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String album = item.album, artist = item.artist, year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0),
                        hasArtist = (artist != null && artist.length() > 0),
                        hasYear = (year != null && year.length() > 0);

                // The parentheses are only added when at least one of album, artist or year is
                // present, so a bare title never ends in "()".
                if (hasAlbum || hasArtist || hasYear)
                {
                    String song = title + " (";

                    if (hasAlbum)
                    {
                        song += album;

                        if (hasArtist)          // both album and artist
                        {
                            if (hasYear)
                                song += ", " + artist + ", " + year;
                            else
                                song += ", " + artist;
                        }
                        else                    // album, no artist
                        {
                            if (hasYear)
                                song += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasArtist)          // no album, but artist
                        {
                            song += artist;

                            if (hasYear)
                                song += ", " + year;
                        }
                        else                    // no album, no artist, but year
                        {
                            if (hasYear)
                                song += year;
                        }
                    }

                    song += ")";
                    nowPlaying = song;
                }
                else
                {
                    nowPlaying = title;
                }

                // Only titled items get the URI appended, and only when the item reports it as
                // shareable.
                if (item.hasShareableUri())
                {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";

                    nowPlaying += item.uri;
                }
            }
            else
            {
                // Untitled items use the raw URI without the shareable check, since it is the only
                // text available.
                String url = item.uri;

                if (url != null && url.length() > 0)
                    nowPlaying = item.uri;
            }
        }

        // The result is always wrapped in the listening_to format string, even when nowPlaying is
        // still empty.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Sound type code waiting for a permission result: 1 ringtone, 2 notification, 3 alarm, -1
     * none. It doubles as the request code for the storage permission.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist index of the row whose sound is being set; -1 when nothing is pending.
     */
    private int pendingItemIndex = -1;

    /**
     * Second step of setting a sound, after WRITE_SETTINGS. It stores the type and index, then
     * checks WRITE_EXTERNAL_STORAGE. If that is missing it shows a rationale dialog or asks
     * directly, and the answer comes back in onRequestPermissionsResult. If it is already granted,
     * it starts the service immediately and clears the pending values.
     */
    private void setRingtoneWithPermission(int type, int index)
    {
        pendingRingtoneType = type;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog
                        (
                                getString(R.string.file_save_permission_request),
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        switch (which)
                                        {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // The pending type code, 1 to 3, is the request
                                                // code, which lets onRequestPermissionsResult pick
                                                // the right RingtoneManager type without another
                                                // field.
                                                ActivityCompat.requestPermissions
                                                        (
                                                                Radio242715.this,
                                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                pendingRingtoneType
                                                        );
                                                break;

                                            case DialogInterface.BUTTON_NEGATIVE:
                                            default:
                                                // Declining clears the pending values, so a later
                                                // settings result cannot replay this request.
                                                pendingRingtoneType = -1;
                                                pendingItemIndex = -1;
                                                break;
                                        }
                                    }
                                },
                                new DialogInterface.OnCancelListener()
                                {
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                    }
                                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions
                        (
                                this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                type
                        );
            }
        }
        else
        {
            // Maps the private codes to RingtoneManager types. Any other code starts nothing but
            // still clears the pending values below.
            switch (type)
            {
                case 1:
                    startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Request codes 1 to 3 are the ones set in setRingtoneWithPermission. An empty
        // grantResults array, which arrives when the request is interrupted, counts as not
        // granted.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                // Codes other than the three sound types belong to the base activity.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending values are cleared after every result, granted or not and whoever handled
        // it, so they are single-use.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Request code for the system write-settings screen, kept apart from the 1 to 3 codes used for
     * the storage permission.
     */
    private static final int REQUEST_CODE_CAN_WRITE_SETTINGS = 50;

    /**
     * First step when the app cannot modify system settings: after confirmation it opens the
     * system screen for this package, and onActivityResult continues with the pending type and
     * index once the user returns.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        pendingRingtoneType = type;
        pendingItemIndex = index;
        showConfirmDialog
                (
                        getString(R.string.write_settings_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        Intent settings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                        settings.setData(Uri.parse("package:com.aldemex.freeonlinemusic"));
                                        startActivityForResult(settings,
                                                REQUEST_CODE_CAN_WRITE_SETTINGS);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });
    }

    /**
     * Runtime approval for writing settings exists only from API 23 (M); older releases grant it
     * at install time, so the method returns true there.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);

        return canWrite;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_CAN_WRITE_SETTINGS:
                // The result code is ignored; the permission is read again because the user may
                // change it on the settings screen without any result being reported.
                if (canWriteSettings())
                {
                    if (pendingRingtoneType != -1 && pendingItemIndex != -1)
                        setRingtoneWithPermission(pendingRingtoneType, pendingItemIndex);
                }
                else
                {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
                break;

            default:
                break;
        }

        // Forwarded for every request code so the base activity still sees results it started
        // itself.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE. A missing
     * manager counts as having phone service, so the ringtone option stays available in that case.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            return true;
        else
            return false;
    }

    /**
     * Skips null or empty text. The Toast is created once with empty text and then retargeted with
     * setText, so repeated calls replace the visible message.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Sets the shuffle mode in the playlist and in the service's current playlist, and saves it.
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        // The local playlist and the service's playlist can be different objects, so both are set
        // before the mode is saved.
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist current = null;

        if (audioService != null)
            current = audioService.getPlaylist();

        if (current != null)
            current.shuffleMode = mode;

        SharedPreferences prefs = getPlaylistPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so getPlaylistMode sees the new value on its next
                // call.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Preference key under which setRepeatMode stores the repeat mode name in the playlist
     * preferences file.
     */
    private static String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Pushes the repeat mode to the service first, then to the local playlist, then stores its
     * name. An empty or null message shows no toast, which is how the options-menu entries change
     * mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getPlaylistPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Last text written to the title view. It is saved and restored across recreation and compared
     * with the no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Shows listener statistics for a stream item. It clears asyncLoader and pendingItem first, so
     * the progress dialog's cancel handler and onSaveInstanceState no longer treat a load as
     * running. The dialog work is posted to the handler so it runs on the UI thread wherever this
     * is called from.
     */
    void showTrackInfo(AudioItem item, ListenerStats stats)
    {
        asyncLoader = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post
                    (
                            new Runnable()
                            {
                                public void run()
                                {
                                    removeDialog(TRACK_INFO_PROGRESS);

                                    String shoutcast = "";

                                    // The statistics block is skipped when stats is null or is the
                                    // object returned by ListenerStats.empty(), compared by
                                    // reference, and then only the item title is shown.
                                    if (stats != null && stats != ListenerStats.empty())
                                    {
                                        String eol = System.getProperty("line.separator");

                                        // The current song is placed after a blank line. For
                                        // example, station "Jazz FM" with song "Blue in Green"
                                        // gives "Jazz FM", two line separators, then "Blue in
                                        // Green".
                                        if (stats.getSongTitle().length() > 0)
                                            trackInfoTitle = item.title + eol + eol + stats.getSongTitle();
                                        else
                                            trackInfoTitle = item.title;

                                        // One line each for status (online when stats.online is
                                        // non-zero), current and unique listeners, peak listeners,
                                        // maximum listeners and bitrate, joined by the platform
                                        // line separator.
                                        shoutcast = getString(stats.online != 0
                                                ? R.string.metadata_status_online
                                                : R.string.metadata_status_offline)
                                                + eol + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)
                                                + eol + getString(R.string.metadata_peak_listeners, stats.peakListeners)
                                                + eol + getString(R.string.metadata_max_listeners, stats.maxListeners)
                                                + eol + getString(R.string.metadata_bitrate, stats.bitrate);
                                    }
                                    else
                                    {
                                        trackInfoTitle = item.title;
                                    }

                                    trackInfoShoutcast = shoutcast;

                                    // The file-only fields are cleared so values from a previously
                                    // viewed file track do not show up in a stream's dialog.
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;       // go to top
                                    showingTrackInfo = true;
                                    // onPrepareDialog fills the dialog from the trackInfo fields,
                                    // so every field is assigned before this call.
                                    showDialog(TRACK_INFO);
                                    differsFromLastBadUrl(item.uri);
                                }
                            }
                    );
        }
    }


    /**
     * The view is found on first use and cached. Without a time view in the layout the call has no
     * effect.
     */
    private void setCurrentTimeText(String newText)
    {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(newText);
    }

    /**
     * The pause button shows only when the service is playing and its playlist matches this
     * screen's; otherwise play shows. For example, while another screen's playlist is playing,
     * this screen shows play.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isPlaying = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = findViewById(R.id.play);

        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * statusText is updated even when the title view is missing, so the text is still saved and
     * restored with the instance state.
     */
    private void setTrackTitle(String newText)
    {
        statusText = newText;

        if (titleView == null)
            titleView = findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(newText);
    }

    /**
     * Blinks the elapsed time while playback is paused. The Paused state starts it; Playing,
     * Preparing and Stopped stop it and force the time view back to visible, so it never stays
     * hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // The flag is read before it flips, so successive ticks alternate between visible
                // and invisible.
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position and shows it, then posts itself again one second later only while
     * the service is still playing, so the loop ends on its own after a pause or stop.
     * updatePlaybackUi starts it.
     */
    private Runnable progressRunnable = new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    // A position of -1 means the service has none, and the time text reads "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                }
                else
                {
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }

                    // Without a seek bar, the time view, which setCurrentTimeText has just looked
                    // up, carries the next one-second post.
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * With -1 the color comes from the toolbar theme's primary text color. If that theme attribute
     * does not resolve, the earlier themeColor stays. The accent is then derived from it, and the
     * color is applied to the play, pause and stop icons and to the title and time text.
     */
    private void applyThemeColors(int themeColor)
    {
        // If no color was supplied, take the accent of the toolbar theme.
        if (themeColor == -1)
        {
            int toolbar_theme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);

            if (toolbar_theme != 0)
            {
                themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapContext(this, toolbar_theme));
                this.themeColor = themeColor;
            }
        }
        else
        {
            this.themeColor = themeColor;
        }

        this.themeAccentColor = this.themeColor;

        int toolbar_theme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);

        if (toolbar_theme != 0)
        {
            this.themeAccentColor = ThemeUtils.getTintColor(ThemeUtils.wrapContext(this, toolbar_theme), this.themeColor);
        }

        ImageView button;

        button = findViewById(R.id.play);

        // SRC_IN keeps each icon's alpha shape and replaces its color, so the button icons take
        // the text color exactly.
        if (button != null)
            button.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);

        button = findViewById(R.id.pause);

        if (button != null)
            button.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);

        TextView trackInfo = findViewById(R.id.track_title);

        if (trackInfo != null)
            trackInfo.setTextColor(this.themeColor);

        trackInfo = findViewById(R.id.time_current);

        if (trackInfo != null)
            trackInfo.setTextColor(this.themeColor);

        button = findViewById(R.id.stop);

        if (button != null)
            button.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Registered in onStart and unregistered in onStop; it receives the playlist manager's load,
     * expand, save and error broadcasts.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Asks the playlist manager to load this screen's saved JSON playlist, passing maxAge so it
     * can judge whether the saved copy is recent enough. The outcome is expected as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second answer leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent load = new Intent("com.aldemex.freeonlinemusic.Radio242715.PlaylistManager.action.LOAD", null, this, Radio242715_PlaylistManager.class);
        load.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.FILENAME", "Radio242715_playlist.json");
        load.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(load);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. The template
     * playlist, with folder, automatic expansion, the saved shuffle mode, repeat off and the class
     * name as id, is handed over through the static setter before the service starts, then the
     * refresh spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        Intent expand = new Intent("com.aldemex.freeonlinemusic.Radio242715.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio242715_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio242715/radio_playlist_826616_266856_242715";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // Must happen before startService so the template is in place when the EXPAND action is
        // handled.
        Radio242715_PlaylistManager.setCurrentPlaylist(builder.build());
        expand.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.FILES_RES_ID", R.array.Radio242715_track_files);
        expand.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio242715_track_titles);
        expand.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio242715_track_descriptions);
        expand.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio242715_track_types);
        expand.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.FILENAME", "Radio242715_playlist.json");
        // Asks the manager to write the expanded playlist to the JSON file, so a later
        // loadPlaylist can find it.
        expand.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise only swaps its playlist. It then restores the
     * scroll row saved by savePlaybackState and, when the service is bound, runs any pending
     * auto-play.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio242715));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            // The row comes from the activity's own preferences and defaults to 0, the top of the
            // list.
            int scrollPosition = prefs.getInt(KEY_LIST_INDEX, 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(scrollPosition);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different playlist. Something playing, or paused on this
                // playlist, is left alone, and the request is still discarded.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else
            {
                // With no explicit track and no pending request there is nothing to auto-play.
                if (!autoPlayPending)
                    return;

                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }

            autoPlayPending = false;        // we've played, so don't try again
        }
    }

    /**
     * A named preferences file shared under one name, separate from getPreferences, which is
     * private to this activity and holds the scroll row and playback state.
     */
    private SharedPreferences getPlaylistPrefs()
    {
        return getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A saved mode takes precedence, then the playlist's mode, then the service's, then
     * SEQUENTIAL. The stored string must be a ShuffleMode constant name, as setPlaylistMode writes
     * it with mode.name(), because valueOf throws on any other text.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        final String saved = getPlaylistPrefs().getString(PLAYLIST_MODE, null);
        Playlist.ShuffleMode shuffleMode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;

        if (shuffleMode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;

            if (audioService != null)
                return audioService.getShuffleMode();

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private static String PLAYLIST_PREFS = "com.aldemex.freeonlinemusic.AudioActivity",
            PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Stores the first fully visible row (0 when none is fully visible) and, when a playlist
     * exists, its playback state name and current index, in the activity preferences. It runs in
     * onPause and before a refresh so the list reopens at the same place.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == RecyclerView.NO_POSITION)
                position = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt(KEY_LIST_INDEX, position);

                    if (playlist != null)
                    {
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_PLAYING_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists, a playlist exists and the service's playlist has the same
     * tracks. Most UI updates and broadcast handling are gated on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Display rotation captured at the end of onCreate; stays -1 if no display is returned.
     */
    private int initialRotation = -1;

    /**
     * Track index from the launch intent's AutoPlayTrack extra; -1 means none. Whichever of
     * refreshAdapter and onServiceConnected plays it first resets it.
     */
    private int autoPlayTrack = -1;

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored before playTrack
        // reads the adapter.
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Lower-cases the fixed prefix, giving "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio242715_activity_title);
    }

    /**
     * Resource label for a RingtoneManager type, used inside error toasts. Any other type throws
     * IllegalArgumentException, so callers may only pass the three constants handled here.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Checks in order that external storage is mounted, that a playlist and a valid item exist,
     * that the item is not a live stream, and, for ringtones only, that the device has phone
     * service. Each failed check ends with its own toast. It then starts SetRingtoneService with
     * the item, the playlist folder and the type.
     */
    private void startSetRingtoneService(int index, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem selectedItem = null;

                if (playlist.isValidIndex(index))
                    selectedItem = playlist.getItem(index);

                if (selectedItem != null)
                {
                    if (selectedItem.type.isStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone type needs phone service; notification and alarm sounds
                    // can still be set without it.
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.aldemex.freeonlinemusic.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.aldemex.freeonlinemusic.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.aldemex.freeonlinemusic.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the local cursor to the track, hands this playlist to the service and sends a play
     * intent carrying the index. startService keeps the service running beyond the binding. The
     * item comes from the adapter, so an index the adapter cannot resolve starts nothing.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.aldemex.freeonlinemusic.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes the next updatePlaybackUi write the new
            // now-playing text.
            titleView = null;

            if (!serviceBound)
            {
                serviceBindRequested = true;
                // Binding with the play intent makes onServiceConnected refresh the UI once the
                // connection exists. serviceBindRequested stops onStart from binding a second
                // time.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Does nothing unless the service is on this playlist. The title is only written while
     * titleView is null, that is after playTrack, onStop or first use, and the one-second progress
     * loop is started when playback is running.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                if (titleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressRunnable, 1000L);
            }
            else
            {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file exists at the
     * path the service returns for it.
     */
    private boolean cachedFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    // Adopts the position and state of the service's playlist when it holds the same tracks.
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                // Done once the service has a playlist to compare against.
                Playlist.prepare();

                // When the service's playlist equals this screen's current playlist, the index
                // mapping is skipped and only the playback state is copied below.
                if (!servicePlaylist.equals((Object) playlist))
                {
                    // A service playlist with different tracks ends the sync here, so the service
                    // keeps playing its own playlist and is not handed the new one.
                    if (!servicePlaylist.matches(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only when the item at it is the service's
                    // current item. Otherwise the current item is looked up in the new playlist,
                    // first by title and then by URI. For example, a reordered playlist can put
                    // the playing track at a new index.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);       // try title first

                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The new playlist takes over the service's state, such as Paused, so the UI and
                // later saves reflect real playback.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // The service receives the new playlist when its old one matched or when it had none.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex)
    {
        // Each entry's group id selects the action and its item id carries the row index, and
        // onContextItemSelected reads both back. Nothing is added for an out-of-range index.
        if (playlist != null && playlist.isValidIndex(itemIndex))
        {
            AudioItem item = playlist.getItem(itemIndex);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(AUDIO_CONTEXT_MENU_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs phone service, matching the check in
            // startSetRingtoneService.
            if (ringtoneEnabled && hasPhoneService())
                menu.add(AUDIO_CONTEXT_MENU, itemIndex, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(AUDIO_CONTEXT_MENU_NOTIFICATION, itemIndex, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(AUDIO_CONTEXT_MENU_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(AUDIO_CONTEXT_MENU_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * One static checker shared by every instance of this screen.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Context-menu group ids. onContextItemSelected switches on the group, and the item id holds
     * the row index.
     */
    private static final int AUDIO_CONTEXT_MENU = 1;
    private static final int AUDIO_CONTEXT_MENU_NOTIFICATION = 2;
    private static final int AUDIO_CONTEXT_MENU_ALARM = 3;
    private static final int AUDIO_CONTEXT_MENU_SHARE = 4;

    /**
     * Track-info entry group; it opens the progress dialog that fetches the track details.
     */
    private static final int AUDIO_CONTEXT_MENU_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 select, in order: download then play, download only, cancel download, play
     * (11 and 15 alike), pause, stop, reset the saved position, and delete the cached file.
     */
    private static final int AUDIO_CONTEXT_MENU11 = 11;
    private static final int AUDIO_CONTEXT_MENU12 = 12;
    private static final int AUDIO_CONTEXT_MENU13 = 13;
    private static final int AUDIO_CONTEXT_MENU14 = 14;
    private static final int AUDIO_CONTEXT_MENU15 = 15;
    private static final int AUDIO_CONTEXT_MENU16 = 16;
    private static final int AUDIO_CONTEXT_MENU17 = 17;
    private static final int AUDIO_CONTEXT_MENU18 = 18;
    private static final int AUDIO_CONTEXT_MENU19 = 19;

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // There is no current-track lookup here; the action only shows a toast and counts as
            // handled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Saves the scroll row and playback state before the expand replaces the playlist,
                // so refreshAdapter can restore the position afterwards.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                // The shuffle entries change the mode silently and leave handled false, so the
                // item is still passed on to the base class below.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_all:
                // Repeat-mode entries only count as handled when a playlist exists to hold the
                // mode.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;

            // Share text prefers the service's now-playing text, skipping the no_track
            // placeholder, then appends the current item's shareable URI. Without a current
            // service track it uses the local playlist's current item through nowPlayingText, and
            // as a last resort the app name.
            case R.id.share:
                String etc = "";

                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        etc = getString(R.string.listening_to, title);

                    AudioItem item2 = audioService.getCurrentItem();

                    if (item2 != null && item2.hasShareableUri())
                    {
                        if (etc.length() > 0)
                            etc += " ";

                        etc += item2.uri;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        etc = nowPlayingText(playlist.getCurrentItem());
                }

                if (etc.length() == 0)
                    etc = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));

                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, etc);
                startActivity(send);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // Handled items stop here; everything else, including the shuffle entries, goes to the
        // base class.
        if (handled)
            return true;

        if (super.onOptionsItemSelected(item))
            return true;

        return false;
    }

    /**
     * Either pins the share action with its icon or removes it. The refresh item is kept only when
     * needRefreshAction is set, and a spinner requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class overload that takes the inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Swaps the refresh icon for the progress layout. Before the menu exists it only records the
     * request in startProgressWhenReady, which onCreateOptionsMenu honours and onSaveInstanceState
     * preserves.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removing the action view brings back the plain refresh icon. The deferred request is cleared
     * too, so a later menu creation does not restart the spinner.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);

        startProgressWhenReady = false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row index placed there by onCreateItemContextMenu; -1 means the entry
        // is not tied to a row.
        int position = item.getItemId();

        if (position != -1)
        {
            switch (item.getGroupId())
            {
                case AUDIO_CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null)
                    {
                        AudioItem metadata = playlist.getItem(position);

                        if (metadata != null)
                        {
                            metadata.type.isStream();
                            // The item is parked in pendingItem because showDialog only passes an
                            // id. onPrepareDialog for TRACK_INFO_PROGRESS picks it up and starts
                            // the matching loader.
                            pendingItem = metadata;
                            showDialog(TRACK_INFO_PROGRESS);
                        }
                    }
                    break;

                case AUDIO_CONTEXT_MENU:    // set ringtone
                    if (ringtoneEnabled)
                    {
                        // Setting a system sound needs the write-settings approval first;
                        // setRingtoneWithPermission then handles the storage permission.
                        if (canWriteSettings())
                            setRingtoneWithPermission(1, position);
                        else
                            requestWriteSettingsPermission(1, position);
                    }

                    break;

                case AUDIO_CONTEXT_MENU_NOTIFICATION:   // set notification
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                            setRingtoneWithPermission(2, position);
                        else
                            requestWriteSettingsPermission(2, position);
                    }

                    break;

                case AUDIO_CONTEXT_MENU_ALARM:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                            setRingtoneWithPermission(3, position);
                        else
                            requestWriteSettingsPermission(3, position);
                    }

                    break;

                case AUDIO_CONTEXT_MENU_SHARE:
                    if (shareEnabled)
                    {
                        Intent sendText = null;

                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(position);

                            if (selectedItem != null)
                            {
                                // nowPlayingText always returns the formatted string, so the empty
                                // check only applies if that format resolves to nothing.
                                String etc = nowPlayingText(selectedItem);

                                if (etc.length() == 0)
                                    etc = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));

                                sendText = new Intent(Intent.ACTION_SEND);
                                sendText.setType("text/plain");
                                sendText.putExtra(Intent.EXTRA_TEXT, etc);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendText != null)
                            startActivity(sendText);
                    }

                    break;

                case AUDIO_CONTEXT_MENU11:
                    if (playlist != null)
                    {
                        AudioItem metadata = playlist.getItem(position);

                        // Only downloadable non-stream items can be cached and played from the
                        // cache.
                        if (metadata != null && metadata.isDownloadable() && !metadata.type.isStream())
                        {
                            // A fresh request code keeps this PendingIntent from matching, and so
                            // replacing, an earlier one for another track, since the platform
                            // treats PendingIntents with equal intents and request codes as the
                            // same.
                            int id = IdGenerator.next();

                            Playlist localPlaylist = playlist;
                            String finalTitle = metadata.title;

                            Intent intent = new Intent("com.aldemex.freeonlinemusic.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.aldemex.freeonlinemusic.extra.TRACK_INDEX", position);
                            intent.putExtra("com.aldemex.freeonlinemusic.extra.PLAYER_TYPE", 3);

                            if (localPlaylist != null)
                                intent.putExtra("com.aldemex.freeonlinemusic.extra.PLAYLIST_ID", localPlaylist.id);

                            intent.putExtra("com.aldemex.freeonlinemusic.extra.PLAYLIST_MANAGER_PREFIX", Radio242715_PlaylistManager.getActionPrefix());

                            if (finalTitle != null && !finalTitle.isEmpty())
                                intent.putExtra("com.aldemex.freeonlinemusic.extra.TITLE", finalTitle);

                            Intent loadIntent = Radio242715_PlaylistManager.createLoadIntent(this, "Radio242715_playlist.json");
                            // A nested PendingIntent that reloads this screen's playlist file,
                            // also under its own request code, goes with the play intent.
                            intent.putExtra("com.aldemex.freeonlinemusic.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent playPendingIntent = PendingIntent.getService(this, id, intent, 0);

                            if (playPendingIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    // A bound cache service is called directly with the play
                                    // PendingIntent to fire after the download. Otherwise the same
                                    // request goes out as a DOWNLOAD intent with auto-play on.
                                    audioCacheService.download(metadata.uri, false, true, playPendingIntent);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent("com.aldemex.freeonlinemusic.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.aldemex.freeonlinemusic.extra.FROM_URI", metadata.uri);
                                    cacheIntent.putExtra("com.aldemex.freeonlinemusic.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.aldemex.freeonlinemusic.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case AUDIO_CONTEXT_MENU12:
                    if (playlist != null)
                    {
                        AudioItem localData = playlist.getItem(position);

                        if (localData != null && localData.isDownloadable() && !localData.type.isStream())
                        {
                            if (audioCacheService != null)
                            {
                                // Download without playing; downloadIfNeeded is used when the
                                // cache service is bound.
                                audioCacheService.downloadIfNeeded(localData.uri);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.aldemex.freeonlinemusic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.aldemex.freeonlinemusic.extra.FROM_URI", localData.uri);
                                cacheIntent.putExtra("com.aldemex.freeonlinemusic.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case AUDIO_CONTEXT_MENU13:
                    // Cancelling needs the bound cache service; without it the entry does nothing.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem localData = playlist.getItem(position);

                        if (localData != null)
                            audioCacheService.cancelDownload(localData.uri);
                    }

                    break;

                case AUDIO_CONTEXT_MENU14:
                case AUDIO_CONTEXT_MENU15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case AUDIO_CONTEXT_MENU16:
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service is playing, so another track's menu cannot pause the
                    // running one.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case AUDIO_CONTEXT_MENU17:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case AUDIO_CONTEXT_MENU18:
                    if (audioService != null && playlist != null)
                    {
                        boolean success = false;

                        // For the current track the service resets the track and the cached
                        // progress is zeroed. For any other track only the cached progress is
                        // zeroed, which needs the cache service. The list is redrawn only when
                        // something changed.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetTrack();

                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.uriAt(position), 0);

                            success = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.uriAt(position), 0);
                            success = true;
                        }

                        if (success)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    break;

                case AUDIO_CONTEXT_MENU19:
                    if (playlist != null)
                    {
                        AudioItem localData = playlist.getItem(position);

                        if (localData != null)
                        {
                            if (audioCacheService != null)
                            {
                                // A bound cache service deletes directly; otherwise a DELETE
                                // intent carries the URI.
                                audioCacheService.deleteCachedFile(localData.uri);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.aldemex.freeonlinemusic.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.aldemex.freeonlinemusic.extra.FROM_URI", localData.uri);
                                startService(cacheIntent);
                            }
                        }

                    }

                    break;

                default:
                    // Unknown groups go to the base class; every handled group returns true below.
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Managed dialog ids for showDialog, handled in onCreateDialog and onPrepareDialog.
     */
    private static final int TRACK_INFO = 2;
    private static final int TRACK_INFO_PROGRESS = 3;

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Launch intent extras: a track to auto-play and a flag marking a launch from the playback
     * notification.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack",
            EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Inflates the controls, wires the buttons and the list, restores saved state and reads the
     * auto-play extra. It then picks the playlist source: if the manager is idle, an expandable
     * playlist is loaded from its saved file and any other playlist is built from the resource
     * arrays and shown at once; if the manager is busy, its broadcast delivers the result and only
     * the spinner is restarted.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio242715_activity_title);     // if toolbar set, set the title
        ViewStub controlsStub = findViewById(R.id.music_controls);

        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // The inflated layout keeps its own root id.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();

            // When inflation yields no view, the stub is hidden so it takes no space.
            if (controlsView == null)
                controlsStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = findViewById(R.id.stop);

        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        // Tells the RecyclerView that changes to its rows do not change its own size, which saves
        // layout passes when rows are redrawn.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = AppInfo.getAppNameResId(this);

        boolean pendingGetTrackInfo = false;

        // After recreation the dialog text, scroll offset, title text and refresh flags come back
        // from the bundle. Either an open track-info dialog or a pending loader marks track info
        // as wanted.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            pendingGetTrackInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString(KEY_LAST_BAD_URL);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_METADATA);

            if (pendingItem != null)
                pendingGetTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);

            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();

        if (intent != null)
        {
            // -1 when the extra is absent, meaning nothing is auto-played.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;

        if (!Radio242715_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio242715_track_types, R.array.Radio242715_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                long maxAge = 86400000L;    // one day

                // While track info is shown or pending, a max age of 0 is passed instead of one
                // day.
                if (showingTrackInfo || pendingGetTrackInfo)
                    maxAge = 0L;

                loadPlaylist(maxAge);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio242715/radio_playlist_826616_266856_242715";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks
                        (
                                this,
                                R.array.Radio242715_track_files,
                                R.array.Radio242715_track_titles,
                                R.array.Radio242715_track_descriptions,
                                R.array.Radio242715_track_types
                        );
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                // The resource-built playlist is complete at once, so the adapter can be filled
                // now instead of waiting for a broadcast.
                refreshAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Only on a fresh start; after recreation the restored flags already hold these
                // values.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio242715_track_types, R.array.Radio242715_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio242715_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (d != null)
            initialRotation = d.getRotation();

        // -1 makes applyThemeColors take the toolbar theme's text color until onToolbarSwatchReady
        // supplies a color.
        applyThemeColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor)
    {
        // -1 means no background color was found, so the controls keep their current background,
        // while the text color is still applied.
        if (bgColor != -1)
        {
            toolbarColor = bgColor;
            LinearLayout _controls = findViewById(R.id.music_controls);

            if (_controls != null)
                _controls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(textColor);
    }

    /**
     * Keys in the activity's own preferences for the first visible row, the playlist's playback
     * state name and its current index.
     */
    private static final String KEY_LIST_INDEX = "listIndex",
            KEY_PLAYER_STATE = "playerState",
            KEY_PLAYING_TRACK = "currentTrack";

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onStart()
    {
        // Binds AudioService with a START intent and no startService, so this bind alone does not
        // start playback. serviceBindRequested prevents a second bind before the connection
        // callback arrives. Each receiver is registered only when its field is null, which keeps
        // onStart and onStop balanced.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.aldemex.freeonlinemusic.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.aldemex.freeonlinemusic.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.aldemex.freeonlinemusic.broadcast.STATE_CHANGED");
            filter.addAction("com.aldemex.freeonlinemusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.aldemex.freeonlinemusic.broadcast.POSITION_CHANGED");
            filter.addAction("com.aldemex.freeonlinemusic.broadcast.TRACK_CHANGED");
            filter.addAction("com.aldemex.freeonlinemusic.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.aldemex.freeonlinemusic.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.aldemex.freeonlinemusic.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.aldemex.freeonlinemusic.Radio242715.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.aldemex.freeonlinemusic.Radio242715.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.aldemex.freeonlinemusic.Radio242715.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.aldemex.freeonlinemusic.Radio242715.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.aldemex.freeonlinemusic.Radio242715.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Refreshes the controls from the service's current state, which may have changed while
        // the screen was stopped.
        updatePlaybackUi();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Returning to the screen refreshes an expandable playlist according to the manager's last
        // status: EXPANDED expands again, SAVED reloads the saved file, and any other status does
        // nothing.
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Radio242715_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else
            {
                if (status == PlaylistStatus.SAVED)
                {
                    long maxAge = 86400000L;    // one day
                    loadPlaylist(maxAge);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the activity is about to be recreated for a configuration change; onPause
        // resets it to false.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Bundle keys for the track-info dialog, the loader item, the title text and the refresh and
     * expandable flags saved across recreation.
     */
    private static final String KEY_STATUS_TEXT = "StatusText",
            KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo",
            KEY_LAST_BAD_URL = "LastBad7Html",
            KEY_METADATA = "GettingTrackInfo",
            KEY_TRACK_INFO_TITLE = "TrackInfoTitle",
            KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum",
            KEY_TRACK_INFO_ARTIST = "TrackInfoArtist",
            KEY_TRACK_INFO_YEAR = "TrackInfoYear",
            KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast",
            KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription",
            KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY",
            KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady",
            KEY_NEED_REFRESH_ACTION = "NeedRefreshAction",
            KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A loader still running at save time is saved as its item. onCreate restores it and marks
        // track info as wanted, so the progress dialog can start the loader again.
        if (pendingItem != null)
            outState.putParcelable(KEY_METADATA, pendingItem);

        outState.putString(KEY_LAST_BAD_URL, lastBadUrl);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog view so the description reopens at the
        // same spot.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStop()
    {
        // An expandable playlist is saved only when the manager is not already saving or
        // expanding.
        super.onStop();

        if (playlistExpandable && !Radio242715_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when only a bind was requested and the connection has not arrived yet, then
        // clears both flags so onStart binds again.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The views are found again after restart; dropping titleView also lets updatePlaybackUi
        // rewrite the title.
        titleView = null;
        seekBar = null;

        // The spinner stops while the screen is hidden.
        stopRefreshAnimation();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the list position and playback state every time the screen leaves the foreground.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onUserLeaveHint()
    {

    }

    @Override
    protected void onDestroy()
    {
        // Cancels a running track-info loader so its callback does not post dialog work after the
        // activity is gone.
        if (asyncLoader != null)
        {
            asyncLoader.cancel(true);
            asyncLoader = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onClick(View v)
    {
        // Play hands the playlist to the service and starts it at the playlist's current index, or
        // 0 when there is no playlist, with player type 3.
        if (v != null && v.getId() == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.aldemex.freeonlinemusic.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.aldemex.freeonlinemusic.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (v != null && v.getId() == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (v != null && v.getId() == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (v != null && v.getId() == R.id.prev)
        {
            // When the service is on this playlist, previous and next go to the service. Otherwise
            // only the local cursor moves and the list is redrawn, so the selection changes
            // without starting playback.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (v != null && v.getId() == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (v != null && v.getId() == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (v != null && v.getId() == R.id.indicator_repeat)
        {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Without a playlist
            // the cycle starts from OFF.
            Playlist.RepeatMode switchMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (switchMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Cancelled and cleared in onStop so it cannot work on a stopped screen.
     */
    private PlaylistCacheSyncTask cacheSyncTask;

    /**
     * Item whose details are being fetched. It is saved across recreation and cleared by whichever
     * callback finishes the load.
     */
    AudioItem pendingItem;
    /**
     * The running details loader. The progress dialog's cancel handler and onDestroy cancel it.
     */
    TrackInfoTask asyncLoader;
    /**
     * Stream URI for which no listener statistics are fetched; onPrepareDialog shows the dialog
     * without statistics instead. It is volatile so a value written on one thread is seen on the
     * others.
     */
    volatile String lastBadUrl;
    private View trackInfoView;
    int trackInfoScrollY;

    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
            trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * False for null, so a missing URI is treated like the excluded one.
     */
    private boolean differsFromLastBadUrl(String url)
    {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by which. Dismissing with back
     * calls cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder confirm = new AlertDialog.Builder(this);
        confirm.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * For TRACK_INFO it fills the dialog from the trackInfo fields. For TRACK_INFO_PROGRESS it
     * starts the loader that suits pendingItem: listener statistics for streams, an asset reader
     * for bundled files, or a stream metadata reader for other URIs.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO)
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    String newText = "";

                    // An empty title shows the track_has_no_title text instead of a blank heading.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        newText = trackInfoTitle;
                    else
                        newText = getString(R.string.track_has_no_title);

                    if (textView != null)
                        textView.setText(newText);

                    int heading_id = R.id.artist_heading, line_id = R.id.artist_line, view_id = R.id.artist_text;

                    View heading = trackInfoView.findViewById(heading_id),
                            line = trackInfoView.findViewById(line_id);

                    textView = trackInfoView.findViewById(view_id);

                    // Each optional section shows its heading, divider line and text only when it
                    // has a value and is hidden with GONE otherwise, so empty sections take no
                    // space. The same pattern repeats for album, year, statistics and description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading_id = R.id.album_heading;
                    line_id = R.id.album_line;
                    view_id = R.id.album_text;

                    heading = trackInfoView.findViewById(heading_id);
                    line = trackInfoView.findViewById(line_id);
                    textView = trackInfoView.findViewById(view_id);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading_id = R.id.year_heading;
                    line_id = R.id.year_line;
                    view_id = R.id.year_text;

                    heading = trackInfoView.findViewById(heading_id);
                    line = trackInfoView.findViewById(line_id);
                    textView = trackInfoView.findViewById(view_id);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading_id = R.id.shoutcast_heading;
                    line_id = R.id.shoutcast_line;
                    view_id = R.id.shoutcast_text;

                    heading = trackInfoView.findViewById(heading_id);
                    line = trackInfoView.findViewById(line_id);
                    textView = trackInfoView.findViewById(view_id);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading_id = R.id.description_heading;
                    line_id = R.id.description_line;
                    view_id = R.id.description_text;

                    heading = trackInfoView.findViewById(heading_id);
                    line = trackInfoView.findViewById(line_id);
                    textView = trackInfoView.findViewById(view_id);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                // Posted so the scroll happens after the new description text has
                                // been laid out; the saved offset is 0 for a freshly loaded track.
                                scrollView.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == TRACK_INFO_PROGRESS)
        {
            // The item is captured locally because the callbacks clear pendingItem before their
            // posted work runs.
            final AudioItem capture = pendingItem;

            if (capture != null)
            {
                if (capture.type.isStream())
                {
                    // A stream whose URI is the excluded one gets the dialog at once with empty
                    // statistics instead of a network query.
                    if (differsFromLastBadUrl(capture.uri))
                    {
                        pendingItem = capture;
                        ListenerStatsTask.ItemCallback callback = new Radio242715ItemCallback(this, capture);
                        ListenerStatsTask infoTask = new ListenerStatsTask(callback);
                        asyncLoader = infoTask;
                        infoTask.execute(capture.uri);
                    }
                    else
                    {
                        showTrackInfo(capture, ListenerStats.empty());
                    }
                }
                else
                {
                    pendingItem = capture;
                    TrackInfoCallback callback = new TrackInfoCallback()
                    {
                        // The callback clears the loader state at once, then posts the dialog swap
                        // to the handler so the view calls run on the UI thread.
                        public void onTrackInfo(final TrackInfo results)
                        {
                            asyncLoader = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        removeDialog(TRACK_INFO_PROGRESS);

                                        trackInfoTitle = capture.title;
                                        // A null result leaves artist, album and year empty, so
                                        // onPrepareDialog hides those sections.
                                        trackInfoAlbum = results != null ? results.album : "";
                                        trackInfoArtist = results != null ? results.artist : "";
                                        trackInfoYear = results != null ? results.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = capture.description;
                                        trackInfoScrollY = 0;       // go to top
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    if (capture.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        asyncLoader = assetInfoTask;

                        try
                        {
                            String url = capture.uri;
                            // Asset URIs are relative to the playlist folder, or to the screen's
                            // fixed folder when there is no playlist. For example, folder "A/B"
                            // and URI "x.mp3" open "A/B/x.mp3"; an empty folder leaves the URI as
                            // it is.
                            String folder = playlist != null ? playlist.folder : "Radio242715/radio_playlist_826616_266856_242715";

                            if (folder != null && !"".equals(folder))
                                url = folder + "/" + url;

                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, which the catch reports with a toast.
                            assetInfoTask.execute(getAssets().openFd(url));
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            asyncLoader = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        removeDialog(TRACK_INFO_PROGRESS);
                                        showToast(getString(R.string.metadata_unavailable_for_asset, capture.uri));
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        StreamInfoTask infoTask = new StreamInfoTask(callback);
                        asyncLoader = infoTask;
                        infoTask.execute(capture.uri);
                    }
                }
            }
            else
            {
                // With no item to look up, the progress dialog is closed and a toast says details
                // are unavailable.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            removeDialog(TRACK_INFO_PROGRESS);
                            showToast(getString(R.string.file_details_not_currently_available));
                        }
                    });
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                return builder.setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case TRACK_INFO_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling is only acted on while a loader runs. The loader is
                        // cancelled, its state cleared and the dialog removed, so the next request
                        // builds a new one.
                        if (asyncLoader != null)
                        {
                            asyncLoader.cancel(true);
                            asyncLoader = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS);
                        }
                    }
                });

                return progress;
        }

        return super.onCreateDialog(id);
    }

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.aldemex.freeonlinemusic.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.aldemex.freeonlinemusic.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    /* Listens for playback state messages from AudioService */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored while the service is on another playlist, so this screen only
            // reflects its own tracks.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.aldemex.freeonlinemusic.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.aldemex.freeonlinemusic.extra.STATE");
                intent.getIntExtra("com.aldemex.freeonlinemusic.extra.PLAYER_TYPE", 0);
                // The state arrives as the name of an AudioService.PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state)
                {
                    // Playing refreshes the UI, which also starts the progress loop, and ends any
                    // blinking with the time visible.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                            blinker.start();

                        break;

                    // Preparing shows the new track's text and the pause button early and resets
                    // the seek bar and time, before audio starts.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;

                    // Stopped is the only branch that looks up the seek bar. The title is blanked
                    // unless it already shows the no_track placeholder.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                }

                // Every state change redraws the rows so the playing row's marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.aldemex.freeonlinemusic.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position from the broadcast updates both the seek bar and the time when the
                // bar exists, and otherwise only the time.
                if (seekBar != null)
                {
                    // Set seek bar and text views
                    int position = intent.getIntExtra("com.aldemex.freeonlinemusic.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    // Set just the text views
                    int position = intent.getIntExtra("com.aldemex.freeonlinemusic.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.aldemex.freeonlinemusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String trackTitle = intent.getStringExtra("com.aldemex.freeonlinemusic.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track placeholder. While the service is stopped, real
                // text is shown only if the title is empty or the placeholder; otherwise the title
                // is blanked. For example, a title update after a stop does not bring the old
                // title back.
                if (trackTitle == null || trackTitle.length() == 0)
                {
                    trackTitle = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText == null || statusText.equals(getString(R.string.no_track)))
                        {

                        }
                        else
                        {
                            trackTitle = "";
                        }
                    }
                }

                setTrackTitle(trackTitle);
            }
            else if ("com.aldemex.freeonlinemusic.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.aldemex.freeonlinemusic.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.aldemex.freeonlinemusic.extra.ERROR_MESSAGE");

                // Errors from the service replace the title text.
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.aldemex.freeonlinemusic.Radio242715.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean playing = false;

                // Decided against the old playlist before it is replaced: the service gets the new
                // playlist if it has none or is playing matching tracks.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)))
                    playing = true;

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlistFromManager = Radio242715_PlaylistManager.getCurrentPlaylist();

                if (playlistFromManager != null)
                {
                    // The manager's playlist is adopted with repeat reset to OFF and the saved
                    // shuffle mode, synced with the service's position, shown, then saved back
                    // through savePlaylist.
                    playlist = playlistFromManager;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();

                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("com.aldemex.freeonlinemusic.Radio242715.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved copy, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.aldemex.freeonlinemusic.Radio242715.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playing = false;

                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)))
                    playing = true;

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist fromManager = Radio242715_PlaylistManager.getCurrentPlaylist();

                if (fromManager != null)
                {
                    playlist = fromManager;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Same adoption as after a load, without saving here, since the expand request
                    // already asked the manager to save; the spinner stops either way.
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();

                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.aldemex.freeonlinemusic.Radio242715.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.aldemex.freeonlinemusic.Radio242715.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    // The status extra must be a PlaylistStatus constant name. Of the errors, only
                    // ERROR_EXPANDING changes the UI, by stopping the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private void savePlaylist()
    {
        // The playlist is handed to the manager through the static setter before the SAVE intent
        // starts, so the service writes this instance to the JSON file.
        Intent save = new Intent("com.aldemex.freeonlinemusic.Radio242715.PlaylistManager.action.SAVE", null, this, Radio242715_PlaylistManager.class);
        save.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.FILENAME", "Radio242715_playlist.json");
        Radio242715_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player.
    final class PlaylistCacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, because doInBackground reads all of its state through this
         * reference without a null check.
         */
        Radio242715 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isConnected();

                if (activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item so no row counts as current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();

                    // The loop checks isCancelled on every pass so onStop's cancel ends it early.
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);

                            if (activity.audioCacheService.isAvailable(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // The downloaded flag must match the disk. A flagged file that is
                                // missing, or on unavailable storage, loses the flag; an entry in
                                // state DOWNLOADED without the flag gains it when the file exists,
                                // and otherwise falls back to NONE.
                                if (cacheItem.downloaded)
                                {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setDownloadedFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                        activity.audioCacheService.setDownloadedFlag(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued downloads resume only with a network connection and only
                                // for downloadable non-stream items.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isStream())
                                        activity.audioCacheService.downloadIfNeeded(audioItem.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent))
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused. A stopped service leaves its entry unchanged through
                            // continue.
                            if (samePlaylist && isCurrent)
                            {
                                CacheItem.CacheState newState;

                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    else
                                        newState = CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                        continue;

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;

                            if (activity.audioCacheService.isAvailable(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // Without the service only the downloaded flags are checked.
                                // Entries whose file is confirmed on disk, and entries neither
                                // flagged nor in state DOWNLOADED, are skipped without counting as
                                // a change.
                                if (cacheItem.downloaded)
                                {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                        continue;

                                    activity.audioCacheService.setDownloadedFlag(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                        activity.audioCacheService.setDownloadedFlag(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread after doInBackground, and redraws the list only when a cache entry
         * changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
