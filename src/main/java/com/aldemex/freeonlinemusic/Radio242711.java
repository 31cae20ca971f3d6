/*
 * Drives a radio-style playlist screen. The playlist is built either straight from resource arrays
 * or through a playlist manager service that loads, expands and saves a JSON file, and it is shown
 * in a RecyclerView. Playback is done by a bound audio service. Taps, the options menu and the
 * context menu become intents sent to the audio, cache, ringtone and playlist services, and their
 * results return as local broadcasts handled by the inner receivers. When the activity's playlist
 * matches the service's, one Playlist object is shared between them, so index, shuffle and repeat
 * changes reach both. Receivers and the service binding exist only between onStart and onStop.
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

public class Radio242711 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.AudioContextMenuListener {
   
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    
    /**
     * The three receivers are created and registered on the local broadcast manager in onStart,
     * and unregistered and set back to null in onStop. A null field therefore means the receiver
     * is not registered, and onStart checks exactly that before registering again.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Obtained in onCreate, before onStart first uses it to register the receivers; onStop uses it
     * to unregister them.
     */
    private LocalBroadcastManager broadcastManager;
    
    private static boolean enabled = true;

    /**
     * -1 means the app name resource has not been looked up yet; onCreate resolves it once through
     * AppInfo. Both share paths use it for their fallback text.
     */
    int appNameId = -1;
    
    /**
     * Keys in the activity-private preferences returned by getPreferences. savePlaybackState
     * writes all three, and refreshList reads PREF_LIST_INDEX back to restore the scroll position.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_TRACK_INDEX = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";
    
    /**
     * Ids for the managed dialog API. showDialog with one of these ids reaches onCreateDialog once
     * and onPrepareDialog on every showing.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO_PROGRESS = 3;
    
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to retry the
     * pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Each of these three codes is used in two ways. It is the runtime permission request code,
     * and setTrackAsSound and onRequestPermissionsResult also map it to a RingtoneManager type.
     * For example, 2 maps to TYPE_NOTIFICATION.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * Cancelled and cleared in onStop, so a background cache scan never outlives the visible
     * screen.
     */
    private CacheSyncTask cacheTask;
    /**
     * Set by cacheConnection when the cache service connects. While it is null, the download,
     * delete and download-and-play actions start the cache service with intents instead of calling
     * it directly.
     */
    private AudioCacheService audioCacheService;
     
    /**
     * Cleared when the cache service disconnects.
     */
    private BackgroundLoaderTask cacheHelper;
    
    /**
     * The bound player. It is set in playerConnection.onServiceConnected and cleared in onDestroy;
     * most UI paths check it for null before use.
     */
    private AudioService audioService;
    /**
     * serviceBinding turns true as soon as bindService is called and serviceBound turns true once
     * the connection arrives. onStart binds only when both are false, and onStop unbinds when
     * either is true, then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    
    private boolean cacheBound;
  
    /**
     * The list shown on screen. It is null until it is built in onCreate or arrives in a
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. onServiceConnected may replace it with the
     * service's own instance when the two match.
     */
    private Playlist playlist;
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    
    /**
     * Looked up lazily by setTrackTitle. playTrack and onStop set it to null, and updatePlaybackUi
     * rewrites the title from the service only while it is null.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    
    /**
     * Only resetProgress assigns this, and onStop clears it. While it is null, the progress
     * updates fall back to updating just the time text.
     */
    private SeekBar seekBar;
    
    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting. As initialised, ringtone,
     * notification and alarm are off and share is on.
     */
    private boolean ringtoneEnabled = false;      
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    
    /**
     * Decides whether onCreateOptionsMenu pins the share item to the toolbar or removes it from
     * the menu.
     */
    private boolean shareVisible = true;
    
    /**
     * True when the track arrays can be expanded (Playlist.isExpandable). It is saved across
     * recreation. onStop then saves the playlist file and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    
    /**
     * The track index passed in the launch intent's "AutoPlayTrack" extra; -1 means none. It is
     * used once, by onServiceConnected or refreshList, and then reset to -1.
     */
    private int autoPlayIndex = -1;
    private boolean autoPlayFirst;
    
    /**
     * Turns true when the activity hands over a non-configuration instance and back to false in
     * onPause.
     */
    private boolean retainingInstance;
    
    /**
     * Null while the options menu has not been built or the refresh item was removed. In that case
     * startRefreshAnimation only records the request in progressPending.
     */
    private MenuItem refreshMenuItem;
    
    /**
     * The last text passed to setTrackTitle. It is kept even when no title view exists, and it is
     * saved and restored with the instance state.
     */
    private String statusText;
    
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    
    /**
     * ARGB values with 0xdf alpha over white. applyToolbarColors replaces them with the toolbar
     * text and tint colours.
     */
    private int textColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    
    /**
     * Stays -1 unless onCreate can read the default display's rotation.
     */
    private int displayRotation = -1;
    
    /**
     * The item whose details are being fetched. It is saved as a Parcelable, so after recreation
     * the progress dialog restarts the fetch for the same item.
     */
    AudioItem pendingItem;
    /**
     * The running info task. Cancelling the progress dialog cancels it, and so does onDestroy.
     */
    TrackInfoTask currentTask;
    /**
     * Compared by differsFromLastBadUrl and carried through the saved instance state; it is
     * volatile so a write on one thread is seen by reads on others.
     */
    volatile String lastBadUrl;
    /**
     * Set when a refresh animation was asked for before the menu item existed. onCreateOptionsMenu
     * starts the animation once the item is available.
     */
    private boolean progressPending;
    /**
     * Controls whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and saved across recreation.
     */
    private boolean refreshNeeded; 
    
    /**
     * Remember which sound type and which track a request is for while permission dialogs or the
     * settings screen are open; -1 means nothing is pending. Every result path and every decline
     * resets both to -1.
     */
    private int permissionRequestType = -1;
    private int pendingTrackIndex = -1;
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Empty on purpose: super is not called, so nothing runs when the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio242711_activity_title);
    }
    
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    } 
    
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected void setContentView() {
        // audio_main holds the music_controls ViewStub that onCreate inflates with the radio
        // controls.
        setContentView(R.layout.audio_main);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    protected void onToolbarSwatchReady(int windowSwatchColor, int toolbarSwatchColor) {
       
        // -1 means no swatch colour arrived, so the controls bar keeps its background.
        if (windowSwatchColor != -1) {         
            toolbarColor = windowSwatchColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null){
                controls.setBackgroundColor(toolbarColor);
            }               
        }
        
        // Runs whether or not a window colour arrived, so the text and icon colours are always
        // refreshed.
        applyToolbarColors(toolbarSwatchColor);
    }
    
    /**
     * Chooses the foreground colour for the control bar and applies it. An explicit swatch colour
     * wins. With -1, the primary text colour of the toolbar theme is used, if that theme resolves;
     * otherwise textColor keeps its previous value, which starts as 0xdfffffff. secondaryColor
     * starts as the chosen text colour and is then replaced by the theme's tint for it.
     */
    private void applyToolbarColors(int toolbarSwatchColor) {
        
        if (toolbarSwatchColor == -1) {
            final int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarSwatchColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapContext(this, toolbarTheme));
                textColor = toolbarSwatchColor;
            }
        } else {
            textColor = toolbarSwatchColor;
        }
        
        secondaryColor = textColor;
        
        // The theme is resolved a second time because the branch above may not have run.
        final int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0){
            secondaryColor = ThemeUtils.getTintColor(ThemeUtils.wrapContext(this, toolbarTheme), textColor);
        }      
        
        // Each view may be missing from the layout, so every lookup is null-checked before its
        // colour filter or text colour is set.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null){
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        
        imageView = findViewById(R.id.pause);
        if (imageView != null){
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView textView = findViewById(R.id.track_title);
        if (textView != null){
            textView.setTextColor(textColor);
        }
        
        textView = findViewById(R.id.time_current);
        if (textView != null){
            textView.setTextColor(textColor);
        }
        
        imageView = findViewById(R.id.stop);
        if (imageView != null){
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * The order of steps matters: the controls stub is inflated before the button lookups, saved
     * state is restored before the playlist path is chosen, and the playlist is built or loaded
     * before the toolbar colours are applied.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        // Needed before onStart, which registers all three receivers with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle((R.string.Radio242711_activity_title));
        
        // music_controls starts as a ViewStub. After inflation, later lookups of
        // R.id.music_controls in onToolbarSwatchReady find the inflated bar only if the
        // radio_controls root carries that id.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null){
            stub.setLayoutResource(R.layout.radio_controls);
            // The inflated root keeps the id it has in radio_controls.
            stub.setInflatedId(View.NO_ID);          
            final View inflatedView = stub.inflate();
            // If inflation returned nothing, the stub is hidden so no empty space stays reserved.
            if (inflatedView == null){
                stub.setVisibility(View.GONE);
            }
        }
        
        // The null checks allow these views to have been set already; each found button sends its
        // clicks to onClick.
        if (playButton == null){
            playButton = findViewById(R.id.play);
        }
        if (playButton != null){
            playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null){
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null){
            pauseButton.setOnClickListener(this);
        }
        
        if (stopButton == null){
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null){
            stopButton.setOnClickListener(this);
        }
      
        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter content
        // changes.
        recyclerView.setHasFixedSize(true);
            
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (appNameId == -1)
            appNameId = AppInfo.getAppNameResId(this);
        
        // True when a track-info dialog or fetch was open before recreation. It is then used to
        // load the playlist file with a maximum age of 0 instead of 24 hours.
        boolean gettingInfo = false;
        
        // Restores every key written by onSaveInstanceState. The key strings must stay identical
        // in both methods.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                gettingInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back into the freshly inflated title view.
            if (statusText != null)
                setTrackTitle(statusText);
            
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady"); 
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");     
            
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } 
         
        final Intent intent = getIntent();
        if (intent != null) {          
            // Read before the playlist is built, so both refreshList and onServiceConnected can
            // start that track.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        
        autoPlayFirst = false;
        
        // When the playlist manager is idle, an expandable list is loaded from its JSON file and
        // arrives later in PLAYLIST_LOADED, and a fixed list is built here from resources. When
        // the manager is busy, only the flags are set and the result arrives through the same
        // broadcast.
        if (!Radio242711_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio242711_track_types, R.array.Radio242711_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;               
                // 86400000 ms is 24 × 60 × 60 × 1000, i.e. a day. With a track-info dialog open or
                // a fetch pending, the age limit becomes 0.
                long max_age_millisecs = (!showingTrackInfo && !gettingInfo) ? 86400000L : 0L;                
                loadPlaylistFile(max_age_millisecs);
            } else {
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // This folder must stay equal to the one in expandPlaylist, so both ways of building
                // the list produce the same playlist.
                playlistBuilder.folder = "Radio242711/radio_playlist_826616_266856_242711";  
                // addTracks reads the files, titles, descriptions and types arrays in parallel and
                // returns the builder that is configured next.
                final Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this, R.array.Radio242711_track_files, R.array.Radio242711_track_titles, R.array.Radio242711_track_descriptions, R.array.Radio242711_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Reads the saved shuffle mode, so a fresh list keeps the user's last choice.
                resourceBuilder.shuffleMode = getShuffleMode();         
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id; the download-and-play intent passes it
                // to the service.
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                // Attaches the adapter and may auto-play; if the service is not bound yet,
                // auto-play waits for onServiceConnected.
                refreshList();            
            }
        } else {
            
            // Only on a fresh start; after recreation the restored playlistExpandable and
            // refreshNeeded values are kept.
            if (savedInstanceState == null)
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio242711_track_types, R.array.Radio242711_track_files);           
            // Resumes the spinner for an expansion still running in the manager; PLAYLIST_EXPANDED
            // or ERROR stops it.
            if (Radio242711_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }   
        
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        final LinearLayout adFrame = this.findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adFrame);
        
        // Records the current display rotation once at creation.
        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        
        // -1 means no swatch colour is known, so the toolbar theme decides the text colours.
        applyToolbarColors(-1);
    }

    /**
     * Contents of the track-info dialog. fillTrackInfo writes them, onPrepareDialog reads them,
     * and they are saved and restored so the dialog looks the same after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    int trackInfoScrollY;
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adFrame = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adFrame);
    }
    
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            
                            public void onClick(DialogInterface dialog, int id) {
                                // Clearing the flag keeps a later recreation from reopening the
                                // dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener(){
                            
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;  
            case DIALOG_GET_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(Radio242711.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and drops pendingItem. removeDialog then makes the
                // next track-info request build a fresh progress dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        
        super.onPrepareDialog(id, dialog);
        
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The dialog can be restored after it was closed, and the view may not exist yet;
                // in either case there is nothing to fill.
                if (!showingTrackInfo || (trackInfoView == null)) {
                    return;
                }
                TextView textView;
                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null){
                    // An empty or missing title shows the track_has_no_title string instead.
                    final String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }
                
                // Each section has a heading, a divider line and a text. All three are shown only
                // when the value is non-empty and hidden with GONE otherwise. The same pattern
                // repeats below for album, year, shoutcast status and description.
                View textHeading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (textHeading != null)
                        textHeading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textHeading != null)
                        textHeading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                
                textHeading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (textHeading != null)
                        textHeading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textHeading != null)
                        textHeading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                
                textHeading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (textHeading != null)
                        textHeading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textHeading != null)
                        textHeading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                
                textHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (textHeading != null)
                        textHeading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textHeading != null)
                        textHeading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                
                textHeading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (textHeading != null)
                        textHeading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout. It restores the offset
                        // saved by onSaveInstanceState, or 0 for a dialog freshly opened by
                        // showTrackInfo.
                        final ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (textHeading != null)
                        textHeading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                break;
                
            case DIALOG_GET_TRACK_INFO_PROGRESS:
                // Streams get listener statistics, bundled assets are read through a file
                // descriptor, and other files are probed by URI. Every path ends in showTrackInfo
                // or an error runnable, which close this progress dialog.
                AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isStream()) {
                        // A URL equal to lastBadUrl skips the network request and shows the dialog
                        // at once with empty statistics.
                        if (differsFromLastBadUrl(item.uri)) {
                            pendingItem = item;
                            Radio242711ItemCallback listener = new Radio242711ItemCallback(this, item);
                            ListenerStatsTask streamInfoTask = new ListenerStatsTask(listener);
                            currentTask = streamInfoTask;
                            streamInfoTask.execute(new String[] {
                                item.uri
                            });
                        } else {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    } else {
                        pendingItem = item;
                        Radio242711TrackInfoCallback listener = new Radio242711TrackInfoCallback(this, item);
                        // Asset paths are relative to the playlist folder. For example, uri
                        // "a.mp3" with folder F opens "F/a.mp3"; an empty folder leaves the name
                        // unchanged.
                        if (item.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(listener);
                            currentTask = task;
                            try {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : "Radio242711/radio_playlist_826616_266856_242711";
                                if ((folder != null) && !"".equals(folder))
                                    filename = folder + "/" + filename;
                                final AssetFileDescriptor fileDescriptor = getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[] {
                                    fileDescriptor
                                });
                            } catch (final IOException e) {
                                // If the asset cannot be opened, the fetch state is cleared and a
                                // runnable posted to the UI thread shows the dialog for the item
                                // without extracted details.
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio242711ShowInfoRunnable(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            currentTask = streamInfoTask;
                            streamInfoTask.execute(new String[] {
                                item.uri
                            });
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Radio242711ErrorRunnable(this));
                }
                
                break;
        }
    }
    
    @Override
    public void onClick(final View v) {
        if (v == null){
            return;
        }
        
        String action = null;
        
        int id = v.getId();
        // Hands this playlist to the service first, so the play intent's TRACK_INDEX refers to
        // this list; index 0 is used if there is no playlist.
        if (id == R.id.play) {   
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // The same player type value 3 is set on the service and sent in the PLAYER_TYPE
                // extra.
                audioService.playerType = 3;
                final int index = (playlist != null) ? playlist.getCurrentIndex() : 0;             
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.aldemex.freeonlinemusic.extra.TRACK_INDEX", index);
                intent.putExtra("com.aldemex.freeonlinemusic.extra.PLAYER_TYPE", 3);
                startService(intent);  
                action = "play";
            }
              
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);  
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent); 
            }
        } else if (id == R.id.prev) {
            // When the service is playing this list, it moves the track. Otherwise only the local
            // list's current index moves and the rows are redrawn to show it.
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent); 
            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent); 
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,Toast.LENGTH_LONG).show();
            }
       
        } else if (id == R.id.indicator_shuffle) {
            
            // Toggles between the two modes based on the saved mode; the toast confirms the new
            // state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {               
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));               
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. Without a playlist the mode counts as
            // OFF, so the first tap selects ONE_TRACK.
            final Playlist.RepeatMode repeatCurrent = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
           
            switch (repeatCurrent) {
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
        
        if (action != null) {
            getEventPrefix();
            getActivityTitleForAnalytics();
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
        final MenuInflater inflater = getMenuInflater();        
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible){
            MenuItem item = menu.findItem(R.id.share);
            if (item != null){
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        // The base class's three-argument overload finishes building the menu and returns the
        // result.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      
        boolean handled = false;
        String action = null;
        
        final int id = item.getItemId();
       
        // Saving first stores the scroll position and current track; the expansion then replaces
        // the playlist through PLAYLIST_EXPANDED.
        if (id == R.id.refresh) {           
            savePlaybackState();
            expandPlaylist();
            action = "refresh";
            handled = true;
        } else if (id == R.id.share) {
            // Prefers what the service is playing: "listening to" plus the title when it differs
            // from no_track, followed by the item's URI when it can be shared. Otherwise the share
            // text comes from this list's current item.
            String text = "";
            if ((audioService != null) && audioService.hasCurrentTrack()) {
                final String trackTitle = audioService.getNowPlayingText();
                if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)))
                    text = getString(R.string.listening_to, trackTitle);
                final AudioItem item2 = audioService.getCurrentItem();
                if ((item2 != null) && item2.hasShareableUri()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item2.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                final AudioItem current = playlist.getCurrentItem();
                text = buildNowPlayingText(current);
            }
            // With nothing to describe, the share text names the app instead.
            if (text.length() == 0)
                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (id == R.id.goto_current_track) {
            // This item always answers with the no_current_track message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            // These shuffle items leave handled false, so they are also passed to the base class
            // after the mode is changed.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
          
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
         
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
           
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        
        if (action != null){
            getEventPrefix();
            getActivityTitleForAnalytics();
        }
         
        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }
        
        return true;
    }

    private void savePlaybackState() {
        
        if (layoutManager == null)
            return;
         
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1) {
            position = 0;
        }
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(PREF_LIST_INDEX, position);
            
                if (playlist != null) {
                    editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(PREF_TRACK_INDEX, playlist.getCurrentIndex());
                }
                
                editor.commit();
            }
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        // Reset so only a retain call that follows this pause counts.
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    protected void onDestroy() {
        // The fetch is cancelled so its callback does not reach a destroyed activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
                
        final int index = item.getItemId();
        if (index == -1){
            return super.onContextItemSelected(item);
        }
        String action = null;

        AudioItem item2;
        
        final int id = item.getGroupId();
        if (id == CONTEXT_MENU_TRACK_INFO) {
            if (playlist != null) {
                item2 = playlist.getItem(index);
                if (item2 != null) {
                    item2.type.isStream();
                    // Storing the item before showDialog matters, because onPrepareDialog reads
                    // pendingItem to start the fetch.
                    pendingItem = item2;
                    showDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                }
            }
        
        } else if (id == CONTEXT_MENU_PLAY || id == CONTEXT_MENU_RESUME) {
            playTrack(index);
            action = "context_play";
            
        } else if (id == CONTEXT_MENU_PAUSE) {
            // Pause and stop act only when the service is playing this list and the chosen row is
            // its current track.
            if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
           
        } else if (id == CONTEXT_MENU_STOP) {
            if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            
        } else if (id == CONTEXT_MENU_RESTART) {
            // For the current track, the service rewinds it and any cached progress is set to 0.
            // For another track, only the cached progress is reset, and only if the cache service
            // is bound. The list is redrawn only when something changed.
            boolean handled = false;
            if ((audioService != null) && (playlist != null)) {
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetTrack();
                    if (audioCacheService != null)
                        audioCacheService.setProgress(playlist.uriAt(index), 0);
                    handled = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.uriAt(index), 0);
                    handled = true;
                }
                if (handled) {
                    final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
            }
            
        } else if (id == CONTEXT_MENU_DOWNLOAD) {
            
            if (playlist != null) {
                item2 = playlist.getItem(index);
                // Only downloadable, non-stream items can be cached.
                if ((item2 != null) && item2.isDownloadable() && !item2.type.isStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadIfNeeded(item2.uri);
                    } else {
                        final Intent intent = new Intent("com.aldemex.freeonlinemusic.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.aldemex.freeonlinemusic.extra.FROM_URI", item2.uri);
                        intent.putExtra("com.aldemex.freeonlinemusic.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            
        } else if (id == CONTEXT_MENU_CANCEL_DOWNLOAD) {
            
            if ((playlist != null) && (audioCacheService != null)) {
                item2 = playlist.getItem(index);
                if (item2 != null) {
                    audioCacheService.cancelDownload(item2.uri);
                }
            }
            
        } else if (id == CONTEXT_MENU_DOWNLOAD_AND_PLAY) {
            
            if (playlist != null) {
                item2 = playlist.getItem(index);
                // Builds a PLAY intent for the audio service and wraps it in a PendingIntent that
                // is handed to the cache service as the autoplay intent. It carries the playlist
                // id, the manager's action prefix, the title and a pending intent that loads the
                // playlist JSON. Each PendingIntent gets its own request code from IdGenerator, so
                // Android does not merge them with earlier ones.
                if ((item2 != null) && item2.isDownloadable() && !item2.type.isStream()) {
                    final int requestCode = IdGenerator.next();
                    
                    // This local copy shadows the field for the rest of the block.
                    final Playlist playlist = this.playlist;
                    final String title = item2.title;
                    Intent intent2 = new Intent("com.aldemex.freeonlinemusic.audio.action.PLAY", null, this, AudioService.class);
                    intent2.putExtra("com.aldemex.freeonlinemusic.extra.TRACK_INDEX", index);
                    intent2.putExtra("com.aldemex.freeonlinemusic.extra.PLAYER_TYPE", 3);
                    if (playlist != null) {
                        intent2.putExtra("com.aldemex.freeonlinemusic.extra.PLAYLIST_ID", playlist.id);
                    }
                    final String playlist_prefix = Radio242711_PlaylistManager.getActionPrefix();
                    intent2.putExtra("com.aldemex.freeonlinemusic.extra.PLAYLIST_MANAGER_PREFIX", playlist_prefix);
                    
                    if ((title != null) && !title.isEmpty())
                        intent2.putExtra("com.aldemex.freeonlinemusic.extra.TITLE", title);
                    
                    final String filename = "Radio242711_playlist.json";
                    final Intent playlistLoadIntent = Radio242711_PlaylistManager.createLoadIntent(this, filename);
                    
                    final PendingIntent pendingPlaylistLoadIntent = PendingIntent.getService(this, IdGenerator.next(),
                            playlistLoadIntent, 0);                   
                    intent2.putExtra("com.aldemex.freeonlinemusic.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistLoadIntent);
                    
                    final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent2, 0);
                    if (pendingIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item2.uri, false, true, pendingIntent);
                        } else {
                            final Intent intent3 = new Intent("com.aldemex.freeonlinemusic.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent3.putExtra("com.aldemex.freeonlinemusic.extra.FROM_URI", item2.uri);
                            intent3.putExtra("com.aldemex.freeonlinemusic.extra.AUTOPLAY", true);
                            intent3.putExtra("com.aldemex.freeonlinemusic.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent3);
                        }
                        action = "download_and_play";                       
                    } else {
                        // Without a PendingIntent nothing is downloaded, and the user is told the
                        // audio service could not be started.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            
        } else if (id == CONTEXT_MENU_DELETE_FROM_DEVICE) {           
            if (playlist != null) {
                item2 = playlist.getItem(index);
                if (item2 != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(item2.uri);
                    } else {
                        final Intent intent = new Intent("com.aldemex.freeonlinemusic.AudioCache.action.DELETE", null, getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.aldemex.freeonlinemusic.extra.FROM_URI", item2.uri);
                        startService(intent);
                    }
                }
            }
        } else if (id == CONTEXT_MENU_SHARE) {

            if (shareEnabled) {
                if (playlist != null) {
                    item2 = playlist.getItem(index);
                    if (item2 != null) {
                        String recommendText = buildNowPlayingText(item2);                  
                        if (recommendText.length() == 0)
                            recommendText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));                 
                        final Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, recommendText);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            
        } else if (id == CONTEXT_MENU_RINGTONE) {
            
            // Setting a system sound needs write-settings access. Without it the user is first
            // sent to the system screen, and onActivityResult resumes the request.
            if (ringtoneEnabled) {
                if (canWriteSettings()){
                    setTrackAsSound(PERMISSION_REQUEST_RINGTONE, index);
                } else {
                    requestSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
                }
            }
            
        } else if (id == CONTEXT_MENU_NOTIFICATION) {
            
            if (notificationEnabled) {
                if (canWriteSettings()){
                    setTrackAsSound(PERMISSION_REQUEST_NOTIFICATION_SOUND, index);
                } else {
                    requestSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, index);
                }
            }
            
        } else if (id == CONTEXT_MENU_ALARM) {
            
            if (alarmEnabled) {
                if (canWriteSettings()){
                    setTrackAsSound(PERMISSION_REQUEST_ALARM_SOUND, index);
                } else {
                    requestSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, index);
                }
            }
            
        } else {
            return super.onContextItemSelected(item);
        }
        
        if (action != null){
            getEventPrefix();
            getActivityTitleForAnalytics();
        }
        
        return true;
    }

    @Override
    public final void onItemClick(final int position) {
        if (position < 0)
            return;
        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        
        if ((playlist == null) || !playlist.isValidIndex(position))
            return;

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
            
        if (ringtoneEnabled) {
            // A ringtone is only offered on devices with telephony.
            if (isPhoneAvailable())
                menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        
        if (notificationEnabled) {
            menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        
        if (alarmEnabled) {
            menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        
        if (shareEnabled) {
            menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Group ids for the context-menu actions. They must stay distinct from each other, because
     * onContextItemSelected compares the group id against each of them.
     */
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
   
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_RESUME = 15;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESTART = 18;
    private static final int CONTEXT_MENU_PAUSE = 16;  
    private static final int CONTEXT_MENU_DELETE_FROM_DEVICE = 19;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
  
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    
    /**
     * Records the request first, so it survives the permission flow. Without storage permission,
     * it shows a rationale dialog or requests the permission directly, and
     * onRequestPermissionsResult finishes the job. With permission, it maps the code to a
     * RingtoneManager type, applies it and clears the pending state.
     */
    private void setTrackAsSound(int requestCode, int index) {
        
        permissionRequestType = requestCode;
        pendingTrackIndex = index;
        
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                
                String confirmMessage = getString(R.string.file_save_permission_request);
                
                DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field rather than the argument, because the listener
                                // runs later; the field holds the same code unless it was reset.
                                ActivityCompat.requestPermissions(Radio242711.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestType);
                                break;
                            
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            
                            default:
                                permissionRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                
                showConfirmDialog(confirmMessage, confirmListener, cancelListener);
                
            } else {
                
                ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
                
            }
            
        } else {      
            
            switch (requestCode) {
                case PERMISSION_REQUEST_RINGTONE:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                
                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                
                case PERMISSION_REQUEST_ALARM_SOUND:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                
                default:
                    break;
            }
            
            permissionRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void setAsRingtoneOrSound(int selectedIndex, int type) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            
            if (playlist != null) {              
                AudioItem item = null;
                if (playlist.isValidIndex(selectedIndex))
                    item = playlist.getItem(selectedIndex);
                if (item != null) {
                    if (item.type.isStream()) {
                        // getRingtoneTypeName throws for other types; all callers pass one of the
                        // three RingtoneManager types.
                        String prefix = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, prefix, Toast.LENGTH_LONG).show();
                        
                        return;
                        
                    } else {            
                        if (!isPhoneAvailable() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.aldemex.freeonlinemusic.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.aldemex.freeonlinemusic.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.aldemex.freeonlinemusic.SetRingtoneService.RINGTONE_TYPE", type);
                        
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String prefix = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, prefix, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The window swatch colour, kept once onToolbarSwatchReady receives one.
     */
    private int toolbarColor;
  
    private void playTrack(int index) {
        // Moves the local cursor even when nothing can be played yet, so the row shows as current.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so it reflects the list actually on screen.
        final AudioItem audioItem = (listAdapter != null) ? (AudioItem)listAdapter.getItem(index) : null;  
        
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.aldemex.freeonlinemusic.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached view makes updatePlaybackUi write the service's now-playing text
            // into the title.
            trackTitleView = null;
            // The same play intent is used to bind when no connection exists yet;
            // onServiceConnected then updates the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }
   
    private void refreshList() {
        
        if (recyclerView == null)
            return;       

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(Radio242711.this, this, Radio242711.this,
                    playlist, R.layout.audio_list_row_radio242711);           
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (listAdapter != null) { 
                listAdapter.setPlaylist(playlist); 
            }    
        }
    
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null)            
                layoutManager.scrollToPosition(index); 
        }
            
        if (playlist == null || audioService == null) {       
            return;
        }
       
        // For example, with autoPlayIndex 3 and the service stopped, track 3 starts. If the
        // service is playing another list, nothing starts. Either way the index is reset to -1 so
        // it fires at most once.
        if (autoPlayIndex >= 0) {
            boolean sameList = playlist.matches(audioService.getPlaylist());
            // Auto-play fires when the service is stopped, or when it is paused on a different
            // list.
            if (audioService.isStopped() || (audioService.isPaused() && !sameList)) { 
                playTrack(autoPlayIndex);
            }
            autoPlayIndex = -1;
        } else if (autoPlayFirst) {
            boolean sameList = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameList)) { 
                playTrack(0);
            }
        } else {
            return;
        }
        // Reached after either auto-play branch, so auto-play of the first track is also tried
        // only once.
        autoPlayFirst = false;
    }   
    
    /**
     * Created on the thread that builds the activity. Results from the info tasks are posted
     * through it so the dialogs are touched on that thread.
     */
    private final Handler handler = new Handler();
   
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
       
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        
        outState.putString("LastBad7Html", lastBadUrl);
        
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);
    }

    /**
     * Example: title "T", album "A", year "Y" gives "T (A, Y)", with the URI appended when
     * shareable, all wrapped in the listening_to string. Without a title, the URI is used. With a
     * null item, listening_to gets an empty string.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            final String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = (album != null) && (album.length() > 0);
                final boolean hasArtist = (artist != null) && (artist.length() > 0);
                final boolean hasYear = (year != null) && (year.length() > 0);
                String info2;
                if (!hasAlbum && !hasArtist && !hasYear) {
                    info2 = title;
                } else {
                    info2 = title + " (";
                    if (hasAlbum) {
                        info2 += album;
                        if (hasArtist) {
                            info2 += ", " + artist;
                        }
                        if (hasYear)
                            info2 += ", " + year;
                    } else if (hasArtist) {
                        info2 += artist;
                        if (hasYear)
                            info2 += ", " + year;
                    } else if (hasYear)
                        info2 += year;
                    info2 += ")";
                }
                if (item.hasShareableUri()) {
                    if (info2.length() > 0)
                        info2 += " ";
                    info2 += item.uri;
                }
                trackInfo = info2;
            } else {
                String trackUri = item.uri;
                if ((trackUri != null) && (trackUri.length() > 0)) {
                    trackInfo = item.uri;
                }
            }
        }
        final String text = getString(R.string.listening_to, trackInfo);
        return text;
    }

    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        // Clears the fetch state at once. The posted runnable then closes the progress dialog,
        // fills the fields, resets the scroll and shows the info dialog on the handler's thread.
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                    fillTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBadUrl(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(final AudioItem item, final ListenerStats stats) {
        // Statistics count as present only when they are not the very instance returned by
        // ListenerStats.empty(), since this is an identity comparison. Artist, album and year are
        // always cleared, and the description comes from the item.
        String shoutcastText;
        if ((stats != null) && (stats != ListenerStats.empty())) {
            final String eol = System.getProperty("line.separator");
            // With a current song, the title becomes the item title, two line separators, then the
            // song title.
            trackInfoTitle = (stats.getSongTitle().length() > 0) ? item.title + eol + eol + stats.getSongTitle() : item.title;
            // Builds one line each for online status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate, separated by the platform line separator.
            shoutcastText = new StringBuilder()
                    .append(getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(eol)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(eol)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners))).append(eol)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners))).append(eol)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        // Sets the mode on both this list and the service's list, so either can be playing. It
        // then saves the mode under PLAYLIST_MODE, where getShuffleMode will find it.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        final SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        // Mirrors setShuffleMode for the repeat mode, saving it under REPEAT_MODE in the same
        // preferences file.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        final SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    // Applies the loaded playlist to the audio service, keeping the service's current track where possible.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Nothing happens unless both the service and the new list exist.
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist audioList = audioService.getPlaylist();
            if (audioList != null) {
                Playlist.prepare();
                // When the service already uses this screen's current list object, no index
                // remapping is done. A different service list that does not match the new one is
                // left in place.
                if (!audioList.equals(playlist)) {
                    if (!audioList.matches(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index if its item is the same track that is playing.
                    // Otherwise the playing item is looked up in the new list, first as an item
                    // and then by URI. For example, if the playing track moved from index 2 to 5,
                    // indexOf returns 5.
                    int newIndex = audioList.getCurrentIndex();
                    if ((newIndex == -1) || !AudioItem.isSameTrack(audioList.getItem(newIndex), audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            newIndex = newPlaylist.indexOf(item);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex))
                        newPlaylist.setCurrentIndex(newIndex);
                }
                // The new list takes over the service's playback state before it is handed to the
                // service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void updatePlaybackUi() {
     
        if ((audioService != null) && isPlayingThisPlaylist()) {
            
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int currentPosition = audioService.getPosition();
                // -1 means the position is unknown, so "0:00" is shown.
                final String text = (currentPosition != -1) ? TimeFormatter.format(currentPosition) : "0:00";
                setTimeText(text);
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
        
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private Runnable progressUpdater = new Runnable() {
        
        public void run() {
         
            if (audioService != null) {
                if (seekBar != null) {
                    final int currentPosition = audioService.getPosition();
                   
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);                      
                        final String text = formatTime(currentPosition); 
                        setTimeText(text);
                    } else {    
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    final int currentPosition2 = audioService.getPosition();
                    if (currentPosition2 != -1) {
                        final String text = formatTime(currentPosition2);
                        setTimeText(text);
                    } else {                  
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();  
            PlaylistStatus playlist_status = Radio242711_PlaylistManager.getStatus(this);
            if (playlist_status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlist_status == PlaylistStatus.SAVED) {
                long max_age_millisecs = 24 * 60 * 60 * 1000;  
                loadPlaylistFile(max_age_millisecs);
            }
        }
    }
    
    @Override
    protected void onResume() {    
        super.onResume();
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if ((permissionRequestType != -1) && (pendingTrackIndex != -1)) {
                        setTrackAsSound(permissionRequestType, pendingTrackIndex);
                    }
                } else {
                    permissionRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
           
            default:
                break;
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if ( grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            
            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                if ( grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            
            case PERMISSION_REQUEST_ALARM_SOUND:
                if ( grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        
        permissionRequestType = -1;
        pendingTrackIndex = -1;
    }
    
    @Override
    protected void onStart() {
     
        super.onStart();
        
        // Re-read each start, so changes made in other screens take effect.
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.aldemex.freeonlinemusic.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.aldemex.freeonlinemusic.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE); 
        }
        
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.aldemex.freeonlinemusic.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.aldemex.freeonlinemusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.aldemex.freeonlinemusic.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.aldemex.freeonlinemusic.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.aldemex.freeonlinemusic.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.aldemex.freeonlinemusic.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.aldemex.freeonlinemusic.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.aldemex.freeonlinemusic.Radio242711.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.aldemex.freeonlinemusic.Radio242711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.aldemex.freeonlinemusic.Radio242711.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.aldemex.freeonlinemusic.Radio242711.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.aldemex.freeonlinemusic.Radio242711.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
     
        updatePlaybackUi();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        if (playlistExpandable && !Radio242711_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
                
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
   
    private static String getEventPrefix() {
        // Produces "radio_event".
        return "Radio".toLowerCase() + "_event";       
    }
 
    private boolean canWriteSettings() {
        // Before API 23 (M), writing system settings needs no runtime grant, so it counts as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        
        return true;  
    }
    
    private ServiceConnection cacheConnection = new ServiceConnection() {
        
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio242711_cache.dat");
        }
        
        public final void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;
            cacheHelper = null;
        }
    };
    
    private ServiceConnection playerConnection = new ServiceConnection() {
        
        // The service is read from the binder's reference. After the UI update, the time blinks if
        // this list is paused. A matching, non-empty service list replaces ours so both share one
        // object; otherwise our list is given to the service. Any pending auto-play then runs
        // once.
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                startTimeBlink();
            
            if (Radio242711.this.playlist != null && audioService != null) {
                final Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (Radio242711.this.playlist.matches(serviceList)) {
                        Radio242711.this.playlist = serviceList;                 
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(Radio242711.this.playlist);   
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                   
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);                 
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        // Only the bound flag is cleared; the service reference stays until onDestroy.
        public final void onServiceDisconnected(final ComponentName className) {
            serviceBound = false;
        }
    };
    
    /**
     * One Toast is reused, so a new message replaces the visible one instead of queueing behind
     * it.
     */
    private void showToast(final String message) {
        if ((message == null) || (message.length() <= 0))
            return;
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private Toast toast = null;
    
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create()
                .show();
    }
    
    private static String formatTime(final int time) {
        return TimeFormatter.format(time);
    }

    // True when the URL is not the last one whose stream status could not be read.
    private boolean differsFromLastBadUrl(final String url) {
        return (url != null) && !url.equals(lastBadUrl);
    }

    private static boolean cachedFileExistsCheck() {
        return false;
    }

    /**
     * True only when the cache service is bound, the path is non-empty and the file at the cache
     * service's path exists.
     */
    private boolean cachedFileExists(final String path) {
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getCachePath(path)).exists();
    }
    
    protected void setTrackTitle(final String trackTitle) {
        
        statusText = trackTitle;
        
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }
    
    private String getRingtoneTypeName(final int type) {
        int stringId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                // Callers pass only the three RingtoneManager types; any other value is rejected.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }
    
    private void updatePlayPauseButtons(final boolean playing) {
        // Exactly one of play and pause is visible. Pause shows only while playing and while the
        // service holds this list.
        final boolean isPlayingThisPlaylist = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
    
    private boolean isPhoneAvailable() {
        // A missing telephony service counts as available; only PHONE_TYPE_NONE counts as no
        // phone.
        final TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    /**
     * A named preferences file that holds the shuffle and repeat modes, separate from the
     * activity-private file used by savePlaybackState.
     */
    private SharedPreferences getPreferences2() {
        return getSharedPreferences("com.aldemex.freeonlinemusic.AudioActivity", MODE_PRIVATE);
    } 

    private void expandPlaylist() {

        Intent intent = new Intent("com.aldemex.freeonlinemusic.Radio242711.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio242711_PlaylistManager.class);
        
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = "Radio242711/radio_playlist_826616_266856_242711";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = getClass().getName();
        
        // The manager gets an empty list with this folder and these modes. The resource arrays in
        // the extras fill it.
        Radio242711_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        
        intent.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.FILES_RES_ID", R.array.Radio242711_track_files);
        intent.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio242711_track_titles);
        intent.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio242711_track_descriptions);
        intent.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio242711_track_types);
 
        String filename = "Radio242711_playlist.json";
        intent.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);  
        startService(intent);
        
        startRefreshAnimation();
    }
    
    private void startRefreshAnimation(){
        // Without a menu item, the request is only recorded; onCreateOptionsMenu shows the spinner
        // later.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }
    
    private void stopRefreshAnimation() {       
        if (refreshMenuItem != null) {
            // A null action view gives the refresh icon back to the item.
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }
    
    private void savePlaylistFile() {
        // The playlist to save is passed through the manager's static setter before the intent
        // starts the service.
        final Intent intent = new Intent("com.aldemex.freeonlinemusic.Radio242711.PlaylistManager.action.SAVE", null, this, Radio242711_PlaylistManager.class);     
        String filename = "Radio242711_playlist.json";
        intent.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.FILENAME", filename);       
        Radio242711_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);        
    }
   
    private void loadPlaylistFile(long max_age) {       
        // max_age is in milliseconds. The manager answers with PLAYLIST_LOADED, or with
        // PLAYLIST_NOT_LOADED, which makes the receiver expand the list.
        final Intent intent = new Intent("com.aldemex.freeonlinemusic.Radio242711.PlaylistManager.action.LOAD", null, this, Radio242711_PlaylistManager.class);      
        String filename = "Radio242711_playlist.json";
        intent.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.FILENAME", filename);      
        intent.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age);
        startService(intent);
    }
    
    private Playlist.ShuffleMode getShuffleMode() {
        // Lookup order: the saved mode, then this list's mode, then the service's mode, then
        // SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw
        // IllegalArgumentException.
        final String saved = getPreferences2().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;
        if (shuffleMode == null) { 
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode(); 
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }        
        return shuffleMode;
    }

    /**
     * The time view is looked up lazily because onStop does not clear it.
     */
    private void setTimeText(final String text) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    private void resetProgress() {
        // Sets the seek bar, found lazily, to 0 and the time to "0:00" once playback stops.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void startTimeBlink() {
        // Starts toggling the time text on and off while paused.
        if (textBlinker != null) {
            textBlinker.start();
        }
    }

    private void stopTimeBlink() {
        // After stopping, the time is made visible again, because the blink may have ended on its
        // hidden phase.
        if ((textBlinker != null) && (timeCurrentView != null)) {
            textBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Each tick flips the time view between VISIBLE and INVISIBLE; textToggled records which phase
     * comes next.
     */
    private BlinkTimer textBlinker = new BlinkTimer(new Runnable() {
        
        public void run() {  
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(textToggled ? View.VISIBLE : View.INVISIBLE);
                textToggled = !textToggled;
            }
        }
    });
    
    private boolean textToggled = false;
    
    private void requestSettingsPermission(int requestCode, final int index) {
        
        permissionRequestType = requestCode;
        pendingTrackIndex = index;

        String text = getString(R.string.write_settings_permission_request);       
        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {           
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.aldemex.freeonlinemusic"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    
                    default:
                        permissionRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                permissionRequestType = -1;
                pendingTrackIndex = -1;
            }
        };
        
        showConfirmDialog(text, confirmListener, cancelListener);
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both playlist and service exist and the service's list matches this one.
        return ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()));
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Handles the set-ringtone service's two result broadcasts, which onStart subscribes to.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!"com.aldemex.freeonlinemusic.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.aldemex.freeonlinemusic.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        
            String action = intent.getAction();
       
            if ("com.aldemex.freeonlinemusic.Radio242711.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
    
                // Evaluated before the list is replaced, so it compares against the old list. It
                // is true when the service has no list or a matching one, and false when there is
                // no service.
                boolean sameList = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                           
                // Local variable that shadows the field; Radio242711.this.playlist names the field
                // below.
                Playlist playlist = Radio242711_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio242711.this.playlist = playlist;
                    // A loaded list always starts with repeat off and the saved shuffle mode.
                    Radio242711.this.playlist.repeatMode = repeatMode;
                    Radio242711.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Radio242711.this.playlist);
                    
                    refreshList();
                    // Writes the loaded list back to the JSON file.
                    savePlaylistFile();
                    
                    if (sameList) {
                        audioService.setPlaylist(Radio242711.this.playlist);
                        audioService.playerType = 3;
                    }
                    
                    updatePlaybackUi();
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                        startTimeBlink();
                }
               
            } else if ("com.aldemex.freeonlinemusic.Radio242711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No usable file (or one older than the requested age), so the list is rebuilt
                // from resources, which also saves it.
                expandPlaylist();
                
            } else if ("com.aldemex.freeonlinemusic.Radio242711.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
    
                // Same handover as PLAYLIST_LOADED, but without saving, since the expansion was
                // asked to save afterwards, and with the spinner stopped in every case.
                boolean sameList = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                           
                Playlist playlist = Radio242711_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio242711.this.playlist = playlist;
                    Radio242711.this.playlist.repeatMode = repeatMode;
                    Radio242711.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Radio242711.this.playlist);
                    
                    refreshList();
                    
                    if (sameList) {
                        audioService.setPlaylist(Radio242711.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
                
            } else if ("com.aldemex.freeonlinemusic.Radio242711.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                
            } else if ("com.aldemex.freeonlinemusic.Radio242711.PlaylistManager.broadcast.ERROR".equals(action)) {
                
                String message = intent.getStringExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.STATUS");
                // The status is sent as an enum name; a name that is not a PlaylistStatus constant
                // makes valueOf throw.
                PlaylistStatus status = (message != null) ? PlaylistStatus.valueOf(message) : null;
                
                if (status != null) {
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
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
    
    /**
     * A background pass that reconciles each playlist item's cache record with the files on disk
     * and, when the service is bound, with what it is playing. It returns whether any record
     * changed, and onPostExecute redraws the list in that case.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        
        Radio242711 activity;

        @Override
        protected Object doInBackground(final Object[] paramsArg) {
            boolean changed = false;
            final Playlist playlist_ = activity.playlist;
            if ((playlist_ != null) && (activity.audioCacheService != null)) {
              
                // Storage and network are read once per pass; without storage, no cached file
                // counts as present.
                final boolean cacheEnabled = NetworkState.isStorageAvailable();
                final boolean queueEnabled = NetworkState.isConnected();
                if (activity.audioService != null) {
                 
                    boolean onAudioService = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is not playing this list, the empty item is used, so
                    // sameItem stays false for every row.
                    AudioItem origAudioItem = onAudioService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                   
                    final int itemCount = activity.playlist.size();
                    changed = false;
                    for (int j = 0; (j < itemCount) && !isCancelled(); ++j) {
                        final AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            final String uri = item.uri;                       
                            boolean sameItem = item.isSameAs(origAudioItem);
                            
                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            
                                // Downloaded items whose file is gone lose the flag. Records that
                                // say DOWNLOADED without the flag gain it if the file exists, and
                                // otherwise fall back to NONE.
                                if (cacheItem.downloaded) {                                   
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloadedFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads resume once connected. An item marked playing
                                // or streaming that the service is not actually playing is set to
                                // STOPPED.
                                if (queueEnabled && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isStream()) {                                        
                                        activity.audioCacheService.downloadIfNeeded(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
                                    if (!onAudioService || !sameItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The item the service is on takes STREAMING, PLAYING or PAUSED from
                            // the live service state.
                            if (onAudioService && sameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {  
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {                               
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }                  
                } else {
                 
                    // Without the service, only the file checks run; continue skips rows that need
                    // no change.
                    final int itemCount = activity.playlist.size();
                    changed = false;
                    for (int j = 0; (j < itemCount) && !isCancelled(); ++j) {
                        final AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            final String uri = item.uri;
                            
                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                           
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloadedFlag(uri, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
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
        protected void onPostExecute(Object result) {
            final Boolean changedBool = (Boolean) result;
            // Redraws only for an uncancelled pass that changed something.
            if (!isCancelled() && changedBool && (activity.recyclerView != null)) {
                final RecyclerView recyclerView = activity.recyclerView;
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
        @Override
        protected void onCancelled() {       
        }
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
           
            String action = intent.getAction();
            
            if (!isPlayingThisPlaylist())
                return;
           
            if ("com.aldemex.freeonlinemusic.broadcast.STATE_CHANGED".equals(action)) {  
                
                String state = intent.getStringExtra("com.aldemex.freeonlinemusic.extra.STATE");
                intent.getIntExtra("com.aldemex.freeonlinemusic.extra.PLAYER_TYPE", 0);

                // The state extra is an enum name; a missing or unknown name makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is starting: the title is set, pause is shown, blinking stops
                    // and the progress resets to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // Clears the title unless it already shows the no_track text.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:                           
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their per-track indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if ("com.aldemex.freeonlinemusic.broadcast.POSITION_CHANGED".equals(action)) {
                // The extra defaults to 0 when absent; the seek bar is updated only if it exists.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.aldemex.freeonlinemusic.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);                
                    setTimeText(formatTime(position));              
                } else {               
                    final int position = intent.getIntExtra("com.aldemex.freeonlinemusic.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(position));               
                }
                return;
            }
            if ("com.aldemex.freeonlinemusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
              
                String trackInfo = intent.getStringExtra("com.aldemex.freeonlinemusic.extra.NOW_PLAYING_TEXT");
                
                // Empty text shows no_track. While stopped, any other incoming text blanks the
                // title, unless the title already shows no_track.
                if ((trackInfo == null) || (trackInfo.length() == 0)) {
                    trackInfo = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        trackInfo = "";
                    }
                }
                
                setTrackTitle(trackInfo);
                return;
            }
            if ("com.aldemex.freeonlinemusic.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            if ("com.aldemex.freeonlinemusic.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the track title.
                String msg = intent.getStringExtra("com.aldemex.freeonlinemusic.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }
}
