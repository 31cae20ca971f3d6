/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and tells the app
 * how each step went through local broadcasts. Load, expand and save requests are queued and run
 * one at a time in onHandleIntent, while a cancel request is acted on at once in onStartCommand by
 * flagging the running loader or builder. Every step records its state through setStatus, which
 * also writes it to private SharedPreferences so that the static getters can report progress
 * without a service instance. The last loaded or expanded playlist is kept in a static field
 * shared with callers and later save and expand requests.
 */
package com.aldemex.freeonlinemusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio242717_PlaylistManager
        extends IntentService
{

    /**
     * Prefix for the action and broadcast names; the extras use a different prefix, so the two
     * sets of strings never collide.
     */
    private static final String PREFIX =
            "com.aldemex.freeonlinemusic.Radio242717.PlaylistManager.";

    // Prefix of the keys for the Intent extras
    private static final String EXTRA_PREFIX =
            "com.aldemex.freeonlinemusic.PlaylistManager.";

    // Name of the preferences holding the status
    private static final String PREFS_NAME =
            "com.aldemex.freeonlinemusic.Radio242717.PlaylistManager";

    // Actions
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD   = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE   = PREFIX + "action.SAVE";

    // Broadcast actions
    public static final String BCAST_ERROR   = PREFIX + "broadcast.ERROR";
    public static final String BCAST_LOADED  = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BCAST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BCAST_SAVED    = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BCAST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    // Extras (in Intents)
    static final String EXTRA_DESCR_RESID        = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILE               = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_FILES_RESID        = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS  = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID        = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_TRACK_TYPES_RESID  = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS             = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_TITLES_RESID       = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    // Preference keys
    private static final String PREF_STATUS = "STATUS";

    /**
     * Set in onCreate, so it is ready before any intent is handled.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * The builder and loader are volatile because onStartCommand and onDestroy, on the main
     * thread, reach into them while onHandleIntent works with them on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder       expander;
    private volatile Playlist.PlaylistLoader        loader;
    /**
     * Static so that the playlist survives this service stopping and can be read or replaced
     * through the static accessors.
     */
    private static    Playlist                      loadedPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request; once true it is never cleared in this instance.
     */
    private volatile boolean        cancelled = false;

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, so a file loaded this way is
     * accepted however old it is.
     */
    static Intent createLoadIntent (Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio242717_PlaylistManager.class);
        intent.putExtra(EXTRA_FILE, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Loads the playlist from internal storage if it exists and is not stale
    private Playlist loadPlaylist (
            String filename,
            long   maxAgeMillis)
    {
        // Stays null when the file is stale, missing, cancelled or fails to load; the status shows
        // which. If the loader stops on cancel without throwing, the status keeps the LOADING set
        // by the caller.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the header is read, so the age is measured from when the request
                // started.
                final long currentTime = System.currentTimeMillis();
                loader.readHeader(this, filename);
                if (loader.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
                // Cancel and error are checked after the header is read, before the header's
                // timestamp is trusted.
                if (!loader.isCancelled() &&
                    !loader.hasError()) {
                    // A negative difference means the file's timestamp is in the future; that is
                    // treated as stale too, when a max age applies.
                    final long timeDiff = currentTime - loader.timestamp;
                    // Example: with maxAgeMillis 86400000 and a file written 90000000 ms earlier,
                    // timeDiff exceeds the limit and the status becomes STALE with no playlist
                    // read.
                    if (maxAgeMillis > 0 &&
                            (timeDiff < 0 ||
                             timeDiff > maxAgeMillis))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                            // The audio service receives the playlist here, before onHandleIntent
                            // broadcasts BCAST_LOADED.
                            AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any context even
     * when no service is running; with no stored value it reports UNKNOWN.
     */
    static PlaylistStatus getStatus (ContextWrapper context) {
        PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // valueOf needs the stored string to be the exact name of a PlaylistStatus constant.
        if (settings != null && settings.contains(PREF_STATUS))
            statusValue = PlaylistStatus.valueOf(settings.
                    getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return statusValue;
    }

    public static String getPrefix() { return PREFIX; }

    static void setLoadedPlaylist (Playlist playlist) {
        Radio242717_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Succeeds only when a playlist and a non-empty filename are given and the write does not
     * throw; any other case ends in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist (
            Playlist loadedPlaylist,
            String   filename)
    {
        boolean saved = false;
        if (loadedPlaylist != null &&
                filename != null &&
                !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A fresh loader wraps the playlist for writing; keeping it in the field lets
            // onDestroy and a cancel request reach it.
            loader = new Playlist.PlaylistLoader(loadedPlaylist);
            if (loader != null) {
                try {
                    loader.writePlaylist(this, filename);
                    // Reached only if writePlaylist returned without throwing.
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BCAST_SAVED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra(EXTRA_FILE, filename);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a getStatus call made after this returns sees the new value.
     */
    private void setStatus (PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers set the failing status first; a null filename or
     * id is left out of the intent.
     */
    private void broadcastError (String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILE, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    static boolean isExpanding (ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expand may be followed
     * by a save.
     */
    static boolean isLoading (ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving (ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    public Radio242717_PlaylistManager() {
        super("Radio242717_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running read or write is flagged for cancel unless a save is in progress, in which
        // case it is left to finish.
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isReading() ||
                 loader.isWriting()))
            loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
        if (this.expander != null &&
                (this.expander.isRunning() ||
                 this.expander.isPending()))
            this.expander.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in the order they arrive.
     */
    @Override
    protected void onHandleIntent (Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded first; if the loader stops early without an error, the later
                // checks decide the final status.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILE);
                // With no max-age extra the default is 86400000 ms, which is 24 hours;
                // createLoadIntent always sends 0 instead.
                final long   maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any of the three cancel signals turns the result into CANCELLED_LOADING,
                    // whether or not a playlist came back.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BCAST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast goes out so that receivers calling
                            // getLoadedPlaylist get this playlist.
                            loadedPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILE, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                    else {
                        Intent intentNotLoaded = new Intent();
                        intentNotLoaded.setAction(BCAST_NOT_LOADED);
                        intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                        intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        intentNotLoaded.putExtra(EXTRA_FILE, filename);
                        broadcastManager.sendBroadcast(intentNotLoaded);
                    }
                }
                else {
                    // A missing or empty filename fails at once, with no file access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist that an earlier load, or setLoadedPlaylist, has
                // stored; without one the result is ERROR_EXPANDING.
                final Playlist loadedPlaylist = getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    final String id = loadedPlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    int resIdFilenames = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                    int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                    int resIdDescriptions = intent.getIntExtra(EXTRA_DESCR_RESID, 0);
                    int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILE);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING after the expand has already succeeded.
                    boolean saveAfter = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;
                    // A cancel that arrived before expansion starts ends the request here, before
                    // the builder is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    }
                    else if (loadedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new builder copies the id, name, folder and the expand, shuffle
                            // and repeat modes from the loaded playlist, and takes its tracks from
                            // the four parallel string arrays.
                            this.expander = new Playlist.PlaylistBuilder(
                                    loadedPlaylist.id, loadedPlaylist.name);
                            if (this.expander != null) {
                                String[] filenames = res.getStringArray(resIdFilenames);
                                String[] titles = res.getStringArray(resIdTitles);
                                String[] descriptions = res.getStringArray(resIdDescriptions);
                                String[] trackTypes = res.getStringArray(resIdTrackTypes);
                                this.expander.folder = loadedPlaylist.folder;
                                this.expander.expandMode = loadedPlaylist.expandMode;
                                this.expander.shuffleMode = loadedPlaylist.shuffleMode;
                                this.expander.repeatMode = loadedPlaylist.repeatMode;
                                newPlaylist = this.expander.addTracks(filenames, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The cancel check comes before the result check, so a builder cancelled by
                    // onStartCommand reports CANCELLED_EXPANDING even if it returned a playlist.
                    if (this.expander != null &&
                        this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent intentExpanded = new Intent();
                            intentExpanded.setAction(BCAST_EXPANDED);
                            intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the stored one, so a later
                            // ACTION_SAVE writes the expanded version.
                            Radio242717_PlaylistManager.loadedPlaylist = newPlaylist;
                            intentExpanded.putExtra(EXTRA_PLAYLIST_ID,
                                    newPlaylist.id);
                            broadcastManager.sendBroadcast(intentExpanded);
                        }
                        // The save runs right after the expanded broadcast, so receivers get
                        // BCAST_EXPANDED before any save broadcast.
                        if (saveAfter) {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again once its inputs pass the checks; this earlier
                // call marks the state even when they fail.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Radio242717_PlaylistManager.loadedPlaylist,
                               intent.getStringExtra(EXTRA_FILE));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // do nothing here
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the running loader
     * or builder right away instead of waiting behind the current work.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // The cancel intent is still passed to the superclass below, so it is also queued for
            // onHandleIntent, where it does nothing.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
