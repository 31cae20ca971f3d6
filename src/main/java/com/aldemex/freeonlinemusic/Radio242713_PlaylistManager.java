/*
 * Runs playlist jobs on the IntentService worker thread: it loads a playlist file, builds an
 * expanded copy of the current playlist from string-array resources, or saves the current playlist
 * to a file. Each job records its progress as a PlaylistStatus, both in a field and in shared
 * preferences, so static helpers such as isLoading can read it from other components. Each job
 * also reports its outcome through local broadcasts. The loaded or expanded playlist is kept in a
 * static field that callers reach through getCurrentPlaylist and setCurrentPlaylist. Cancel
 * requests are handled in onStartCommand on the main thread, which flags the loader and builder
 * that a running job may still be using.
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
 * This Service performs actions for the PlaylistManager: loading, expanding or saving a Playlist.
 *
 */
public class Radio242713_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.aldemex.freeonlinemusic.Radio242713.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.aldemex.freeonlinemusic.PlaylistManager.extra.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Broadcast names are built from ACTION_PREFIX, so the value returned by getActionPrefix
     * begins every action string and every broadcast string. Extras use a separate prefix.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * The status is stored under this key as the enum constant's name(), and readStatus turns it
     * back into the enum with valueOf.
     */
    private static final String SHARED_PREFS = "com.aldemex.freeonlinemusic.Radio242713.PlaylistManager";
    private static final String SHARED_PREFS_STATUS = "STATUS";

    /**
     * Static, so a loaded or expanded playlist outlives each service instance. An IntentService
     * stops itself once its queue is empty.
     */
    private static Playlist currentPlaylist;
    /**
     * These volatile fields are written by onHandleIntent on the worker thread and read by
     * onStartCommand and onDestroy on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel intent in onStartCommand. A load checks it after loading, and an
     * expansion checks it before building.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;


    public Radio242713_PlaylistManager() {
        super("Radio242713_PlaylistManager");

    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a file of any age is loaded.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent playlistIntent = new Intent(ACTION_LOAD,
                null, context, Radio242713_PlaylistManager.class);
        playlistIntent.putExtra(EXTRA_FILENAME, filename);
        playlistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return playlistIntent;
    }

    /**
     * Loads a playlist from the given file, unless it is older than maxAgeMillis.  Records the
     * resulting status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in a field rather than a local so that onStartCommand and onDestroy can flag the
        // running loader as cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                // Only the header is read first, so the timestamp can be checked before the whole
                // playlist is read.
                loader.readHeader(this, filename);
                if (loader.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);

                if (!loader.isCancelled() && !loader.hasError()) {
                    // Example: now = 10,000, timestamp = 4,000 and maxAgeMillis = 5,000 give an
                    // age of 6,000, which is over the limit, so the result is STALE. A timestamp
                    // in the future gives a negative age and is also treated as stale.
                    long age = now - loader.timestamp;

                    // if less-recent playlists are allowed return them whatever the age
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        // AudioService is told about the playlist here, before onHandleIntent
                        // sends the PLAYLIST_LOADED broadcast.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null when the file is stale, missing or unreadable, or when the loader stopped on a
        // cancel or error flag. A cancel sets no status here, so it stays LOADING.
        return playlist;
    }

    /**
     * Static, so any component can query the last status written by the service without a service
     * instance. The result is UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS,
                Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(SHARED_PREFS_STATUS)) {
                status = PlaylistStatus.valueOf(sharedPrefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast. The writer is also stored in the loader field, but onDestroy leaves it alone
     * while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.writePlaylist(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit() writes synchronously, so the new status is stored before any broadcast that follows
     * it goes out.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Save the new status in the SharedPreferences.
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS,
                Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is copied from the status field, so callers set the failure status first and
     * then call this method. Null arguments are simply left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    // Methods to support the current Playlist, recently loaded or expanded.
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Determines if the expanding of the current Playlist is in progress in the intent service.
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    // Determines if the loading or expanding of either a new Playlist or the current one is in
    // progress in the intent service.  Saving does not count.
    static boolean isLoading(ContextWrapper context) {
        // Read from the Shared Prefs to get the status set by the intent service.
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    // Determines if the saving or the expanding of the current Playlist is in progress in the
    // intent service.
    static boolean isSaving(ContextWrapper context) {
        // Read from the Shared Prefs to get the status set by the intent service.
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is not flagged, so a save in progress is allowed
        // to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
        }
        // The builder is cancelled whether it is running or still pending.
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
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, 86400000 ms is used as the age limit. createLoadIntent
                // always sets the extra to 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation takes priority over the result: even a playlist that loaded
                    // successfully is discarded and reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // A cancelled loading operation broadcasts an error.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so receivers
                            // that call getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // While this status lasts, both isLoading and isSaving return true.
                setStatus(PlaylistStatus.EXPANDING);

                // The expansion runs in this intent service.
                final Playlist current = currentPlaylist;
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = current.id;
                // Each id must name a string-array resource. A missing extra gives 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The save step runs only when the flag is set and the filename is not empty. A
                // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                } else {
                    if (current != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(current.id,
                                    current.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Carry the current Playlist's settings over to the builder.
                                expander.folder = current.folder;
                                expander.expandMode = current.expandMode;
                                expander.shuffleMode = current.shuffleMode;
                                expander.repeatMode = current.repeatMode;

                                // Build the expanded Playlist from the resource arrays.
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // Checked before the result, so a playlist produced by a cancelled builder is
                // dropped and reported as CANCELLED_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the expanded playlist before the static field and the
                    // broadcast are updated.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Success.  Broadcast that expanding succeeded.
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    // savePlaylist moves the status from EXPANDED to SAVING and then to SAVED or
                    // ERROR_SAVING, and it sends its own broadcast after PLAYLIST_EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The playlist saved is whatever currentPlaylist holds when this intent is
                // handled: the result of an earlier load or expand, or a value set through
                // setCurrentPlaylist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null &&
                ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which flags the loader and builder again
            // under its own conditions.
            stopSelf();
        }
        // A cancel intent is still passed to the superclass, so it is queued as well, and
        // onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
