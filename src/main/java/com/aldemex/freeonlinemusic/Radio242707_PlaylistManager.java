/*
 * Runs playlist load, expand and save requests as intents, handled one at a time on the
 * IntentService worker thread, and reports each result to app components through
 * LocalBroadcastManager. Every step writes its PlaylistStatus both to a volatile field and to
 * SharedPreferences, so the static isLoading, isExpanding and isSaving helpers can query progress
 * from outside the service. A load reads the file header, checks its age, reads the playlist and
 * stores it as the static last playlist. An expand builds a new playlist from string-array
 * resources using that last playlist's id, name, folder and modes, and can then save it. A save
 * writes the last playlist to a file. A cancel is acted on in onStartCommand on the main thread,
 * which sets the shared cancel flags and the cancel states of the current loader and expander that
 * the worker checks.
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

// This class defines an IntentService, which uses worker threads to handle requests for expanding,
// loading and saving playlists. Requests are queued and performed serially on a single worker thread.
public class Radio242707_PlaylistManager extends IntentService {

	// Defines the strings (actions) that this intent service will respond
	public static final String ACTION_EXPAND = "com.aldemex.freeonlinemusic.Radio242707.PlaylistManager.action.EXPAND";
	/**
	 * ACTION_LOAD reads EXTRA_FILENAME and EXTRA_MAX_AGE_MILLISECS, ACTION_SAVE writes the last
	 * playlist to EXTRA_FILENAME, and ACTION_CANCEL takes effect in onStartCommand before it is
	 * queued.
	 */
	public static final String ACTION_LOAD   = "com.aldemex.freeonlinemusic.Radio242707.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE   = "com.aldemex.freeonlinemusic.Radio242707.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.aldemex.freeonlinemusic.Radio242707.PlaylistManager.action.CANCEL";

	// Defines the strings (actions) that this class will broadcast
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.aldemex.freeonlinemusic.Radio242707.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * A LOADED broadcast carries the filename and the playlist id, while NOT_LOADED carries the
     * status name and the filename instead.
     */
    public static final String BROADCAST_PLAYLIST_LOADED   = "com.aldemex.freeonlinemusic.Radio242707.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.aldemex.freeonlinemusic.Radio242707.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED    = "com.aldemex.freeonlinemusic.Radio242707.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * An ERROR broadcast always carries the current status name, plus a filename or a playlist id
     * when the failing step had one.
     */
    public static final String BROADCAST_ERROR 			   = "com.aldemex.freeonlinemusic.Radio242707.PlaylistManager.broadcast.ERROR";

    // Define keys for key-value pairs passed with intents, and the values they can take
    private static final String EXTRA = "com.aldemex.freeonlinemusic.PlaylistManager.extra.";

    // Intent extras for the expand action
    public static final String EXTRA_FILES_RES_ID = EXTRA + "FILES_RES_ID";
    /**
     * Each of these holds the resource id of a string array and is read with a default of 0 when
     * the extra is absent.
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID";
    /**
     * The flag only takes effect when EXTRA_FILENAME is not the empty string. A null filename
     * still passes that test, and savePlaylist then reports it as ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";

    // Intent extras for the load action
    public static final String EXTRA_FILENAME = EXTRA + "FILENAME";
    /**
     * The age is in milliseconds. A value of 0 or less turns the age check off, and if the extra
     * is missing onHandleIntent uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA + "MAX_AGE_MILLISECS";

    // Intent extras for broadcasts
    public static final String EXTRA_STATUS = EXTRA + "STATUS";
    /**
     * Filled from Playlist.id in the LOADED, EXPANDED and ERROR broadcasts.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";

    // Define keys for SharedPreferences
    private static final String PREFS = "com.aldemex.freeonlinemusic.Radio242707.PlaylistManager";
    /**
     * The status is stored under this key as the enum constant's name, in the preferences file
     * named by PREFS.
     */
    private static final String PREF_STATUS = "STATUS";

    // Current status (used for reporting)
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate, so it exists before any intent is handled; every broadcast goes through it
     * and stays inside the app.
     */
    private LocalBroadcastManager broadcastManager;

    // The last loaded or expanded playlist, kept so that it need not be reloaded every time
    private static Playlist lastPlaylist = null;

    // For checking in operations if the user hit the cancel button during some intensive operation
    private volatile boolean cancelled = false;

    // Class used to load and save the playlist
    private volatile Playlist.PlaylistLoader loader;
    // Class used to expand the playlist
    private volatile Playlist.PlaylistBuilder expander;

    // For creating an Intent to load a specific playlist file
    static Intent createLoadIntent(Context context, String filename) {
        // Builds an explicit intent aimed at this service class, so nothing outside the app has to
        // resolve the action.
        Intent intent = new Intent(Radio242707_PlaylistManager.ACTION_LOAD, null, context, Radio242707_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// force loading, no age checks
        return intent;
    }

    // ============= Playlist management routines that are invoked by the action-routines  =============
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns null when the header read is cancelled or fails, or when the file is stale,
        // missing or unreadable. Each case except a cancel sets its own status; after a cancelled
        // header the status stays as the caller set it (LOADING).
        Playlist playlist = null;
        // Kept in a field rather than a local so that onStartCommand and onDestroy, on the main
        // thread, can set its cancel state while the worker is reading.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try
            {
                // The current time is taken before the header is read, so the read itself does not
                // add to the file's measured age.
                long thisTime = System.currentTimeMillis();

                loader.readHeader(this, filename);
                if (loader.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (!loader.isCancelled() && !loader.hasError()) {
                    // With a header timestamp 30 minutes old, fileAge is 1,800,000, which passes a
                    // one-day maxAge of 86,400,000. A timestamp in the future makes fileAge
                    // negative, and that counts as stale whenever maxAge is above 0.
                    long fileAge = thisTime - loader.timestamp;

                    // Do not load files that are older than this specified maxAge value
                    if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent sends any
                        // broadcast or updates the last playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch(FileNotFoundException e) {
                // This catch must stay before the IOException one, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // ===== Status routines ======================================================================
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN until some status has been written. A stored name that matches no enum
        // constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and also counts as saving in isSaving, because an
        // expand request can end by saving the result.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getPrefix() {
        // Returns the shared prefix that the action and broadcast names start with; the EXTRA keys
        // use a different prefix.
        return "com.aldemex.freeonlinemusic.Radio242707.PlaylistManager.";
    }

    static void setLastPlaylist(Playlist playlist) {
        // Static, so the value outlives a single service instance in the process, and both expand
        // and save read it from here.
        Radio242707_PlaylistManager.lastPlaylist = playlist;
    }

    static Playlist getLastPlaylist() {
        return Radio242707_PlaylistManager.lastPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename skips straight to ERROR_SAVING and
        // an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so a cancel or onDestroy now targets this writer.
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }
            try {
                loader.writePlaylist(this, filename);

                // Save operation finished
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                // The early return keeps a successful save out of the error reporting below.
                return;
            }
            catch (IOException e) {
                // A failed write falls through to ERROR_SAVING with the filename in the error
                // broadcast.
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field is updated first because broadcastError reads it. commit writes synchronously,
        // so readStatus in other components sees the new value once this returns.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status field, so every caller sets the failing status before calling this.
        intent.putExtra(Radio242707_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Radio242707_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Radio242707_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public Radio242707_PlaylistManager() {
        // The name given to the IntentService worker thread.
        super("Radio242707_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop a running load, unless a save is in progress
        if (status != PlaylistStatus.SAVING) {
            // A running read or write is cancelled by setting its state directly, the same way
            // onStartCommand does for a cancel.
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is, if it is still running or pending.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any work starts, so isLoading reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename  = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing the default is one day, while createLoadIntent always
                // passes 0 to force the load.
                long   maxAge    = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);	// one day
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Any of three sources counts as a cancel: the service flag, the loader's
                    // state, or a cancelled expander still held from an earlier expand request.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // Warn listeners that the playlist is ready

                        if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // update the last loaded playlist
                        Radio242707_PlaylistManager.setLastPlaylist(playlist);

                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        // The last playlist is replaced only after a successful, uncancelled load,
                        // so a stale or missing file keeps the previous one.
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                        } else {
                              // Send broadcast that playlist was not loaded / not found
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                                // ERROR_LOADING.
                                broadcast.putExtra(EXTRA_STATUS, status.name());
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // A cancel reports CANCELLED_LOADING even if the playlist was already
                        // read, and it sends no LOADED broadcast.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING without touching the
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist lastPlaylist = Radio242707_PlaylistManager.getLastPlaylist();
                // Expanding needs a last playlist, set by an earlier load, by an expand, or by
                // setLastPlaylist. Without one, the branch at the end reports ERROR_EXPANDING with
                // no id.
                if (lastPlaylist != null) {
                String id = lastPlaylist.id;

                // Get arguments (resource IDs for the String arrays) and booleans from the intent
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Read before the cancel check, but it is only used once an expanded playlist
                // exists.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // The service-wide cancel flag is checked before any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, lastPlaylist.id);
                    return;
                } else if (lastPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder keeps the last playlist's id and name, and the lines below
                        // copy its folder and modes so shuffle and repeat carry over.
                        expander = new Playlist.PlaylistBuilder(lastPlaylist.id, lastPlaylist.name);
                        if (expander != null) {
                            // getStringArray throws Resources.NotFoundException for an id such as
                            // the default 0, and nothing here catches that.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] tracktypes = resources.getStringArray(trackTypesResId);
                            expander.folder = lastPlaylist.folder;
                            expander.expandMode = lastPlaylist.expandMode;
                            expander.shuffleMode = lastPlaylist.shuffleMode;
                            expander.repeatMode = lastPlaylist.repeatMode;

                            // The four arrays go to addTracks in the order files, titles,
                            // descriptions, track types, and build yields the playlist that
                            // replaces the last one.
                            playlist = expander.addTracks(files, titles, descriptions, tracktypes).build();
                        }
                    }
                }
                // A cancel seen after building wins over a playlist that was built, so it is
                // neither broadcast nor saved.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else
                if (playlist != null) {
                    // Warn listeners that playlist was expanded
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist before the broadcast goes out and
                    // before the last playlist is replaced.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // update the last loaded playlist
                        Radio242707_PlaylistManager.setLastPlaylist(playlist);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding) {
                        // The save runs on the same worker thread after the broadcast, so the
                        // status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist. An invalid playlist or
                // filename still ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Radio242707_PlaylistManager.getLastPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // This runs on the main thread while the worker may be busy. The volatile flag and
                // cancel states let the running load or expand see the cancel.
                cancelled = true;
                if (loader  != null) loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent still reaches super.onStartCommand and is queued like any other, and
        // onHandleIntent then does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
