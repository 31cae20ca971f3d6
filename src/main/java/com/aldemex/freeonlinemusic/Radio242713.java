/*
 * Shows one radio playlist as a list with play, pause and stop controls, and drives playback
 * through a bound AudioService by sending it startService intents built from its action strings.
 * The playlist is either built straight from resource arrays or, when it must be expanded,
 * requested from Radio242713_PlaylistManager, which hands results back through its static current
 * playlist plus a local broadcast that PlaylistManagerReceiver applies to the list and the
 * service. onStart binds the service and registers three local receivers; onStop unbinds,
 * unregisters and saves the playlist. Context-menu actions cover sharing, track info dialogs,
 * downloads and setting a track as a system sound behind two permission steps.
 */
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
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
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
 * Serves as the click listener for the control buttons and as both the row-click and row
 * context-menu listener that PlaylistAdapter calls back into.
 */
public class Radio242713 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.AudioContextMenuListener {

    /**
     * Static, so every instance shares one checker; isParentReachable queries it with this
     * activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog;
     * DIALOG_GETTING_TRACK_INFO is the spinner shown while a background task gathers what
     * DIALOG_TRACK_INFO later displays.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Context-menu group ids: the group says which action was chosen and the item id carries the
     * row position, so onContextItemSelected needs both. The three sound ids also double as
     * permission request codes and as pendingRequestCode values, so they must stay distinct from
     * each other and from REQUEST_WRITE_SETTINGS_PERMISSION.
     */
    private static final int MENU_SET_RINGTONE = 1;
    private static final int MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_SET_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD = 11;
    private static final int MENU_DOWNLOAD_QUIETLY = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_TOGGLE_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET = 18;
    private static final int MENU_DELETE = 19;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a pending sound action.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    private static boolean enabled = true;

    /**
     * Keys for the instance-state Bundle written in onSaveInstanceState and read back in onCreate.
     * STATE_LISTINDEX, STATE_PLAYERSTATE and STATE_CURRENT_TRACK instead go into the activity's
     * preferences through savePlaybackState.
     */
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_PLAYERSTATE = "playerState";
    private static final String STATE_CURRENT_TRACK = "currentTrack";
    private static final String STATE_LISTINDEX = "listIndex";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_URL = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Created while the activity is constructed, so it posts to the main thread; track info
     * results and dialog removal go through it so dialog calls run there.
     */
    private final Handler handler = new Handler();
    /**
     * Track info fields are filled by applyTrackInfo, read by onPrepareDialog when the info dialog
     * is shown, and carried across recreation in the instance-state Bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * True from showTrackInfo until the info dialog's OK button or cancel clears it; onCreate also
     * uses it to choose a cache age of 0 rather than 24 hours.
     */
    boolean showingTrackInfo;
    private AudioCacheService cacheService;
    private MenuItem refreshItem;
    /**
     * Volatile so a value stored on any thread is seen by isDifferentFromLastBad on the UI thread;
     * it is also saved and restored with instance state.
     */
    volatile String lastBadUrl;
    /**
     * Item whose details are being fetched; parcelled in onSaveInstanceState so a recreated
     * activity still knows which item the getting-info dialog was for.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, cancelled when the spinner dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    private String statusText;
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * These two remember which sound action and which row are waiting on a permission answer. -1
     * means nothing is pending, and every outcome (grant, refusal, cancel, unrelated result)
     * resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Set when the refresh animation was asked for before the options menu had a refresh item;
     * onCreateOptionsMenu then starts it.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item; true only for playlists that need
     * expanding.
     */
    private boolean needRefreshAction;
    /**
     * When true, track 0 is played once both the service and the playlist are ready; cleared once
     * consumed.
     */
    private boolean autoPlayPending;
    private boolean timeBlinkOn = false;
    private Playlist playlist;
    /**
     * Replaced from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private ImageButton playButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;
    private Toast toast = null;
    /**
     * ARGB colors with alpha 0xdf, used until applyToolbarTheme derives colors from the toolbar
     * theme or the palette swatch.
     */
    private int controlColor = 0xdfffffff;
    private int controlTint = 0xdfffffff;
    private BackgroundLoaderTask cacheServiceHelper;
    /**
     * serviceBinding is set as soon as bindService is called, serviceBound only once
     * onServiceConnected runs. onStart checks both so a bind in flight is not repeated, and onStop
     * unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Switches for context-menu entries: share is on, the three sound entries are off, so
     * onCreateItemContextMenu adds them only if these change.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * True when the resource arrays describe entries that must be expanded by the playlist
     * manager; survives recreation through instance state.
     */
    private boolean playlistExpandable;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; consumed once by
     * onServiceConnected or refreshPlaylistView, then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Set when a configuration-change instance is being retained and cleared in onPause.
     */
    private boolean retainingInstance;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private int swatchColor;
    /**
     * -1 is the unset marker; onCreate fills it, and it is passed to AppInfo.getAppName when
     * building the fallback share text.
     */
    int accentColor = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private ImageButton pauseButton;
    /**
     * Controls whether onCreateOptionsMenu keeps the share item as an always-visible action or
     * removes it.
     */
    private boolean showShareAction = true;
    private AudioService audioService;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Runs when bindService succeeds: stores the service, syncs the UI, then reconciles playlists
     * so the service and the list use the same Playlist object before any pending auto-play is
     * started.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service is read through the binder's serviceReference; the null checks below
            // cover a null result.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Shows the current position and play/pause state as soon as the service is known,
            // before playlists are reconciled.
            updateProgressDisplay();
            if (audioService != null) {
                // After rebinding, a paused track on this playlist gets its blinking time text
                // back so the UI matches the service state.
                if (isPlaybackForThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            // Nothing to reconcile without both sides; auto-play requests also wait here until a
            // later call.
            if (playlist == null || audioService == null) {
                return;
            }
            // A null or empty playing playlist means the service is idle, so it is handed this
            // activity's playlist without auto-play; a non-matching playlist the service is
            // playing is left alone.
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist == null || playingPlaylist.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            } else if (playlist.matches(playingPlaylist)) {
                // The playing playlist may be a copy; when it has the same
                // contents, use the playing playlist.
                playlist = playingPlaylist;
                // playerType 3 is the value this activity sets on the service before every command
                // it drives.
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                // The adapter must show the same object the service updates, so its row states
                // follow playback.
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playingPlaylist);
                }
            }
            // An explicit track from the intent wins over the plain pending flag, and both are
            // cleared so a later reconnect does not play again. Example: launched with
            // AutoPlayTrack 2, this plays track 2 and sets autoPlayTrack back to -1.
            if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                playTrack(0);
                autoPlayPending = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes here; the service field keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * On connection this switches the service to the shared "audio_cache.dat" file first, then
     * passes this activity's own cache filename to mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            String filename = "Radio242713_cache.dat";
            cacheService.mergeAndDelete(filename);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and the loader helper reference when the cache service goes
            // away.
            cacheBound = false;
            cacheServiceHelper = null;
        }
    };

    /**
     * Each tick flips the time text between visible and invisible. stopBlinking leaves it visible
     * when blinking stops.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Polls the service position once a second while it is playing. It reschedules itself only
     * while isPlaying() is true, so pausing or stopping ends the loop without removing callbacks.
     * A position of -1 shows "0:00"; the seek bar gets -1 too, which ProgressBar clamps to its
     * minimum.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar the same loop runs on the time text view alone.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }

        }

    };

    /**
     * Returns "radio_event": "Radio" lowercased to "radio" plus "_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the "listening to" share sentence for one item. Without a title it uses the raw uri;
     * with a title it appends any non-empty artist, album and year in parentheses, then the uri if
     * shareable. Example: title "Jazz", empty artist, album "Live", year "1999" gives "Jazz (Live,
     * 1999)". A null item still yields the formatted sentence around an empty string.
     */
    private String describeItem(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            boolean hasTitle = title != null && title.length() > 0;
            if (!hasTitle) {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    message = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of artist, album or year is
                // present, so a bare title stays unchanged.
                if (hasArtist || hasAlbum || hasYear) {
                    String info = title + " (";
                    if (hasArtist) {
                        info += artist;
                        if (hasAlbum) {
                            info += ", " + album;
                        }
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasAlbum) {
                        info += album;
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasYear) {
                        info += year;
                    }
                    title = info + ")";
                }
                // A shareable uri is appended after a single space, e.g. "Jazz (Live, 1999) "
                // followed by the uri.
                if (item.hasShareableUri()) {
                    message = title;
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.uri;
                } else {
                    message = title;
                }
            }
        }
        // The assembled text is placed into the listening_to format string.
        return getString(R.string.listening_to, message);
    }


    /**
     * Maps a path to its cache file through getCachePath and tests that file; false without a
     * cache service or for a null or empty path. CacheSyncTask calls it from its background
     * thread.
     */
    private boolean isCachedFile(String path) {
        if (cacheService != null && path != null && path.length() > 0) {
            File file = new File(cacheService.getCachePath(path));
            return file.exists();
        }
        return false;
    }

    /**
     * False for null and for the last stored bad url, so both route to the empty-stats info
     * dialog; e.g. with lastBadUrl null, any non-null url returns true.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Records the pending sound action, then asks the user to open the system write-settings
     * screen for this package. The positive button starts it with
     * REQUEST_WRITE_SETTINGS_PERMISSION, and onActivityResult resumes the action; declining or
     * cancelling clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.aldemex.freeonlinemusic"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands newPlaylist to the service while keeping the service's place in it. The service's
     * playlist is replaced only when the service has none, when it already holds the field
     * playlist, or when it matches newPlaylist; a different playing playlist returns early
     * untouched. The index and playback state are carried over before setPlaylist so the new
     * instance continues where the old one was.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                // Playlist.prepare() runs before the equals and matches comparisons below.
                Playlist.prepare();
                // In the receiver the field already holds newPlaylist, so this branch means the
                // service still holds an older instance whose index must be mapped onto the new
                // one.
                if (!currentPlaylist.equals(playlist)) {
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Example: the service is at index 3 playing item X. If the old playlist's
                    // item 3 is still X, index 3 is kept; otherwise X is searched in newPlaylist,
                    // first as an item and then by uri, and if it sits at 5 the new playlist's
                    // current index becomes 5.
                    int index = currentPlaylist.getCurrentIndex();
                    // The passed playlist may be a new instance; only keep the playing
                    // index if it still points at the track being played.
                    if (index == -1 || !AudioItem.isSameTrack(currentPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves newPlaylist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies Playing, Paused and so on onto the new instance so its rows show the
                // service's state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast, so a quick series of messages replaces the text on screen instead of
     * queueing several toasts; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means none was supplied: the text color is then taken from the toolbar theme
     * attribute, and if that attribute does not resolve controlColor keeps its previous value. Any
     * other value is used directly. The play, pause and stop icons are recolored with SRC_IN and
     * both text views get the color.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                controlColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapContext(this, themeResId));
            }
        } else {
            controlColor = color;
        }
        controlTint = controlColor;
        int themeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            controlTint = ThemeUtils.getTintColor(ThemeUtils.wrapContext(this, themeResId), controlColor);
        }
        ImageView button = findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        button = findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and the device has telephony unless the type is not a ringtone.
     * Each failed check shows its own long toast. Example: a device with no phone radio can still
     * set an alarm sound but gets the Wi-Fi message for a ringtone. On success SetRingtoneService
     * receives the item, the playlist folder and the RingtoneManager type.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (!item.type.isStream()) {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.aldemex.freeonlinemusic.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.aldemex.freeonlinemusic.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.aldemex.freeonlinemusic.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        } else {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        // getRingtoneTypeLabel names the sound type in the message, e.g. the
                        // alarm_sound string for TYPE_ALARM.
                        String status = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(ringtoneType));
                        Toast toast = Toast.makeText(this, status, Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            String status = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType));
            Toast toast = Toast.makeText(this, status, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Looks the view up only once and reuses it; onStop does not clear this one.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }


    /**
     * Makes trackIndex current in the local playlist, then sends the service's play action with
     * that index. The item comes from the adapter, so nothing is sent when the adapter has no item
     * there or no service is known.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.aldemex.freeonlinemusic.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes the next updateProgressDisplay fetch the
            // now-playing text again, since it sets the title only when this view is null.
            trackTitleView = null;
            // If the connection is not bound, binding again lets onServiceConnected refresh the
            // display; otherwise the display is refreshed right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {

                updateProgressDisplay();
            }
        }
    }

    /**
     * Stores the text in statusText so it survives recreation and can be compared with the
     * no_track placeholder when playback stops.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its label string; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        int labelId = R.string.ringtone;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelId);
    }

    /**
     * Asks the playlist manager to expand the playlist from the resource arrays and save it as
     * "Radio242713_playlist.json". The local playlist built here shadows the field and is only
     * published through setCurrentPlaylist, so the field stays unchanged until the expanded result
     * arrives. The refresh animation runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.aldemex.freeonlinemusic.Radio242713.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio242713_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio242713/radio_playlist_826616_266856_242713";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Shuffle comes from the saved preference while repeat is always OFF, the same pair the
        // receiver forces onto every loaded or expanded playlist.
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is the playlist id, so a playlist built here and one built in onCreate
        // carry the same id.
        builder.id = this.getClass().getName();
        Playlist playlist = builder.build();
        Radio242713_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio242713_track_files);
        intent.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio242713_track_titles);
        intent.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio242713_track_descriptions);
        intent.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio242713_track_types);
        intent.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.FILENAME",
                "Radio242713_playlist.json");
        intent.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }


    /**
     * Creates the adapter on first use and later only swaps its playlist, restores the scroll
     * position saved by savePlaybackState, then consumes any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio242713);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to the top row when nothing has been saved yet.
            int scrollPosition = prefs.getInt(STATE_LISTINDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Auto-play starts only if the service is stopped, or paused on a different
                // playlist, so it never interrupts active playback or a pause on this list; the
                // request is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * A named preferences file rather than this activity's own getPreferences file; shuffle and
     * repeat modes are stored there.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.aldemex.freeonlinemusic.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference wins; otherwise the local playlist's mode, then the service's, then
     * SEQUENTIAL. Modes are written with name(), so valueOf reads them back; a string that is not
     * a constant name would make valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        final String saved = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode playlistMode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Updates both the local playlist and the one the service is playing, which may be different
     * objects, then persists the mode with a synchronous commit. The toast appears only for a
     * non-empty message; options-menu callers pass null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist playingPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Writes the first fully visible row (0 when none is fully visible), the playback state name
     * and the current index into the activity's own preferences. Nothing is written while the
     * layout manager is null.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItemPosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            int firstShownItem =
                    firstVisibleItemPosition != RecyclerView.NO_POSITION ? firstVisibleItemPosition : 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(STATE_LISTINDEX, firstShownItem);
                    if (playlist != null) {
                        editor.putString(STATE_PLAYERSTATE, playlist.playbackState.name());
                        editor.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is known, a local playlist exists and the service's playlist
     * matches it; most UI updates and the broadcast receiver are gated on this.
     */
    private boolean isPlaybackForThisPlaylist() {
        boolean isThis = audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
        return isThis;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Before Android 6.0 (API 23) there is no write-settings runtime check, so writing is treated
     * as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * PHONE_TYPE_NONE means no voice radio, which blocks ringtones only; a missing
     * TelephonyManager is treated as having telephony.
     */
    private boolean hasTelephony() {
        boolean ok;
        TelephonyManager manager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            ok = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            ok = true;
        }
        return ok;
    }

    /**
     * @see #stopRefreshAnimation()
     */
    private void startRefreshAnimation() {
        // With the menu's refresh item present the progress view replaces it now; otherwise
        // progressPending is set so onCreateOptionsMenu starts the animation once the item exists.
        boolean startProgressNow = true;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressNow = false;
        }
        progressPending = startProgressNow;
    }

    private void resetProgressDisplay() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * @see #startRefreshAnimation()
     */
    private void stopRefreshAnimation() {
        // Clearing progressPending also stops a recreated menu from starting the animation again.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Does nothing unless the service is playing this playlist. With a current track it sets the
     * title (only when the title view is not cached yet) and the time, and schedules
     * progressUpdater one second later while playing; without one it shows "0:00". The play/pause
     * buttons are updated in both cases.
     */
    private void updateProgressDisplay() {
        if (audioService != null) {
            if (isPlaybackForThisPlaylist()) {
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                    if (audioService.isPlaying()) {
                        // Start the progress updater.
                        if (timeCurrentView != null) {
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        String[] arrayOfStrings = resources.getStringArray(R.array.activity_000_classes);
        return arrayOfStrings;
    }

    /**
     * Publishes the playlist through the manager's static setter before starting the SAVE request,
     * so it is in place when the request runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.aldemex.freeonlinemusic.Radio242713.PlaylistManager.action.SAVE",
                null, this, Radio242713_PlaylistManager.class);
        intent.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.FILENAME",
                "Radio242713_playlist.json");
        Radio242713_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Leaves the time text visible whatever phase the blink was in.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio242713_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Each entry uses its action as the group id and the row position as the item id, which
     * onContextItemSelected decodes. Track info is added only when the row has an item, and the
     * ringtone entry needs both its switch and telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Item id -1 cannot be a row position, so it goes to the superclass; any known group returns
     * true even when its action does nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case MENU_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        // With write-settings access the flow moves straight to the
                        // storage-permission step; otherwise the user is sent to the
                        // write-settings screen first and onActivityResult resumes it.
                        boolean permission = canWriteSettings();
                        if (permission) {
                            setAsSoundWithPermission(MENU_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(MENU_SET_RINGTONE, position);
                        }
                    }
                    break;
                case MENU_SET_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        boolean permission = canWriteSettings();
                        if (permission) {
                            setAsSoundWithPermission(MENU_SET_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(MENU_SET_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                case MENU_SET_ALARM_SOUND:
                    if (alarmEnabled) {
                        boolean permission = canWriteSettings();
                        if (permission) {
                            setAsSoundWithPermission(MENU_SET_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(MENU_SET_ALARM_SOUND, position);
                        }
                    }
                    break;
                case MENU_SHARE:
                    if (shareEnabled) {
                        // The share text falls back to the app name sentence when describeItem
                        // returns an empty string.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String message = describeItem(audioItem);
                                String shareText = message.length() == 0
                                        ? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor))
                                        : message;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isStream();
                            // Storing the item before showDialog matters: onPrepareDialog reads
                            // pendingItem to pick and start the right lookup task.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Only non-stream downloadable items qualify. The download carries a PendingIntent
                // that later asks AudioService to play this row with the playlist id, manager
                // prefix and title, plus a nested PendingIntent that reloads the saved JSON
                // playlist.
                case MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                            // Each PendingIntent gets its own code from IdGenerator.next(), so two
                            // requests for the same service are not treated as the same
                            // PendingIntent.
                            int requestCode = IdGenerator.next();
                            Playlist downloadPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.aldemex.freeonlinemusic.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.aldemex.freeonlinemusic.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.aldemex.freeonlinemusic.extra.PLAYER_TYPE", 3);
                            if (downloadPlaylist != null) {
                                playIntent.putExtra("com.aldemex.freeonlinemusic.extra.PLAYLIST_ID",
                                        downloadPlaylist.id);
                            }
                            playIntent.putExtra("com.aldemex.freeonlinemusic.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio242713_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.aldemex.freeonlinemusic.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio242713_PlaylistManager.createLoadIntent(this,
                                    "Radio242713_playlist.json");
                            playIntent.putExtra("com.aldemex.freeonlinemusic.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // A null PendingIntent still counts as handled, after showing the
                            // error toast.
                            if (service == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // A bound cache service takes the request directly; otherwise a
                            // DOWNLOAD intent carries the uri, the auto-play flag and the
                            // PendingIntent to the cache service.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.aldemex.freeonlinemusic.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.aldemex.freeonlinemusic.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.aldemex.freeonlinemusic.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.aldemex.freeonlinemusic.extra.AUTOPLAY_INTENT",
                                        service);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same eligibility as MENU_DOWNLOAD but without auto-play; a bound cache service
                // downloads only if needed.
                case MENU_DOWNLOAD_QUIETLY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                            if (cacheService != null) {
                                cacheService.downloadIfNeeded(audioItem.uri);
                                return true;
                            }
                            Intent downloadIntent = new Intent(
                                    "com.aldemex.freeonlinemusic.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.aldemex.freeonlinemusic.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("com.aldemex.freeonlinemusic.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                    break;
                // Needs a bound cache service; nothing happens otherwise.
                case MENU_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case MENU_PLAY:
                case MENU_TOGGLE_PLAY:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service plays this playlist and the row is its
                // current track, so a context action on another row cannot affect playback.
                case MENU_PAUSE:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case MENU_STOP:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // On the current row the service resets the track and the cache progress is
                // zeroed; on any other row only the cache progress is zeroed, which requires the
                // cache service. The adapter refreshes only when something changed.
                case MENU_RESET:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetTrack();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.uriAt(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.uriAt(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // A bound cache service deletes the file directly; otherwise a DELETE intent with
                // the uri is sent to the cache service.
                case MENU_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            }
                            Intent deleteIntent = new Intent("com.aldemex.freeonlinemusic.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.aldemex.freeonlinemusic.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;

        }
        return super.onContextItemSelected(item);
    }

    /**
     * Second permission step: external storage write access. Without it, a rationale dialog leads
     * to requestPermissions with pendingRequestCode, or the request goes out directly with
     * requestCode; since that code is a MENU_ id, onRequestPermissionsResult can map the answer
     * back. With access granted the code maps to a RingtoneManager type, and any other code only
     * clears the pending values.
     */
    private void setAsSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio242713.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case MENU_SET_RINGTONE:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_SET_NOTIFICATION_SOUND:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_SET_ALARM_SOUND:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener, which therefore switches on which to tell them apart;
     * back or outside taps go to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * grantResults can be empty when the request is interrupted, so the length is checked before
     * reading the first result. The stored pendingTrackIndex is used because permission results
     * carry no row.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MENU_SET_RINGTONE:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case MENU_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case MENU_SET_ALARM_SOUND:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every outcome, including codes passed on to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Success is judged by re-checking canWriteSettings rather than by resultCode; both
        // pending values must still be set to move on to the storage step.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the playlist's current index, or 0 without a playlist. Prev and next go to the
     * service only while it plays this playlist; otherwise they move the local playlist's index
     * and redraw rows without starting playback. Shuffle toggles between SEQUENTIAL and SHUFFLE,
     * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {

            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed over first so the index in the intent refers to this
                    // list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.aldemex.freeonlinemusic.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.aldemex.freeonlinemusic.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlaybackForThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String message = getString(R.string.error_no_playlist);
                        int duration = Toast.LENGTH_LONG;
                        Toast toast = Toast.makeText(this, message, duration);
                        toast.show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlaybackForThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String message = getString(R.string.error_no_playlist);
                        int duration = Toast.LENGTH_LONG;
                        Toast toast = Toast.makeText(this, message, duration);
                        toast.show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                String message;

                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(mode, message);
                } else {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(mode, message);
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Example: a playlist on ONE_TRACK moves to ALL_TRACKS with the
                // repeating_all_songs toast; without a playlist the cycle starts from OFF.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                String message = null;
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, message);
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, message);
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, message);
                        break;
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, persists it under "REPEAT_MODE" with
     * a synchronous commit, and shows the toast only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass runs first; the views looked up below must already exist when it returns.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio242713_activity_title);
        ViewStub stubMusic = findViewById(R.id.music_controls);
        if (stubMusic != null) {
            stubMusic.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated root's own id from the layout instead of giving it the
            // stub's id.
            stubMusic.setInflatedId(View.NO_ID);
            View inflated = stubMusic.inflate();
            if (inflated == null) {
                stubMusic.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        // Restores the track info dialog data, the bad url, status text, refresh flags and the
        // expandable flag. A parcelled pendingItem counts as restoring track info, the same as a
        // shown info dialog.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString(STATE_LAST_BAD_URL);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Read on every create, so the intent's auto-play request is applied again after
            // recreation.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from the saved JSON and
        // arrives later through PlaylistManagerReceiver; a plain one is built from the resource
        // arrays at once. When the manager is already loading, only the flags are set on a fresh
        // start and the animation resumes if it is expanding.
        if (!Radio242713_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio242713_track_types, R.array.Radio242713_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // While track info is shown or being restored, the load uses a maximum age of 0
                // rather than 24 hours.
                boolean loadIfTooOld = !showingTrackInfo && !restoringTrackInfo;
                int maxAgeHours = loadIfTooOld ? 24 : 0;
                // Example: 24 hours gives 24 * 60 * 60 * 1000 = 86,400,000 ms; the L suffixes keep
                // the multiplication in long.
                long maxAge = maxAgeHours * 60L * 60L * 1000L; // hours to milliseconds
                loadPlaylistFromCache(maxAge);
            } else {
                Playlist.PlaylistBuilder builderAlt = new Playlist.PlaylistBuilder(this);
                builderAlt.folder = "Radio242713/radio_playlist_826616_266856_242713";
                Playlist.PlaylistBuilder builderWithResources = builderAlt.addTracks(this,
                        R.array.Radio242713_track_files, R.array.Radio242713_track_titles,
                        R.array.Radio242713_track_descriptions, R.array.Radio242713_track_types);
                builderWithResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builderWithResources.shuffleMode = getPlaylistMode();
                builderWithResources.repeatMode = Playlist.RepeatMode.OFF;
                builderWithResources.id = this.getClass().getName();
                playlist = builderWithResources.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio242713_track_types, R.array.Radio242713_track_files);
                needRefreshAction = playlistExpandable;

            }
            if (Radio242713_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 takes the control color from the toolbar theme until onToolbarSwatchReady supplies
        // one.
        applyToolbarTheme(-1);

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position.
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                int viewResId = R.layout.audio_track_info;
                trackInfoView = inflater.inflate(viewResId, null);

                DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        };
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setOnCancelListener(cancelListener)
                        .create();
            }
            // Cancelling stops the running lookup and removes the dialog, so the next showDialog
            // builds a fresh one; with no task running, cancel leaves everything as is.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        };
                dialog.setOnCancelListener(cancelListener);
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is always shown as an action with the share icon, or removed entirely.
        if (showShareAction) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int actionIconId = R.drawable.ic_share_black_24dp;
                    shareAction.setIcon(actionIconId);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists; holding it in refreshItem lets
        // the animation methods swap its action view.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to the superclass overload that also takes the inflater and a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the task and dropping the item and service references keeps late callbacks
        // from acting on this destroyed activity's state.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        String message;
        switch (item.getItemId()) {
            // Share text prefers what the service is playing: the now-playing text (unless it is
            // the no_track placeholder) plus a shareable uri. Without a current service track it
            // describes the local playlist's current item; if nothing applies it falls back to the
            // app name sentence.
            case R.id.share: {
                String trackTitle = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 &&
                            !currentTitle.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += audioItem.uri;
                    }
                } else if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        trackTitle = describeItem(currentItem);
                    }
                }
                String shareText = trackTitle.length() != 0 ? trackTitle
                        : getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
            }
            break;
            // The shuffle items apply the mode but leave handled false, so the superclass also
            // receives the selection.
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                message = null;
                setPlaylistMode(mode, message);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                message = null;
                setPlaylistMode(mode, message);
                handled = false;
                break;
            // Repeat items count as handled only when a playlist exists; otherwise the superclass
            // gets them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            // The scroll position and playback state are saved before expansion replaces the list,
            // so refreshPlaylistView can scroll back.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the stored scroll row and current track up to date for the
        // next refreshPlaylistView.
        savePlaybackState();
        retainingInstance = false;
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the info dialog from the track info fields. Each of artist, album, year, listener
        // stats and description is a heading, divider and text trio shown only when its text is
        // non-empty and hidden otherwise, and an empty title shows track_has_no_title.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(text);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            int visibility = View.VISIBLE;
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(visibility);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is restored through post, after the new text has been
                            // laid out, so the saved trackInfoScrollY is not cut short by a
                            // not-yet-measured view.
                            final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Picks the lookup for the pending item: live streams get listener stats, non-stream
            // assets are read through an AssetFileDescriptor, and other items go through
            // StreamInfoTask with their uri. Each task is stored in trackInfoTask so cancel and
            // onDestroy can reach it.
            final AudioItem item = pendingItem;
            if (item != null) {
                boolean live = item.type.isStream();
                if (live) {
                    // A live path that failed before is stored in lastBadUrl, and it goes
                    // straight to the info dialog with empty listener stats instead of querying
                    // the stream again. A null path also lands here, because
                    // isDifferentFromLastBad returns false for null.
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingItem = item;
                        ListenerStatsTask.ItemCallback callback = new Radio242713ItemCallback(this, item);
                        ListenerStatsTask task = new ListenerStatsTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, ListenerStats.empty());
                    }
                } else {

                    // The item is a callback argument too, so the callback knows which item its
                    // result belongs to.
                    pendingItem = item;
                    TrackInfoCallback callback = new Radio242713TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String path = item.uri;

                            // Prefix the playlist folder if it's set.
                            String folder = playlist != null ? playlist.folder : "Radio242713/radio_playlist_826616_266856_242713";
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor fd = this.getAssets().openFd(path);
                            task.execute(fd);
                        } catch (IOException e) {
                            // On a failed open the task never starts, so the pending state is
                            // cleared and the spinner removed through the handler.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }

    }

    /**
     * Clears the task and pending item at once, then on the handler's thread swaps the spinner for
     * the info dialog. Resetting trackInfoScrollY to 0 starts each newly shown result at the top;
     * only a restored dialog reuses a saved offset.
     */
    void showTrackInfo(final AudioItem item,
                               final ListenerStats stats) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Stats count as present only when they are non-null and not the ListenerStats.empty() object
     * itself. With stats, a non-empty song title is added below the item title after a blank line,
     * and the listener block lists status (online when stats.online is non-zero), current and
     * unique listeners, peak, maximum and bitrate, one per line. Artist, album and year are always
     * blanked, so the dialog hides those sections.
     */
    private void applyTrackInfo(AudioItem item, ListenerStats stats) {
        if (stats != null && stats != ListenerStats.empty()) {
            boolean mayHaveMetadata = stats.online != 0;
            String lineSeparator = System.getProperty("line.separator");
            if (stats.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + stats.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            int resId = mayHaveMetadata ? R.string.metadata_status_online :
                    R.string.metadata_status_offline;
            trackInfoShoutcast = getString(resId) + lineSeparator +
                    getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) +
                    lineSeparator +
                    getString(R.string.metadata_peak_listeners, stats.peakListeners) +
                    lineSeparator +
                    getString(R.string.metadata_max_listeners, stats.maxListeners) +
                    lineSeparator +
                    getString(R.string.metadata_bitrate, stats.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        // On return to a stopped activity, an expandable playlist is re-synced: EXPANDED status
        // triggers a new expansion, SAVED reloads the JSON with a 24-hour maximum age, and other
        // statuses change nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio242713_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60L * 60L * 1000L; // hours to milliseconds
                loadPlaylistFromCache(maxAge);
            }
        }
    }

    /**
     * Asks the manager to load "Radio242713_playlist.json" with the given maximum age; the outcome
     * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylistFromCache(long maxAge) {
        Intent intent = new Intent("com.aldemex.freeonlinemusic.Radio242713.PlaylistManager.action.LOAD",
                null, this, Radio242713_PlaylistManager.class);
        intent.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.FILENAME",
                "Radio242713_playlist.json");
        intent.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is being retained for a configuration change; onPause clears the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is written only when set, so a missing key reads back as null in onCreate.
        if (pendingItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(STATE_LAST_BAD_URL, lastBadUrl);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read live from the dialog's ScrollView only while the info dialog
        // is showing; otherwise the key is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The stored player type is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action and BIND_AUTO_CREATE, which creates the service if needed;
        // the two flags prevent a second bind while one is connected or pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.aldemex.freeonlinemusic.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.aldemex.freeonlinemusic.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered only when their field is null, and onStop unregisters and nulls
        // them, so each start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.aldemex.freeonlinemusic.broadcast.STATE_CHANGED");
            filter.addAction("com.aldemex.freeonlinemusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.aldemex.freeonlinemusic.broadcast.POSITION_CHANGED");
            filter.addAction("com.aldemex.freeonlinemusic.broadcast.TRACK_CHANGED");
            filter.addAction("com.aldemex.freeonlinemusic.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.aldemex.freeonlinemusic.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.aldemex.freeonlinemusic.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.aldemex.freeonlinemusic.Radio242713.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.aldemex.freeonlinemusic.Radio242713.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.aldemex.freeonlinemusic.Radio242713.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.aldemex.freeonlinemusic.Radio242713.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.aldemex.freeonlinemusic.Radio242713.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes the display here for a service that is already connected; a new connection
        // refreshes through onServiceConnected.
        updateProgressDisplay();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is already saving, so two saves do not overlap.
        if (playlistExpandable && !Radio242713_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when bound or when a bind is still pending, then clears both flags so onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these cached views makes the next display update look them up again and reset
        // the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // -1 means no swatch color; then only the text color is applied.
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout controlsView = findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while the service plays this playlist; otherwise play shows, even if
        // another list is playing.
        boolean showPause = isPlaying && isPlaybackForThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void setContentView() {
        // Hook through which the superclass sets this activity's layout.
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.aldemex.freeonlinemusic.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.aldemex.freeonlinemusic.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this playlist, so activity for
     * other lists never touches this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaybackForThisPlaylist()) {
                if ("com.aldemex.freeonlinemusic.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.aldemex.freeonlinemusic.extra.STATE");
                    intent.getIntExtra("com.aldemex.freeonlinemusic.extra.PLAYER_TYPE", 0);
                    // The state extra is the name of a PlaybackState constant, turned back into
                    // the enum here.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        // Preparing shows the new title and the pause button at once and resets
                        // the time to "0:00" before any position arrives.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        // Playing restarts the progress display and stops any blink left over from
                        // a pause.
                        case Playing:
                            updateProgressDisplay();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused keeps the position shown but blinks it.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        case Stopped:
                            resetProgressDisplay();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // On stop the title is blanked, unless it already shows the no_track
                            // placeholder.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // Rows are redrawn after every state change so each row's play state follows
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.aldemex.freeonlinemusic.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra defaults to 0 when missing, which shows "0:00".
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.aldemex.freeonlinemusic.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        String timeText = TimeFormatter.format(position);
                        setTimeText(timeText);
                    } else {
                        int position = intent.getIntExtra("com.aldemex.freeonlinemusic.extra.SEEK_POSITION", 0);
                        String timeText = TimeFormatter.format(position);
                        setTimeText(timeText);
                    }
                } else if ("com.aldemex.freeonlinemusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.aldemex.freeonlinemusic.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track placeholder; a stopped service blanks the
                    // title instead, unless the placeholder is already shown.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                } else if ("com.aldemex.freeonlinemusic.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do.
                } else if ("com.aldemex.freeonlinemusic.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.aldemex.freeonlinemusic.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Applies results from the playlist manager. LOADED and EXPANDED both adopt the manager's
     * static current playlist, force repeat OFF and the saved shuffle mode, hand it to the service
     * and redraw the list; only LOADED saves it back and refreshes the progress display.
     * NOT_LOADED starts an expansion, and an ERROR with ERROR_EXPANDING status stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isLoaded = "com.aldemex.freeonlinemusic.Radio242713.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean isNotLoaded = "com.aldemex.freeonlinemusic.Radio242713.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action);
            boolean isSaved = "com.aldemex.freeonlinemusic.Radio242713.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action);
            boolean isExpanded = "com.aldemex.freeonlinemusic.Radio242713.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action);
            boolean isError = "com.aldemex.freeonlinemusic.Radio242713.PlaylistManager.broadcast.ERROR"
                    .equals(action);
            if (isLoaded) {
                // Computed before the field is replaced, so it compares the service's playlist
                // with the old local one; a service with no playlist also counts.
                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist intentPlaylist = Radio242713_PlaylistManager.getCurrentPlaylist();
                if (intentPlaylist != null) {
                    playlist = intentPlaylist;

                    playlist.repeatMode = repeatMode;

                    playlist.shuffleMode = playlistMode;

                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded playlist, now carrying the forced modes, is saved back through
                    // the manager.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateProgressDisplay();
                    if (audioService != null) {
                        if (isPlaybackForThisPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if (isNotLoaded) {
                expandPlaylist();
            } else if (isExpanded) {
                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist intentPlaylist = Radio242713_PlaylistManager.getCurrentPlaylist();
                if (intentPlaylist != null) {
                    playlist = intentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The animation stops after any EXPANDED broadcast, even one without a current
                // playlist.
                stopRefreshAnimation();
            } else if (!isSaved && isError) {
                String statusText = intent.getStringExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The status extra is a PlaylistStatus name; saving and loading errors are
                    // ignored here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache records with files and with playback. For each
     * playlist item that has a cache record: a downloaded flag without a file is cleared; a
     * DOWNLOADED state without the flag gets the flag when the file exists or falls back to NONE;
     * QUEUED downloadable non-stream items start when connected; PLAYING or STREAMING on any item
     * other than the current one becomes STOPPED. The activity field must be set before execute,
     * since doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio242713 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needsAdapterRefresh = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // The file checks below count a file as present only when this storage check also
                // passes.
                boolean onWifi = NetworkState.isStorageAvailable();
                boolean connected = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean matchesPlayingPlaylist = activity.playlist.matches(
                            activity.audioService.getPlaylist());
                    // When the service is playing another playlist, AudioItem.empty() is compared
                    // instead of the service's current item.
                    AudioItem currentTrack = matchesPlayingPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i += 1) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String path = audioItem.uri;
                        boolean samePath = audioItem.isSameAs(currentTrack);
                        if (activity.cacheService.isAvailable(path)) {
                            CacheItem item = activity.cacheService.getCacheItem(path);
                            boolean isCached;
                            // Example: a record flagged downloaded whose file is gone gets its
                            // flag cleared and the rows refresh.
                            if (item.downloaded) {
                                isCached = onWifi && activity.isCachedFile(item.fileName);
                                if (!isCached) {
                                    activity.cacheService.setDownloadedFlag(path, false);
                                    needsAdapterRefresh = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                isCached = onWifi && activity.isCachedFile(item.fileName);
                                if (isCached) {
                                    activity.cacheService.setDownloadedFlag(path, true);
                                } else {
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                                }
                                needsAdapterRefresh = true;
                            }
                            CacheItem.CacheState state = item.state;
                            if (connected && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isStream()) {
                                    activity.cacheService.downloadIfNeeded(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!matchesPlayingPlaylist || !samePath)) {
                                activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                needsAdapterRefresh = true;
                            }
                        }
                        // The current item is marked STREAMING or PLAYING while playing and PAUSED
                        // while paused, whether or not it has a cache record.
                        if (matchesPlayingPlaylist && samePath) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                }
                                needsAdapterRefresh = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                needsAdapterRefresh = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags and DOWNLOADED states are
                    // reconciled; playback states are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i += 1) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String path = audioItem.uri;
                        if (activity.cacheService.isAvailable(path)) {
                            CacheItem item = activity.cacheService.getCacheItem(path);
                            boolean isCached;
                            if (item.downloaded) {
                                isCached = onWifi && activity.isCachedFile(item.fileName);
                                if (!isCached) {
                                    activity.cacheService.setDownloadedFlag(path, false);
                                    needsAdapterRefresh = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                isCached = onWifi && activity.isCachedFile(item.fileName);
                                if (isCached) {
                                    activity.cacheService.setDownloadedFlag(path, true);
                                } else {
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                                }
                                needsAdapterRefresh = true;
                            }
                        }
                    }
                }

            }
            return Boolean.valueOf(needsAdapterRefresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread, so the adapter is refreshed there, and only when the
            // background pass changed something and was not cancelled.
            boolean needsAdapterRefresh = (Boolean) result;
            if (!isCancelled() && needsAdapterRefresh) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
