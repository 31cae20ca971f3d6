/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step is reported as a status name saved in private shared preferences and as local
 * broadcasts. A load reads the header first, rejects files that are too old by their timestamp,
 * then reads the playlist and publishes it as the static current playlist. An expand builds a new
 * playlist from four string-array resources on top of that current playlist and can save it to a
 * file afterwards. Cancel requests are handled in onStartCommand on the main thread, so they can
 * reach the active loader or builder while the worker is busy.
 */
package com.aldemex.freeonlinemusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The volatile fields are written by the worker thread in onHandleIntent and read by
 * onStartCommand and onDestroy on the main thread.
 */
public class Radio242711_PlaylistManager extends IntentService
{
    // Constants
    private static final String ACTION_PREFIX =
        "com.aldemex.freeonlinemusic" + ".Radio242711.PlaylistManager" + "."; 
    private static final String N_ACTION_PREFIX =
        ACTION_PREFIX + "action" + ".";
    private static final String B_ACTION_PREFIX =
        ACTION_PREFIX + "broadcast" + ".";
    // Extras use a prefix without the "Radio242711" part
    private static final String E_ACTION_PREFIX =
        "com.aldemex.freeonlinemusic" + ".PlaylistManager" + "." + "extra" + ".";
    private static final String ACTION_LOAD =
        N_ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND =
        N_ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE =
        N_ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL =
        N_ACTION_PREFIX + "CANCEL";
    private static final String EXTRA_FILENAME_KEY =
        E_ACTION_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS_KEY =
        E_ACTION_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID_KEY =
        E_ACTION_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID_KEY =
        E_ACTION_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID_KEY =
        E_ACTION_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID_KEY =
        E_ACTION_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING_KEY =
        E_ACTION_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID_KEY =
        E_ACTION_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS_KEY =
        E_ACTION_PREFIX + "STATUS";
    private static final String BROADCAST_PLAYLIST_LOADED =
        B_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        B_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        B_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        B_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
        B_ACTION_PREFIX + "ERROR";
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000; //1 day
    /**
     * The preferences file holds a single entry, the status enum name under SP_STATUS_KEY, so the
     * static status helpers can read it from any component without a service instance.
     */
    private static final String SHARED_PREFS_KEY =
        "com.aldemex.freeonlinemusic" + ".Radio242711.PlaylistManager";
    private static final String SP_STATUS_KEY = "STATUS";
    
    // Fields
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * This is static because the service stops itself once its queue is empty, so a later instance
     * handling an expand or save must still find the playlist a previous load produced.
     */
    private static Playlist currentPlaylist = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * This is set only by a cancel request and is never reset, so later load or expand intents
     * handled by the same instance also end as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    
    public Radio242711_PlaylistManager() {
        super(Radio242711_PlaylistManager.class.getSimpleName());
    }
    
    /**
     * The max age is set to 0, which turns off the staleness check in loadPlaylist, so a file of
     * any age is accepted. The one-day default applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent load = new Intent(ACTION_LOAD, null, context,
            Radio242711_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME_KEY, filename);
        load.putExtra(EXTRA_MAX_AGE_MILLISECS_KEY, 0L);
        return load;
    }
    
    /**
     * Returns null when cancelled, stopped, stale, missing or unreadable. On cancel the status is
     * left as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Load
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The start time is taken before the header is read, so the age is measured from
                // when the request began.
                long startTime = System.currentTimeMillis();
                loader.readHeader(this, filename);
                if (loader.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasError()) {
                    return result; // Cancelled or stopped
                }
                long timestamp = loader.timestamp;
                // Example: a timestamp 1000 ms before the start gives an age of 1000, which passes
                // against a limit of 86400000. A timestamp in the future gives a negative age and
                // counts as stale too.
                long age = startTime - timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
                // The body is read only after the header passes. FRESH is set only when
                // readPlaylist returns without throwing.
                result = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    
    /**
     * A missing key yields UNKNOWN. A stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        String statusName;
        
        SharedPreferences sp = cw.getSharedPreferences(SHARED_PREFS_KEY,
            MODE_PRIVATE);
        if (sp != null && sp.contains(SP_STATUS_KEY)) {
            statusName = sp.getString(SP_STATUS_KEY,
                PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * This and the two helpers below read the persisted status, so they reflect the last setStatus
     * call made by any instance of the service.
     */
    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast; a
     * null filename is then left out of the broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        // Wrap the Playlist and save it
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.writePlaylist(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME_KEY, filename);
                // The saved broadcast is sent only after writePlaylist returns normally.
                broadcastManager.sendBroadcast(i);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    
    /**
     * The field feeds broadcastError and onDestroy. commit writes to preferences synchronously, so
     * the static helpers see the new status as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences sp = getSharedPreferences(SHARED_PREFS_KEY,
            MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString(SP_STATUS_KEY, newStatus.name());
                e.commit();
            }
        }
    }
    
    /**
     * The broadcast carries the current status field, so callers set the failure status before
     * calling. Null filename or id extras are left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS_KEY, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME_KEY, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID_KEY, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the extras are checked, so isLoadingOrExpanding
                // reports true straight away.
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME_KEY);
                // A missing extra falls back to one day.
                final long maxAgeMillis = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS_KEY, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist result = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after the load because loadPlaylist returns null on
                // cancel without setting a status. A builder left over from an earlier expand in
                // this instance also counts if it was cancelled.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (result != null) {
                    if (result != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before the broadcast, so receivers that call
                        // getCurrentPlaylist get the new one.
                        setCurrentPlaylist(result);
                        i.putExtra(EXTRA_FILENAME_KEY, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID_KEY, result.id);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status is STALE, NOT_FOUND or ERROR_LOADING here.
                    i.putExtra(EXTRA_STATUS_KEY, status.name());
                    i.putExtra(EXTRA_FILENAME_KEY, filename);
                    broadcastManager.sendBroadcast(i);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist already loaded or set through setCurrentPlaylist.
                // Without one it fails before any resources are read.
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                Playlist result = null;
                int filesResId = intent.getIntExtra(
                    EXTRA_FILES_RES_ID_KEY, 0);
                int titlesResId = intent.getIntExtra(
                    EXTRA_TITLES_RES_ID_KEY, 0);
                int descriptionsResId = intent.getIntExtra(
                    EXTRA_DESCRIPTIONS_RES_ID_KEY, 0);
                int trackTypesResId = intent.getIntExtra(
                    EXTRA_TRACK_TYPES_RES_ID_KEY, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME_KEY);
                // Only an empty filename disables saving. A missing filename is null, which passes
                // this test, so with the flag set savePlaylist runs and ends with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && 
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING_KEY,
                    false);
            
                // Check for cancellation
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // The error broadcast carries the playlist id but no filename, the same as the
                    // other expand failures.
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    final Resources r = getResources();
                    if (playlist != null && r != null) {
                        // The builder keeps the source id and name. Folder and the three modes are
                        // copied below, so the expanded playlist keeps the same settings.
                        expander = new Playlist.PlaylistBuilder(playlist.id,
                            playlist.name);
                        if (expander != null) {
                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions =
                                r.getStringArray(descriptionsResId);
                            String[] trackTypes =
                                r.getStringArray(trackTypesResId);
                        
                            // Expand
                            expander.folder = playlist.folder;
                            expander.expandMode = playlist.expandMode;
                            expander.shuffleMode = playlist.shuffleMode;
                            expander.repeatMode = playlist.repeatMode;
                            // The four arrays are passed in parallel, in files, titles,
                            // descriptions, track types order, and build produces the playlist
                            // that replaces the current one.
                            result = expander.addTracks(files, titles,
                                descriptions, trackTypes).build();
                        }
                    }
                }
                // Check for cancellation
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            
                if (result != null) {
                    // EXPANDED is set before the notification and broadcast. A following save then
                    // moves the status on to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(result);
                    if (result != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(result);
                        i.putExtra(EXTRA_PLAYLIST_ID_KEY, result.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    if (saveAfterExpanding) {
                        // The filename from the expand intent is reused as the save target.
                        savePlaylist(result, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist, unless the playlist or
                // filename is invalid.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(),
                    intent.getStringExtra(EXTRA_FILENAME_KEY));
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing
            }
        }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager must exist before any intent is handled, since every result and
        // error path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader is left running while the status is SAVING. Otherwise only a loader that is
        // still reading or writing is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isReading() || loader.isWriting()) {
                loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
        }
        // Only a builder that is running or pending is cancelled.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect at
        // once instead of waiting behind the current work. stopSelf asks the service to stop, and
        // the intent is still handed to super and queued.
        if (intent != null &&
            ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null) {
                loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
