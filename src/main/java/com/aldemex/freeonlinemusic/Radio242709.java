/*
 * Drives a radio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * passes play, pause, stop, previous and next to a bound AudioService, then updates its controls
 * from the service's local broadcasts. Expandable playlists are loaded, expanded and saved through
 * Radio242709_PlaylistManager, whose broadcasts replace the shown playlist and hand it to the
 * player. A bound AudioCacheService keeps per-track download state, which CacheSyncTask checks
 * against files on disk. Row context menus open track info dialogs, share intents and ringtone
 * setting, which first pass the write-settings and storage permission steps.
 */
package com.aldemex.freeonlinemusic;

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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter rows, which is why refreshList passes this three times
 * to the adapter. The playlist field is the list shown on screen. Once the service holds a
 * matching playlist, the two are either the same object or kept in step by syncServicePlaylist, so
 * current index and playback state agree between screen and service.
 */
public class Radio242709 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.AudioContextMenuListener {
    /**
     * One checker is shared by every instance of this screen and is used only by
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker;
    private static boolean enabled;
    /**
     * Created in the constructor, so it posts to the thread that built the activity.
     * onPrepareDialog and showTrackInfo post their dialog work through it, so results from
     * background tasks change dialogs on that thread.
     */
    private final Handler handler;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Stays -1 until onCreate fills it from AppInfo.getAppNameResId. The share paths then pass it
     * to AppInfo.getAppName to name the station when no track text can be built.
     */
    int stationId;
    /**
     * Scroll offset of the info dialog's scroll view. onSaveInstanceState reads it from the live
     * view, and onPrepareDialog applies it again through a posted scrollTo after the description
     * is set.
     */
    int trackInfoScrollY;
    /**
     * These strings are what dialog 2 displays. showTrackInfo fills them, and they go into and
     * come back from the saved bundle, so the dialog shows the same text after the activity is
     * recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track info fetch is pending or running. onSaveInstanceState stores it as a
     * parcelable, and onCreate then treats the info as pending, which forces a zero maximum age on
     * the playlist load.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task, whatever its kind. Cancelling the progress dialog and onDestroy both
     * cancel it, and showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isUsable compares stream URLs against this value to skip a network fetch. It is saved and
     * restored under the bundle key LastBad7Html. It is volatile so a write from another thread is
     * seen by the next read.
     */
    volatile String lastBadUrl;
    /**
     * True while dialog 2 is open. Its OK button and cancel both clear it, and onCreate reads the
     * restored value to pick a zero maximum age for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * pendingType and pendingIndex carry one ringtone request across permission dialogs, and -1 in
     * either means no request. pendingType is 1, 2 or 3 and also serves as the storage permission
     * request code, so onRequestPermissionsResult can map it back. Type 3 becomes setRingtone type
     * 4.
     */
    private int pendingType;
    private int pendingIndex;
    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop. serviceBinding is
     * set when bindService is called and is cleared only in onStop. onStop unbinds when either
     * flag is set, so a bind that has not connected yet is released too.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * These flags decide whether the ringtone, notification and alarm entries appear when the row
     * context menu is built. They are checked again when an entry is chosen.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean showShareAction;
    /**
     * The value the blink runnable applies on its next tick, flipped after each tick.
     */
    private boolean blinkVisible;
    private int displayRotation;
    /**
     * Row index from the AutoPlayTrack extra, or -1. It is used once, by onServiceConnected or by
     * refreshList, whichever first finds both a playlist and a service, and is then reset to -1.
     */
    private int autoPlayTrack;
    /**
     * When true, track 0 is played the first time both the playlist and the service are present.
     * Both of those paths clear it after use. onCreate starts it at false.
     */
    private boolean startFirstTrack;
    private boolean retainingConfig;
    /**
     * True when the playlist comes from the manager. onCreateOptionsMenu keeps the refresh item
     * only while this is set, and the value is saved across recreation.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    private BackgroundLoaderTask backgroundLoaderTask;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Set by onCreateOptionsMenu when the refresh item is kept, otherwise null. While it is null,
     * startRefreshAnimation can only record its request in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * A refresh animation that was asked for before the menu existed. onCreateOptionsMenu starts
     * it once the item is present, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Almost every player
     * action checks it for null first, and isPlaylistActive needs it.
     */
    private AudioService audioService;
    /**
     * Filled when cacheConnection connects. Download, delete and reset actions fall back to
     * sending intents to AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * onStop cancels this task. Its loop checks isCancelled on every row, so it stops early.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Flashes the time label while the service is paused on this playlist. Paused state starts it,
     * and Preparing, Playing and Stopped stop it.
     */
    private BlinkTimer blinkTimer;
    /**
     * Self-reposting one-second progress loop. Its tail posts it again only while the service
     * reports playing.
     */
    private Runnable progressRunnable;
    private boolean cacheBound;
    private int toolbarColor;
    private View trackInfoView;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private PlayerType playerType;
    /**
     * The last text given to setTrackTitle, kept even when no title view exists. It is saved so
     * onCreate can restore the title, and the Stopped and now-playing handlers compare against it.
     */
    private String statusText;
    /**
     * One Toast is reused, so a new shuffle or repeat message replaces the visible text instead of
     * queueing behind the last one.
     */
    private Toast toast;
    /**
     * Tint for play, pause, stop, title and time. applyToolbarColor replaces the starting value.
     */
    private int controlColor;
    private int controlColorAlt;
    /**
     * True when the track arrays describe a playlist the manager expands. It decides load versus
     * build in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Sets the -1 markers for station, pending request, rotation and auto-play track before
     * onCreate runs. It also creates both service connections, the blink timer and the progress
     * runnable as inner objects that call back into this activity, so they exist before any bind.
     */
    public Radio242709() {
        this.stationId = -1;
        this.pendingType = -1;
        this.pendingIndex = -1;
        this.handler = new Handler();
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.controlColor = -536870913;
        this.controlColorAlt = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareEnabled = true;
        this.showShareAction = true;
        this.blinkVisible = false;
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The service instance comes from the binder's serviceReference. The steps below
                // still check audioService for null before using it.
                Radio242709.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
                Radio242709.this.serviceBound = true;
                // This runs before the playlist handoff. Title, time and buttons therefore show
                // what the service already plays, but only if its playlist already matches this
                // screen's.
                Radio242709.this.updatePlaybackUi();
                // A service paused on this playlist starts the blink, the same response as a
                // Paused broadcast, so a screen that reconnects while paused flashes the time too.
                if (Radio242709.this.audioService != null && Radio242709.this.isPlaylistActive() && Radio242709.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (Radio242709.this.blinkTimer != null) {
                        Radio242709.this.blinkTimer.start();
                    }
                }
                // Handoff rules. A service with no tracks takes this screen's playlist. A matching
                // service playlist replaces the screen's own. A service playing some other list is
                // left alone, and this screen then stays inactive.
                if (Radio242709.this.playlist != null && Radio242709.this.audioService != null) {
                    final Playlist playlist = Radio242709.this.audioService.getPlaylist();
                    if (playlist == null || playlist.size() == 0) {
                        // setAutoPlay(false) is applied together with the new playlist, so only
                        // the explicit play requests below or a later click start playback.
                        Radio242709.this.audioService.setPlaylist(Radio242709.this.playlist);
                        Radio242709.this.audioService.playerType = 3;
                        Radio242709.this.audioService.setAutoPlay(false);
                    } else if (Radio242709.this.playlist.matches(playlist)) {
                        // This screen adopts the service's instance instead of its own. Index and
                        // state changes made by the service then show directly in the list, and
                        // the adapter is pointed at the same object.
                        Radio242709.this.playlist = playlist;
                        Radio242709.this.audioService.playerType = 3;
                        Radio242709.this.audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio242709.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                    // A pending AutoPlayTrack row wins over startFirstTrack. Both are cleared
                    // after one use, so a rebind after onStop and onStart does not start playback
                    // again.
                    if (Radio242709.this.autoPlayTrack >= 0) {
                        Radio242709.this.playTrack(Radio242709.this.autoPlayTrack);
                        Radio242709.this.autoPlayTrack = -1;
                        Radio242709.this.startFirstTrack = false;
                    } else if (Radio242709.this.startFirstTrack) {
                        Radio242709.this.playTrack(0);
                        Radio242709.this.startFirstTrack = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the flag is cleared here. audioService keeps its reference until onDestroy.
                Radio242709.this.serviceBound = false;
            }
        };
        this.cacheBound = false;
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Radio242709.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
                Radio242709.this.cacheBound = true;
                // The cache service is switched to the shared audio_cache.dat first. Only then is
                // mergeAndDelete called with this screen's own cache file name.
                Radio242709.this.audioCacheService.switchCache("audio_cache.dat");
                Radio242709.this.audioCacheService.mergeAndDelete("Radio242709_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                Radio242709.this.cacheBound = false;
                // The loader task reference is dropped together with the cache binding.
                Radio242709.this.backgroundLoaderTask = null;
            }
        };
        // Each tick flips the time label between visible and invisible, so the label shows on
        // every second tick. Code that stops the timer sets the label VISIBLE itself, because the
        // last tick may have hidden it.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Radio242709.this.timeCurrentView != null) {
                    Radio242709.this.timeCurrentView.setVisibility(Radio242709.this.blinkVisible ? TextView.VISIBLE : TextView.INVISIBLE);
                    Radio242709.this.blinkVisible = !Radio242709.this.blinkVisible;
                }
            }
        });
        // Reads the position once per run. It writes the value to the seek bar, when one is
        // cached, and to the time label, and shows 0:00 for a position of -1. The repost after
        // 1000 ms happens only while the service is playing, so the loop ends by itself after
        // pause or stop.
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (Radio242709.this.audioService != null) {
                    if (Radio242709.this.seekBar != null) {
                        int position = Radio242709.this.audioService.getPosition();
                        if (position != -1) {
                            Radio242709.this.seekBar.setProgress(position);
                            Radio242709.this.setTimeText(TimeFormatter.format(position));
                        } else {
                            Radio242709.this.seekBar.setProgress(position);
                            Radio242709.this.setTimeText("0:00");
                        }
                        if (Radio242709.this.audioService.isPlaying()) {
                            Radio242709.this.seekBar.postDelayed(Radio242709.this.progressRunnable, 1000L);
                        }
                    } else {
                        // With no seek bar only the time label is updated, and the next run is
                        // posted on that label's view.
                        int position = Radio242709.this.audioService.getPosition();
                        if (position != -1) {
                            Radio242709.this.setTimeText(TimeFormatter.format(position));
                        } else {
                            Radio242709.this.setTimeText("0:00");
                        }
                        if (Radio242709.this.audioService.isPlaying()) {
                            Radio242709.this.timeCurrentView.postDelayed(Radio242709.this.progressRunnable, 1000L);
                        }
                    }
                }
            }
        };
    }

    static {
        // Runs once per class load, so all instances share this checker.
        Radio242709.parentChecker = new AndromoActivity.ParentChecker();
        Radio242709.enabled = true;
    }

    /**
     * Builds the control bar and the list, restores dialog and refresh state from the bundle, and
     * then either asks the playlist manager for the expandable playlist or builds a fixed one from
     * resource arrays. While the manager is already loading or expanding, nothing new starts here,
     * and the playlist arrives later through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio242709_activity_title);
        final ViewStub viewStub = this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // The inflated root keeps the id from its own layout. The stub is hidden if nothing
            // was inflated.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if no reference is cached yet, and only play, pause and
        // stop are given this activity as listener here. onClick then dispatches by view id.
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = this.findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on row changes, so adapter updates skip a
        // full relayout of the list container.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // An id kept from earlier is not overwritten. Otherwise the station name resource comes
        // from the app info.
        if (this.stationId == -1) {
            this.stationId = AppInfo.getAppNameResId(this);
        }
        boolean trackInfoPending;
        // trackInfoPending becomes true when the info dialog was open or an info fetch was under
        // way. In either case the load below gets a zero maximum age instead of the longer one.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadUrl = bundle.getString("LastBad7Html");
            // A saved item means the progress dialog was up. Keeping it gives onPrepareDialog an
            // item to fetch when dialog 3 is prepared again.
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // The restored status text is shown at once, before any service broadcast arrives.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // Defaults to -1 when the extra is missing, which means no auto-play request.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.startFirstTrack = false;
        // Expandability is worked out from the track type and file arrays. With no bundle and no
        // track info pending, startLoad gets 86400000. After a rotation with the info dialog open
        // it gets 0 instead.
        if (!Radio242709_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio242709_track_types, R.array.Radio242709_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.startLoad(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A fixed playlist is built here from the four track arrays, with the asset
                // folder, the saved shuffle mode and repeat OFF. Its id is the class name, which
                // startExpand also uses, so both kinds of playlist carry the same id when compared
                // with the service's.
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.folder = "Radio242709/radio_playlist_826616_266856_242709";
                final Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.addTracks(this, R.array.Radio242709_track_files, R.array.Radio242709_track_titles, R.array.Radio242709_track_descriptions, R.array.Radio242709_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = this.currentShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = this.getClass().getName();
                this.playlist = tracksBuilder.build();
                // refreshList attaches the adapter and may use a pending auto-play request if the
                // service is already bound.
                this.refreshList();
            }
        } else {
            // With the manager busy, a fresh launch still works out expandability. After
            // recreation the restored flags are kept.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio242709_track_types, R.array.Radio242709_track_files);
            }
            // An expansion already running shows its spinner now, or sets startProgressWhenReady
            // if the menu does not exist yet.
            if (Radio242709_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The hardware volume keys control playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, this.findViewById(R.id.contentAdLayout));
        // Records the current rotation, or leaves -1 when there is no default display.
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyToolbarColor for the toolbar theme's text color until onToolbarSwatchReady
        // supplies one.
        this.applyToolbarColor(-1);
    }

    /**
     * Dialog 2 is the track info sheet. Its view is kept in trackInfoView so onPrepareDialog can
     * fill it and onSaveInstanceState can read its scroll. Dialog 3 is an indeterminate progress
     * dialog. Cancelling it stops the fetch and removes the dialog, so the next showDialog(3)
     * builds it fresh.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Radio242709.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio242709.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Radio242709.this.trackInfoTask != null) {
                            Radio242709.this.trackInfoTask.cancel(true);
                            Radio242709.this.trackInfoTask = null;
                            Radio242709.this.trackInfoItem = null;
                            // removeDialog runs only when a task existed, together with clearing
                            // the fetch item, so a recreated activity does not restart the fetch.
                            Radio242709.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Request code 50 is the one that requestWriteSettingsPermission uses for the system settings
     * screen. The result code is ignored because canWriteSettings asks the system directly.
     * Granted means the stored ringtone request goes on, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingType, this.pendingIndex);
                }
            } else {
                this.pendingType = -1;
                this.pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Below API level 23 (M) this is always true. From M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Ringtone setting uses this: a ringtone entry is offered and applied only on devices that
     * report a phone type.
     */
    private boolean hasPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the request, then asks for confirmation. OK (-1, the positive button) opens the
     * system write-settings screen for this package with request code 50. Cancel (-2), any other
     * button, or dismissing the dialog clears the request.
     */
    private void requestWriteSettingsPermission(final int pendingType, final int pendingIndex) {
        this.pendingType = pendingType;
        this.pendingIndex = pendingIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package: URI tells the settings screen which app to show. It is
                        // written out literally, so it has to match the application id.
                        intent.setData(Uri.parse("package:com.aldemex.freeonlinemusic"));
                        Radio242709.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case -2:
                    default: {
                        Radio242709.this.pendingType = -1;
                        Radio242709.this.pendingIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio242709.this.pendingType = -1;
                Radio242709.this.pendingIndex = -1;
            }
        });
    }

    /**
     * Stores the request, then either asks for WRITE_EXTERNAL_STORAGE or, if that is already
     * granted, runs the request at once and clears it. pendingType doubles as the request code, so
     * the permission result comes back under 1, 2 or 3.
     */
    private void setRingtoneWithPermission(final int pendingType, final int pendingIndex) {
        this.pendingType = pendingType;
        this.pendingIndex = pendingIndex;
        // Without storage permission, a rationale dialog is shown first when the system asks for
        // one.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case -1: {
                                // The rationale dialog's OK button makes the real permission
                                // request with the stored pendingType as request code.
                                ActivityCompat.requestPermissions(Radio242709.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio242709.this.pendingType);
                                return;
                            }
                            case -2:
                            default: {
                                Radio242709.this.pendingType = -1;
                                Radio242709.this.pendingIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio242709.this.pendingType = -1;
                        Radio242709.this.pendingIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
            }
        } else {
            // Menu type 3 becomes ringtone type 4, while 1 and 2 pass through unchanged. For
            // example, pendingType 3 and index 5 call setRingtone(5, 4), and getRingtoneTypeName
            // names that type alarm_sound.
            switch (pendingType) {
                case 1: {
                    this.setRingtone(pendingIndex, 1);
                    break;
                }
                case 2: {
                    this.setRingtone(pendingIndex, 2);
                    break;
                }
                case 3: {
                    this.setRingtone(pendingIndex, 4);
                    break;
                }
            }
            this.pendingType = -1;
            this.pendingIndex = -1;
        }
    }

    /**
     * Builds the share line for one item. Title "Song" with album "LP", no artist and year "1999"
     * goes "Song (LP", then "Song (LP, 1999", then closes as "Song (LP, 1999)". A title with no
     * metadata is used bare. An item without a title falls back to its URI. The final text is
     * formatted into the listening_to string.
     */
    private String getListeningText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String string;
                    if (hasAlbum) {
                        string = title + " (" + album;
                        if (hasArtist) {
                            string = string + ", " + artist;
                        }
                        if (hasYear) {
                            string = string + ", " + year;
                        }
                    } else if (hasArtist) {
                        string = title + " (" + artist;
                        if (hasYear) {
                            string = string + ", " + year;
                        }
                    } else if (hasYear) {
                        string = title + " (" + year;
                    } else {
                        string = title;
                    }
                    text = string + ")";
                } else {
                    text = title;
                }
                // A shareable URI follows the text after one space, so "Song (LP)" with URI U
                // becomes "Song (LP) U".
                if (audioItem.hasShareableUri()) {
                    String prefix = text;
                    if (text.length() > 0) {
                        prefix = text + " ";
                    }
                    text = prefix + audioItem.uri;
                }
            } else {
                // An untitled item is described by its URI alone, with no shareable check.
                final String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * index is a playlist index and type a ringtone type of 1, 2 or 4. External storage must be
     * mounted and the item must be a non-stream track.
     */
    private void setRingtone(final int index, final int type) {
        // Each failure case shows a toast and stops. The order is: storage not mounted, no
        // playlist, invalid index, stream item, ringtone without a phone.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // A live stream cannot be saved as a sound. The toast names the chosen type
                    // through getRingtoneTypeName.
                    if (item.type.isStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasPhone() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The work itself is handed to SetRingtoneService with the item, the
                        // playlist's asset folder and the type. Its result broadcasts are sent to
                        // SetRingtoneReceiver.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.aldemex.freeonlinemusic.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.aldemex.freeonlinemusic.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.aldemex.freeonlinemusic.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the mode to the screen's playlist and to the service's playlist, which may be the
     * same object. It is saved under PLAYLIST_MODE as the enum name, so currentShuffleMode can
     * parse it back with valueOf. The toast appears only for a non-empty message, so the menu
     * paths pass null.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a playlist built right after reads the new mode.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Repeat goes through the service's setRepeatMode rather than its playlist field, and is saved
     * under REPEAT_MODE. Playlists built or loaded in this class still start with repeat OFF
     * whatever was saved.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    @Override
    protected void setContentView() {
        // audio_main supplies the recycler, the music_controls stub and the ad layout that
        // onCreate looks up.
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio242709_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen is checked with the "material" key through the shared checker.
        return Radio242709.parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * For dialog 2 it fills the sheet. Each group of heading, divider and text appears only when
     * its field is non-empty, so a stream with listener stats shows title, stats and description
     * and hides artist, album and year. For dialog 3 it starts the fetch that suits trackInfoItem
     * and gives the result to a callback built with this activity and the item.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text;
                    // An empty or null title is replaced by track_has_no_title, so the title row
                    // is never blank.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text = this.trackInfoTitle;
                    } else {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(text);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable so the scroll view can
                        // lay out the new description first. A scrollTo before layout could not
                        // reach an offset past the old content.
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio242709.this.trackInfoScrollY);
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
        } else if (id == 3) {
            // The field is copied to a local because the branches below reassign or clear the
            // field, while the posted runnables still need this item.
            final AudioItem trackInfoItem = this.trackInfoItem;
            if (trackInfoItem != null) {
                if (trackInfoItem.type.isStream()) {
                    // A stream URL that is null or equals lastBadUrl skips the network fetch. The
                    // info opens with empty listener stats.
                    if (this.isUsable(trackInfoItem.uri)) {
                        this.trackInfoItem = trackInfoItem;
                        final Radio242709ItemCallback statsCallback = new Radio242709ItemCallback(this, trackInfoItem);
                        final ListenerStatsTask shoutcastInfoTask = new ListenerStatsTask(statsCallback);
                        this.trackInfoTask = shoutcastInfoTask;
                        // The stream URI is the task's only argument. Results go through
                        // statsCallback.
                        shoutcastInfoTask.execute(new String[]{trackInfoItem.uri});
                    } else {
                        this.showTrackInfo(trackInfoItem, ListenerStats.empty());
                    }
                } else {
                    this.trackInfoItem = trackInfoItem;
                    final Radio242709TrackInfoCallback infoCallback = new Radio242709TrackInfoCallback(this, trackInfoItem);
                    // Asset tracks are opened from the packaged assets under the playlist folder.
                    // Folder F and URI "a.mp3" open "F/a.mp3", and an empty folder leaves the URI
                    // unchanged.
                    if (trackInfoItem.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            String url = trackInfoItem.uri;
                            final String folder = this.playlist != null ? this.playlist.folder : "Radio242709/radio_playlist_826616_266856_242709";
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(url)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Radio242709ShowInfoRunnable(this, trackInfoItem));
                            }
                        }
                    } else {
                        // Other non-stream items are read from their URI by StreamInfoTask with
                        // the same callback.
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(infoCallback);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{trackInfoItem.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Radio242709ErrorRunnable(this));
            }
        }
    }

    /**
     * OK and Cancel share one click listener, so callers switch on which: -1 for the positive
     * button and -2 for the negative. Back or tapping outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Looks the label up lazily and does nothing if the layout has none, so callers need no null
     * check.
     */
    private void setTimeText(final String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is recorded even when no title view exists, so it is saved with the state and the
     * broadcast handlers can compare against it.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Pause replaces play only when playing is true and this screen's playlist is the one the
     * service holds. The two buttons are always given opposite visibility.
     */
    private void updateControls(final boolean playing) {
        final boolean showPause = playing && this.isPlaylistActive();
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(TextView.GONE);
            } else {
                this.playButton.setVisibility(TextView.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(TextView.VISIBLE);
            } else {
                this.pauseButton.setVisibility(TextView.GONE);
            }
        }
    }

    /**
     * The index is set on this playlist even if nothing else happens. Playback starts only when
     * the adapter has an item at index and the service is bound.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            item = playlistAdapter.getItem(index);
        }
        // The service gets this screen's playlist before the play intent. The TRACK_INDEX sent
        // with it therefore refers to the same list the adapter showed.
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.aldemex.freeonlinemusic.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes updatePlaybackUi, which sets the title only
            // when that reference is null, write the new track's now-playing text.
            this.trackTitleView = null;
            // An unbound service is bound with the same play intent. onServiceConnected then
            // refreshes the UI, so only the bound case calls updatePlaybackUi here.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
        }
    }

    /**
     * Ignores empty text. The single Toast is created once with empty text and then given new
     * text, so quick messages replace each other.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Every caller in this class passes 1, 2 or 4. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int type) {
        int nameId;
        switch (type) {
            case 1: {
                nameId = R.string.ringtone;
                break;
            }
            case 2: {
                nameId = R.string.notification_sound;
                break;
            }
            case 4: {
                nameId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return this.getString(nameId);
    }

    private static String getEventName() {
        // "Radio".toLowerCase() gives "radio", so the result is "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks Radio242709_PlaylistManager to load Radio242709_playlist.json. The answer comes back as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads the receiver to startExpand.
     */
    private void startLoad(final long maxAgeMillis) {
        final Intent intent = new Intent("com.aldemex.freeonlinemusic.Radio242709.PlaylistManager.action.LOAD", null, this, Radio242709_PlaylistManager.class);
        intent.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.FILENAME", "Radio242709_playlist.json");
        // maxAgeMillis is the maximum age in milliseconds. startLoad(0) and startLoad(86400000) pass
        // different limits to the manager.
        intent.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Builds an empty playlist with the same folder, modes and id as the fixed path and gives it
     * to the manager through setCurrentPlaylist. The intent then carries the four resource array
     * ids. SAVE_AFTER_EXPANDING asks for the result to be written to the same json file, and
     * PLAYLIST_EXPANDED later collects it from getCurrentPlaylist.
     */
    private void startExpand() {
        final Intent intent = new Intent("com.aldemex.freeonlinemusic.Radio242709.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio242709_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = "Radio242709/radio_playlist_826616_266856_242709";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = this.currentShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = this.getClass().getName();
        Radio242709_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.FILES_RES_ID", R.array.Radio242709_track_files);
        intent.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio242709_track_titles);
        intent.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio242709_track_descriptions);
        intent.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio242709_track_types);
        intent.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.FILENAME", "Radio242709_playlist.json");
        intent.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner starts right away. PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only points it at the current playlist.
     * It then scrolls to the row savePosition stored under listIndex in this activity's own
     * preferences, which are separate from getPrefs. With both playlist and service present, it
     * uses any pending auto-play request.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio242709));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean matches = this.playlist.matches(this.audioService.getPlaylist());
                // A track starts only when the service is stopped, or paused on another playlist,
                // because && binds tighter than ||. A service paused on this same playlist stays
                // paused.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
                    this.playTrack(this.autoPlayTrack);
                }
                // The request is used up even when nothing was started, so a later refresh does
                // not jump to that row.
                this.autoPlayTrack = -1;
            } else {
                if (!this.startFirstTrack) {
                    return;
                }
                final boolean matches = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
                    this.playTrack(0);
                }
            }
            this.startFirstTrack = false;
        }
    }

    /**
     * A saved preference comes first. Without one, the order is this playlist's mode, then the
     * service's, then SEQUENTIAL. valueOf throws if the stored text is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        final String saved = this.getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private SharedPreferences getPrefs() {
        // The named file that holds PLAYLIST_MODE and REPEAT_MODE. savePosition and refreshList
        // use getPreferences, a different per-activity file.
        return this.getSharedPreferences("com.aldemex.freeonlinemusic.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * True only when the service is present and its playlist matches this one. The broadcast
     * receiver, prev and next, and the UI updates all depend on it, so playback started from
     * another screen does not drive this one.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    private boolean isUsable(final String url) {
        // lastBadUrl marks a URL that is not used again for stream info. A null URL is never
        // usable.
        return url != null && !url.equals(this.lastBadUrl);
    }

    private boolean cachedFileExists(final String fileName) {
        // Needs the cache service for the path. A null or empty file name counts as not cached.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCachePath(fileName)).exists();
    }

    // Hands the given playlist to the audio service, carrying over the service's current track and state
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds this screen's playlist, the index is already
                // shared and only the state copy below is needed.
                if (!servicePlaylist.equals(this.playlist)) {
                    // A service playlist that does not match is left untouched, and the new
                    // playlist is not handed over.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The new current index keeps the service playlist's index when that entry is
                    // the service's current item. Otherwise the current item is looked up in the
                    // new list, first as an item and then by URI. For example, a service index of
                    // -1 with the playing item at row 6 of the new list gives 6.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found, -1, leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets the new list show the service's playing or paused status
                // without a broadcast.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // A service with no playlist also reaches this handover.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Does nothing unless this playlist is active. The title is written only while trackTitleView
     * is null, that is on the first call after onCreate, playTrack or onStop. Later title changes
     * come from broadcasts. The progress loop is kicked off through the time label when playing.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && this.isPlaylistActive()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                String format;
                if (position != -1) {
                    format = TimeFormatter.format(position);
                } else {
                    format = "0:00";
                }
                this.setTimeText(format);
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }
            this.updateControls(this.audioService.isPlaying());
        }
    }

    /**
     * Package-private, so other classes in this package can deliver results to it. The fetch state
     * is cleared at once. The dialog work is posted through the handler: close dialog 3, fill the
     * info fields and show dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats listenerStats) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio242709.this.removeDialog(3);
                    String trackInfoShoutcast;
                    // Stats other than the ListenerStats.empty() instance (compared by identity)
                    // put the song title under the item title after a blank line. They also build
                    // a five-line block: status, current and unique listeners, peak, maximum and
                    // bitrate, each from its format string.
                    if (listenerStats != null && listenerStats != ListenerStats.empty()) {
                        final String line_separator = System.getProperty("line.separator");
                        if (listenerStats.getSongTitle().length() > 0) {
                            Radio242709.this.trackInfoTitle = item.title + line_separator + line_separator + listenerStats.getSongTitle();
                        } else {
                            Radio242709.this.trackInfoTitle = item.title;
                        }
                        String string;
                        if (listenerStats.online != 0) {
                            string = Radio242709.this.getString(R.string.metadata_status_online);
                        } else {
                            string = Radio242709.this.getString(R.string.metadata_status_offline);
                        }
                        trackInfoShoutcast = string + line_separator + Radio242709.this.getString(R.string.metadata_current_listeners, listenerStats.currentListeners, listenerStats.uniqueListeners) + line_separator + Radio242709.this.getString(R.string.metadata_peak_listeners, listenerStats.peakListeners) + line_separator + Radio242709.this.getString(R.string.metadata_max_listeners, listenerStats.maxListeners) + line_separator + Radio242709.this.getString(R.string.metadata_bitrate, listenerStats.bitrate);
                    } else {
                        Radio242709.this.trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    Radio242709.this.trackInfoShoutcast = trackInfoShoutcast;
                    // Artist, album and year are set empty so onPrepareDialog hides those three
                    // groups for this info.
                    Radio242709.this.trackInfoArtist = "";
                    Radio242709.this.trackInfoAlbum = "";
                    Radio242709.this.trackInfoYear = "";
                    Radio242709.this.trackInfoDescription = item.description;
                    // A new info sheet opens at the top rather than at the previous sheet's
                    // scroll.
                    Radio242709.this.trackInfoScrollY = 0;
                    Radio242709.this.showingTrackInfo = true;
                    Radio242709.this.showDialog(2);
                    Radio242709.this.isUsable(item.uri);
                }
            });
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, for refreshList to
     * scroll back to. It also stores the playlist's state name and current index. onPause and the
     * refresh menu item call it.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * -1 means: use the primary text color of the toolbar theme, or keep the current color if no
     * theme resolves. Any other value is used as given. controlColorAlt gets the theme's tint of
     * that color and falls back to controlColor. Only play, pause, stop, title and time are
     * tinted.
     */
    private void applyToolbarColor(final int color) {
        if (color == -1) {
            final int resolveThemeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (resolveThemeRes != 0) {
                this.controlColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapContext(this, resolveThemeRes));
            }
        } else {
            this.controlColor = color;
        }
        this.controlColorAlt = this.controlColor;
        final int resolveThemeRes2 = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (resolveThemeRes2 != 0) {
            this.controlColorAlt = ThemeUtils.getTintColor(ThemeUtils.wrapContext(this, resolveThemeRes2), this.controlColor);
        }
        final ImageView playView = this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.controlColor);
        }
        final TextView timeView = this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.controlColor);
        }
        final ImageView stopView = this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int controlColor) {
        // A toolbar color of -1 leaves the control bar background as it is, while the control
        // color is still applied.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColor(controlColor);
    }

    /**
     * The manager saves the playlist it was given through setCurrentPlaylist, so the playlist is
     * set there before the SAVE intent. PlaylistManagerReceiver takes no action on PLAYLIST_SAVED.
     */
    private void savePlaylistFile() {
        final Intent intent = new Intent("com.aldemex.freeonlinemusic.Radio242709.PlaylistManager.action.SAVE", null, this, Radio242709_PlaylistManager.class);
        intent.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.FILENAME", "Radio242709_playlist.json");
        Radio242709_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The list position and playback state are saved on every pause, so refreshList can
        // restore them after a stop or recreation.
        super.onPause();
        this.savePosition();
        this.retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Each entry's group id selects the action and its item id carries the row position, which
     * onContextItemSelected reads back. The info entry is added only when the row has an item. The
     * ringtone entry also needs a phone.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasPhone()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Share is pinned as an always-visible action when showShareAction is set and removed
     * otherwise. Refresh is kept only for manager playlists, and a refresh requested before the
     * menu existed starts its spinner here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Binds the player with a START action and player type 3 unless a bind is already made or
     * pending. It registers each local receiver only when none is registered, and onStop undoes
     * both. The playback UI is refreshed so state from the previous start is replaced.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.aldemex.freeonlinemusic.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.aldemex.freeonlinemusic.extra.PLAYER_TYPE", 3);
            // The service is created if needed but not started by this bind.
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.aldemex.freeonlinemusic.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.aldemex.freeonlinemusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.aldemex.freeonlinemusic.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.aldemex.freeonlinemusic.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.aldemex.freeonlinemusic.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.aldemex.freeonlinemusic.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.aldemex.freeonlinemusic.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.aldemex.freeonlinemusic.Radio242709.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.aldemex.freeonlinemusic.Radio242709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.aldemex.freeonlinemusic.Radio242709.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.aldemex.freeonlinemusic.Radio242709.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.aldemex.freeonlinemusic.Radio242709.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        this.updatePlaybackUi();
    }

    /**
     * Puts a progress layout in place of the refresh item when the menu exists. Otherwise it
     * records the request so onCreateOptionsMenu can start it. The same flag is saved across
     * recreation.
     */
    private void startRefreshAnimation() {
        boolean startProgressWhenReady;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
        this.startProgressWhenReady = startProgressWhenReady;
    }

    /**
     * The item's own icon returns when the action view is cleared, and any pending request is
     * dropped.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Saves a manager playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds the player and unregisters all three receivers. The title and seek bar
     * references are dropped, so the next start sets the title again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio242709_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * The fetch is cancelled before the base teardown. audioService is cleared so a late callback
     * finds no service.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * The scroll offset is read from the live sheet only while it is showing. Otherwise nothing is
     * written under that key, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Only manager playlists react on a return from stopped. Status EXPANDED expands again, SAVED
     * loads with the 86400000 maximum age, and any other status starts nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus playlistStatus = Radio242709_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.startExpand();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.startLoad(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Request codes 1 to 3 are the pendingType values sent by setRingtoneWithPermission. Code 3
     * maps to ringtone type 4. Any other code goes to the base class.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared whatever the outcome, including denial and an empty grant
        // permissions, so a later result cannot reuse a stale index.
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    /**
     * The base class runs first, then the content ad is loaded again into the same layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = true;
        // handled true means the item was handled here. The shuffle cases reset it so the base class
        // also sees them.
        switch (menuItem.getItemId()) {
            default: {
                handled = false;
                break;
            }
            // This entry always shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // The list position is saved before the new expansion, so the rebuilt list scrolls
            // back to the same row.
            case R.id.refresh: {
                this.savePosition();
                this.startExpand();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            // With no playlist the repeat entries go to the base class instead of being handled
            // here.
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            // The text comes from the service's now-playing text plus a shareable URI. Failing
            // that, it comes from the playlist's current item. Failing both, the station name is
            // used. For example, now-playing "X" with a shareable URI U shares listening_to
            // formatted with X, followed by " U".
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    final String nowPlayingText = this.audioService.getNowPlayingText();
                    // Now-playing text equal to the no_track string is not shared.
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlayingText);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        String string = text;
                        if (text.length() > 0) {
                            string = text + " ";
                        }
                        text = string + currentItem.uri;
                    }
                } else if (this.playlist != null) {
                    if (this.playlist.getCurrentIndex() != -1) {
                        text = this.getListeningText(this.playlist.getCurrentItem());
                    }
                }
                String shareText = text;
                // The station name fills in when no text was built. That gives listening_to with
                // the station'text name.
                if (text.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.stationId));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            }
        }
        if (handled) {
            handled = true;
        } else if (super.onOptionsItemSelected(menuItem)) {
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }

    @Override
    public void onClick(final View view) {
        // Play gives the playlist to the service and asks for its current index, or 0 without a
        // playlist. Prev and next go through the service only while this playlist is active.
        // Otherwise they move this list's current index and redraw it without playing.
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }
                    intent.putExtra("com.aldemex.freeonlinemusic.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.aldemex.freeonlinemusic.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlaylistActive()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlaylistActive()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else {
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                        final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle switches between SEQUENTIAL and SHUFFLE based on the mode
                // currentShuffleMode reports, and shows a toast for the new state.
                if (this.currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist
                // the mode counts as OFF, so the first click asks for ONE_TRACK.
                switch (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as -1 for a row no longer bound, are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Item id -1 goes to the base class. Otherwise the group id chooses the action and the item id
     * is the row position from onCreateItemContextMenu. Handled groups return true even when their
     * checks fail.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            default: {
                return super.onContextItemSelected(menuItem);
            }
            // Setting trackInfoItem before showDialog(3) is required, because onPrepareDialog for
            // that id starts the fetch from this field.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isStream();
                        this.trackInfoItem = item;
                        this.showDialog(3);
                    }
                }
                break;
            }
            // The entry flag is checked again here. When the system still needs write-settings
            // access, the request detours through the settings screen and comes back through
            // onActivityResult.
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            // A missing item or playlist shows an error toast and starts no share.
            case 4: {
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            final String listeningText = this.getListeningText(item);
                            String shareText = listeningText;
                            if (listeningText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.stationId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            }
            // Builds a play intent for this row and wraps it in a PendingIntent with a fresh
            // request code from IdGenerator, so it is not merged with an earlier one for the same
            // component. A second PendingIntent that loads the playlist file travels inside it.
            // The cache service receives the play intent with the download, either by a direct
            // call when bound or through a DOWNLOAD intent.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    // Download-then-play applies only to downloadable non-stream items. Without a
                    // bound cache pendingPlay, the download is started through an intent instead.
                    if (item != null && item.isDownloadable() && !item.type.isStream()) {
                        final int nextId = IdGenerator.next();
                        final Playlist playlist = this.playlist;
                        final String title = item.title;
                        final Intent intent = new Intent("com.aldemex.freeonlinemusic.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.aldemex.freeonlinemusic.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.aldemex.freeonlinemusic.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            intent.putExtra("com.aldemex.freeonlinemusic.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.aldemex.freeonlinemusic.extra.PLAYLIST_MANAGER_PREFIX", Radio242709_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.aldemex.freeonlinemusic.extra.TITLE", title);
                        }
                        final Intent loadIntent = Radio242709_PlaylistManager.newLoadIntent(this, "Radio242709_playlist.json");
                        intent.putExtra("com.aldemex.freeonlinemusic.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent pendingPlay = PendingIntent.getService(this, nextId, intent, 0);
                        // If no PendingIntent can be made, an error toast is shown and the
                        // download is not started.
                        if (pendingPlay == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(item.uri, false, true, pendingPlay);
                        } else {
                            final Intent downloadIntent = new Intent("com.aldemex.freeonlinemusic.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.aldemex.freeonlinemusic.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.aldemex.freeonlinemusic.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.aldemex.freeonlinemusic.extra.AUTOPLAY_INTENT", pendingPlay);
                            this.startService(downloadIntent);
                        }
                        getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            // Queues a download without playback, with the same downloadable non-stream rule as
            // the play case.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadIfNeeded(item.uri);
                        } else {
                            final Intent downloadIntent = new Intent("com.aldemex.freeonlinemusic.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.aldemex.freeonlinemusic.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.aldemex.freeonlinemusic.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling works only through the bound cache service. No intent is sent when it is
            // absent.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            // Both ids play the row the same way a tap does.
            case 14:
            case 15: {
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause and Stop act only on the current track of the playlist the pendingPlay is
                // playing.
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            // Stop follows the same current-track rule as pause.
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // Resetting the current track also clears it in the pendingPlay. For any other row
                    // only the stored position goes back to 0, which needs the cache pendingPlay.
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.resetTrack();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.uriAt(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.uriAt(itemId), 0);
                        changed = true;
                    }
                    // The list is redrawn only when a position was actually reset.
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file, either directly or through a DELETE intent when the cache
            // service is not bound.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            final Intent deleteIntent = new Intent("com.aldemex.freeonlinemusic.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.aldemex.freeonlinemusic.extra.FROM_URI", item.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;
            }
        }
        return true;
    }

    // Reconciles the cache state of each playlist item with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the playlist and both services
         * through it. It reads them from a background thread.
         */
        Radio242709 radio;

        /**
         * Keeps each cache entry in line with the disk and the player. A downloaded flag is
         * cleared when storage is unavailable or the file is gone. A DOWNLOADED state without the
         * flag either gets the flag or resets to NONE. QUEUED rows are downloaded while connected.
         * Without a service only the file checks run. For example, a row flagged downloaded whose
         * file was deleted loses the flag and marks the list for redraw.
         */
        @Override
        protected final Object doInBackground(final Object[] array) {
            boolean changed = false;
            if (radio.playlist != null && radio.audioCacheService != null) {
                final boolean cacheAllowed = NetworkState.isStorageAvailable();
                final boolean downloadAllowed = NetworkState.isConnected();
                if (radio.audioService != null) {
                    final boolean matches = radio.playlist.matches(radio.audioService.getPlaylist());
                    // When the service plays a different playlist, AudioItem.empty() stands in for
                    // the current item, so isSameAs is false for every row.
                    final AudioItem currentItem = matches ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = radio.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean sameAs = item.isSameAs(currentItem);
                            if (radio.audioCacheService.isAvailable(url)) {
                                final CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (!(cacheAllowed && radio.cachedFileExists(cacheItem.fileName))) {
                                        radio.audioCacheService.setDownloadedFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && radio.cachedFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setDownloadedFlag(url, true);
                                    } else {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isStream()) {
                                        radio.audioCacheService.downloadIfNeeded(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matches || !sameAs)) {
                                    radio.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused.
                            if (matches && sameAs) {
                                CacheItem.CacheState newState;
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!radio.audioService.isPaused()) {
                                        // A current item whose service is neither playing nor
                                        // paused keeps its state and counts as no change.
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                radio.audioCacheService.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    final int size = radio.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            if (radio.audioCacheService.isAvailable(url)) {
                                final CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (cacheAllowed && radio.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setDownloadedFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAllowed && radio.cachedFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setDownloadedFlag(url, true);
                                    } else {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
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
        protected final void onCancelled() {
        }

        /**
         * The adapter is redrawn on the main thread, and only when the background pass changed
         * something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && radio.recyclerView != null) {
                final RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored while the service plays another playlist. STATE_CHANGED sets
     * buttons, blink, seek bar and title and then redraws the list. POSITION_CHANGED updates the
     * seek bar and time. NOW_PLAYING_TEXT_CHANGED updates the title. ERROR shows its message as
     * the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Radio242709.this.isPlaylistActive()) {
                return;
            }
            if ("com.aldemex.freeonlinemusic.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.aldemex.freeonlinemusic.extra.STATE");
                intent.getIntExtra("com.aldemex.freeonlinemusic.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button at once and resets the time to 0:00, before
                    // any audio plays.
                    case Preparing: {
                        if (Radio242709.this.audioService != null) {
                            Radio242709.this.setTrackTitle(Radio242709.this.audioService.getNowPlayingText());
                        }
                        Radio242709.this.updateControls(true);
                        if (Radio242709.this.blinkTimer != null && Radio242709.this.timeCurrentView != null) {
                            Radio242709.this.blinkTimer.stop();
                            Radio242709.this.timeCurrentView.setVisibility(TextView.VISIBLE);
                        }
                        if (Radio242709.this.seekBar != null) {
                            Radio242709.this.seekBar.setProgress(0);
                        }
                        Radio242709.this.setTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        Radio242709.this.updatePlaybackUi();
                        Radio242709.this.updateControls(true);
                        if (Radio242709.this.blinkTimer != null && Radio242709.this.timeCurrentView != null) {
                            Radio242709.this.blinkTimer.stop();
                            Radio242709.this.timeCurrentView.setVisibility(TextView.VISIBLE);
                        }
                        break;
                    }
                    // Paused shows play and starts the blink, which makes the time label flash.
                    case Paused: {
                        Radio242709.this.updateControls(false);
                        if (Radio242709.this.blinkTimer != null) {
                            Radio242709.this.blinkTimer.start();
                        }
                        break;
                    }
                    // Stopped looks up the seek bar, since onStop dropped the reference, and
                    // resets the time. The title is cleared unless it already reads no_track.
                    case Stopped: {
                        if (Radio242709.this.seekBar == null) {
                            Radio242709.this.seekBar = Radio242709.this.findViewById(R.id.seekbar);
                        }
                        if (Radio242709.this.seekBar != null) {
                            Radio242709.this.seekBar.setProgress(0);
                        }
                        Radio242709.this.setTimeText("0:00");
                        Radio242709.this.updateControls(false);
                        if (Radio242709.this.blinkTimer != null && Radio242709.this.timeCurrentView != null) {
                            Radio242709.this.blinkTimer.stop();
                            Radio242709.this.timeCurrentView.setVisibility(TextView.VISIBLE);
                        }
                        if (Radio242709.this.statusText != null && !Radio242709.this.statusText.equals(Radio242709.this.getString(R.string.no_track))) {
                            Radio242709.this.setTrackTitle("");
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Radio242709.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.aldemex.freeonlinemusic.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio242709.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.aldemex.freeonlinemusic.extra.SEEK_POSITION", 0);
                    Radio242709.this.seekBar.setProgress(position);
                    Radio242709.this.setTimeText(TimeFormatter.format(position));
                    return;
                }
                final int position = intent.getIntExtra("com.aldemex.freeonlinemusic.extra.SEEK_POSITION", 0);
                Radio242709.this.setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.aldemex.freeonlinemusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.aldemex.freeonlinemusic.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // Non-empty text that arrives while stopped is blanked, unless the title
                    // already reads no_track. Empty text always becomes no_track, so the title
                    // never shows blank for a missing track.
                    if (Radio242709.this.audioService != null && Radio242709.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Radio242709.this.statusText != null
                            && !Radio242709.this.statusText.equals(Radio242709.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Radio242709.this.getString(R.string.no_track);
                }
                Radio242709.this.setTrackTitle(text);
                return;
            }
            if (!"com.aldemex.freeonlinemusic.broadcast.TRACK_CHANGED".equals(action)
                    && "com.aldemex.freeonlinemusic.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                final String errorMessage = intent.getStringExtra("com.aldemex.freeonlinemusic.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio242709.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.aldemex.freeonlinemusic.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.aldemex.freeonlinemusic.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED both take the manager's current playlist, force repeat
     * OFF, reapply the saved shuffle mode, sync it into the service and redraw. LOADED also saves
     * it back and restarts the blink for a paused service, while EXPANDED stops the spinner.
     * NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.aldemex.freeonlinemusic.Radio242709.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before this.playlist is replaced, so it compares the service with the
                // old playlist. A service with no playlist, or one holding the old list, gets the
                // new one.
                final boolean serviceTakesPlaylist = Radio242709.this.audioService != null && (Radio242709.this.audioService.getPlaylist() == null || Radio242709.this.audioService.getPlaylist().matches(Radio242709.this.playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode currentShuffleMode = Radio242709.this.currentShuffleMode();
                final Playlist currentPlaylist = Radio242709_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio242709.this.playlist = currentPlaylist;
                    Radio242709.this.playlist.repeatMode = repeatMode;
                    Radio242709.this.playlist.shuffleMode = currentShuffleMode;
                    Radio242709.this.syncServicePlaylist(Radio242709.this.playlist);
                    Radio242709.this.refreshList();
                    // The loaded playlist is written back to the same file right after it is
                    // shown.
                    Radio242709.this.savePlaylistFile();
                    if (serviceTakesPlaylist) {
                        Radio242709.this.audioService.setPlaylist(Radio242709.this.playlist);
                        Radio242709.this.audioService.playerType = 3;
                    }
                    Radio242709.this.updatePlaybackUi();
                    if (Radio242709.this.audioService != null && Radio242709.this.isPlaylistActive() && Radio242709.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Radio242709.this.blinkTimer != null) {
                        Radio242709.this.blinkTimer.start();
                    }
                }
            } else if ("com.aldemex.freeonlinemusic.Radio242709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or unreadable file leads to a fresh expansion from the resource
                // arrays.
                Radio242709.this.startExpand();
            } else if ("com.aldemex.freeonlinemusic.Radio242709.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean serviceTakesPlaylist = Radio242709.this.audioService != null && (Radio242709.this.audioService.getPlaylist() == null || Radio242709.this.audioService.getPlaylist().matches(Radio242709.this.playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode currentShuffleMode = Radio242709.this.currentShuffleMode();
                final Playlist currentPlaylist = Radio242709_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio242709.this.playlist = currentPlaylist;
                    Radio242709.this.playlist.repeatMode = repeatMode;
                    Radio242709.this.playlist.shuffleMode = currentShuffleMode;
                    Radio242709.this.syncServicePlaylist(Radio242709.this.playlist);
                    Radio242709.this.refreshList();
                    if (serviceTakesPlaylist) {
                        Radio242709.this.audioService.setPlaylist(Radio242709.this.playlist);
                        Radio242709.this.audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                Radio242709.this.stopRefreshAnimation();
            } else if (!"com.aldemex.freeonlinemusic.Radio242709.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.aldemex.freeonlinemusic.Radio242709.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING stops the spinner. Save and load errors change nothing
                    // on screen.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio242709.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
