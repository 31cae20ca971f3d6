/*
 * Runs playlist loading, expanding and saving as queued work on a background worker thread and
 * reports each outcome through local broadcasts. Each step also records a PlaylistStatus name in
 * private SharedPreferences, so other components can ask readStatus and the is… helpers what is
 * happening without holding a service reference. The static currentPlaylist is shared state: a
 * successful load or expand replaces it, and expand and save read it, so a load normally has to
 * come first. Cancel requests are handled on the main thread in onStartCommand, which flags the
 * loader and expander the worker is using at that moment.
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

public class Radio242709_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any single service instance. The worker thread writes it after a load
     * or expand, and getCurrentPlaylist and the expand and save branches read it.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the status most recently passed to setStatus. broadcastError and the
     * not-loaded broadcast copy it into EXTRA_STATUS, and onDestroy reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
     * replaces it in loadPlaylist and savePlaylist.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Only an ACTION_CANCEL in onStartCommand sets this, and the service stops itself right after.
     * Nothing in this class clears it again.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Radio242709_PlaylistManager() {
        super("Radio242709_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age. An intent without this extra
     * falls back to 86400000 ms, or 24 hours.
     */
    static Intent newLoadIntent(final Context context, final String filename) {
        Intent result = new Intent(Radio242709_PlaylistManager.ACTION_LOAD, null,
                context, Radio242709_PlaylistManager.class);
        result.putExtra(Radio242709_PlaylistManager.EXTRA_FILENAME, filename);
        result.putExtra(Radio242709_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns the playlist only when the header reads without error, the load is not cancelled and
     * the file is fresh enough. Otherwise it returns null and leaves STALE, NOT_FOUND or
     * ERROR_LOADING as the status. Example: with maxAgeMillis 86400000 and a header timestamp
     * 100000 ms before startTime, elapsedTime is 100000, so the body is read and the status
     * becomes FRESH. A timestamp later than startTime gives a negative elapsedTime, which counts
     * as STALE.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist result = null;
        PlaylistStatus error = null;

        // The new loader is stored in the field so that a cancel arriving during this read reaches
        // it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long startTime = System.currentTimeMillis();
                this.loader.readHeader(this, filename);
                if (this.loader.hasError()) error = PlaylistStatus.ERROR_LOADING;

                // A cancelled loader with no error sets no status here, so LOADING stays.
                // onHandleIntent then sees the cancellation and records CANCELLED_LOADING.
                if (!this.loader.isCancelled() && !this.loader.hasError()) {
                    final long elapsedTime = startTime - this.loader.timestamp;
                    // A non-positive maximum age accepts a playlist of any age
                    if (maxAgeMillis > 0 && (elapsedTime < 0 || elapsedTime > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = this.loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent sets
                        // currentPlaylist and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                error = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                error = PlaylistStatus.ERROR_LOADING;
            }
            if (error != null) {
                setStatus(error);
            }
        }
        return result;
    }

    /**
     * Returns UNKNOWN until setStatus has written the key at least once. setStatus only stores
     * enum names, so valueOf normally finds a match; a string that is not a PlaylistStatus name
     * would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences statusSP =
                context.getSharedPreferences(UNIQUE_NAME, Context.MODE_PRIVATE);
        if (statusSP != null && statusSP.contains(BROADCAST_TYPE_STATUS)) {
            result = PlaylistStatus.valueOf(statusSP.getString(BROADCAST_TYPE_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Prefix for action and broadcast names. The EXTRA_ keys use a different prefix without the
     * Radio242709 part.
     */
    public static String getActionPrefix() { return "com.aldemex.freeonlinemusic.Radio242709.PlaylistManager."; }

    /**
     * Name of the SharedPreferences file that holds the persisted status.
     */
    private static final String UNIQUE_NAME =
            "com.aldemex.freeonlinemusic.Radio242709.PlaylistManager";

    public static final String ACTION_LOAD =
            Radio242709_PlaylistManager.getActionPrefix() + "action.LOAD";

    private static final String ACTION_EXPAND =
            Radio242709_PlaylistManager.getActionPrefix() + "action.EXPAND";

    public static final String ACTION_SAVE =
            Radio242709_PlaylistManager.getActionPrefix() + "action.SAVE";

    public static final String ACTION_CANCEL =
            Radio242709_PlaylistManager.getActionPrefix() + "action.CANCEL";

    private static final String EXTRA_FILENAME =
            "com.aldemex.freeonlinemusic.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.aldemex.freeonlinemusic.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID =
            "com.aldemex.freeonlinemusic.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_FILES_RES_ID =
            "com.aldemex.freeonlinemusic.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
            "com.aldemex.freeonlinemusic.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.aldemex.freeonlinemusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.aldemex.freeonlinemusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.aldemex.freeonlinemusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS =
            "com.aldemex.freeonlinemusic.PlaylistManager.extra.STATUS";

    /**
     * Format template that the BROADCAST_ constants below fill in. It must be declared above them,
     * because static fields are initialised in text order and it is not a compile-time constant.
     */
    private static final String ACTION_BROADCAST =
            Radio242709_PlaylistManager.getActionPrefix() + "broadcast.%s";

    public static final String BROADCAST_PLAYLIST_LOADED =
            String.format(Radio242709_PlaylistManager.ACTION_BROADCAST, "PLAYLIST_LOADED");

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            String.format(Radio242709_PlaylistManager.ACTION_BROADCAST, "PLAYLIST_NOT_LOADED");

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            String.format(Radio242709_PlaylistManager.ACTION_BROADCAST, "PLAYLIST_EXPANDED");

    private static final String BROADCAST_PLAYLIST_SAVED =
            String.format(Radio242709_PlaylistManager.ACTION_BROADCAST, "PLAYLIST_SAVED");

    public static final String BROADCAST_ERROR =
            String.format(Radio242709_PlaylistManager.ACTION_BROADCAST, "ERROR");

    /**
     * Used as the SharedPreferences key for the status, not as a broadcast action.
     */
    private static final String BROADCAST_TYPE_STATUS = "STATUS";

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * These helpers read the persisted value, so they report the last status written through
     * setStatus, even if no operation is running now.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return Radio242709_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = Radio242709_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = Radio242709_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(final Playlist newCurrentPlaylist) {
        currentPlaylist = newCurrentPlaylist;
    }

    /**
     * Succeeds only with a non-null playlist and a non-empty filename. On success it writes the
     * file, records SAVED, broadcasts PLAYLIST_SAVED with the filename and returns early. Bad
     * input or an IOException falls through to ERROR_SAVING and an error broadcast that carries
     * the filename, which may be null.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        PlaylistStatus error = null;

        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left from a load. While the status is SAVING, onDestroy leaves
            // this loader alone.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.writePlaylist(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Radio242709_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent
                            .putExtra(Radio242709_PlaylistManager.EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        error = PlaylistStatus.ERROR_SAVING;
        this.setStatus(error);
        this.broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so readStatus on any thread sees the new value once this
     * returns.
     */
    private void setStatus(final PlaylistStatus s) {
        this.status = s;
        final SharedPreferences statusSP =
                this.getSharedPreferences(Radio242709_PlaylistManager.UNIQUE_NAME, Context.MODE_PRIVATE);
        if (statusSP != null) {
            final SharedPreferences.Editor writeEditor = statusSP.edit();
            if (writeEditor != null) {
                writeEditor.putString(Radio242709_PlaylistManager.BROADCAST_TYPE_STATUS, s.name());
                writeEditor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is taken from the current status, so callers run setStatus with the error
     * first. The message argument goes into the EXTRA_FILENAME extra.
     */
    private void broadcastError(final String message, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio242709_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Radio242709_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (message != null) {
            broadcastIntent.putExtra(Radio242709_PlaylistManager.EXTRA_FILENAME, message);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Radio242709_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class needs this field. Android calls onCreate before any
        // onStartCommand or onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless a save is in progress, a loader still reading or writing is marked cancelled, so
        // readHeader or readPlaylist can stop early.
        if (this.status != PlaylistStatus.SAVING && this.loader != null) {
            if (this.loader.isReading() || this.loader.isWriting()) {
                this.loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        PlaylistStatus error = null;

        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is stored before any work, so isLoadingOrExpanding returns true for the
            // whole load.
            if (Radio242709_PlaylistManager.ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Radio242709_PlaylistManager.EXTRA_FILENAME);
                final long maxAgeMillis = intent
                        .getLongExtra(Radio242709_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // The load counts as cancelled if the service flag, the loader or an earlier
                    // expander in this instance says so, even when a playlist came back.
                    if (!this.cancelled
                            && (this.loader == null || !this.loader.isCancelled())
                            && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(Radio242709_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast goes out, so a receiver
                            // that calls getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent
                                    .putExtra(Radio242709_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(Radio242709_PlaylistManager.EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            // The status extra is whatever loadPlaylist left. That is STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction(
                                    Radio242709_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(Radio242709_PlaylistManager.EXTRA_STATUS, this.status.name());
                            errorIntent.putExtra(Radio242709_PlaylistManager.EXTRA_FILENAME, filename);
                            this.broadcastManager.sendBroadcast(errorIntent);
                        }
                    } else {
                        error = PlaylistStatus.CANCELLED_LOADING;
                        this.setStatus(error);
                        this.broadcastError(filename, null);
                    }
                } else {
                    // Reached when the filename extra is null or empty, so the error broadcast
                    // carries that same null or empty value.
                    error = PlaylistStatus.ERROR_LOADING;
                    this.setStatus(error);
                    this.broadcastError(filename, null);
                }
            } else if (Radio242709_PlaylistManager.ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlistToExpand = currentPlaylist;

                if (playlistToExpand != null) {
                    final String playlistId = playlistToExpand.id;
                    final int filesResId =
                            intent.getIntExtra(Radio242709_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(Radio242709_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(Radio242709_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(Radio242709_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                            intent.getStringExtra(Radio242709_PlaylistManager.EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than "". A null filename still
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(Radio242709_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this work started ends the expand at once,
                    // before any resources are read.
                    if (this.cancelled) {
                        expandedPlaylist = null;
                        error = PlaylistStatus.CANCELLED_EXPANDING;
                        this.setStatus(error);
                        this.broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The builder keeps the id, name, folder and the three mode fields of
                            // the playlist it replaces, and only the tracks come from the
                            // resources.
                            this.expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.folder = playlistToExpand.folder;
                                this.expander.expandMode = playlistToExpand.expandMode;
                                this.expander.shuffleMode = playlistToExpand.shuffleMode;
                                this.expander.repeatMode = playlistToExpand.repeatMode;
                                expandedPlaylist =
                                        this.expander.addTracks(files, titles, descriptions, trackTypes)
                                                .build();
                            }
                        }
                    }
                    // A cancelled builder wins over its result: any playlist it built is thrown
                    // away and CANCELLED_EXPANDING is reported.
                    if (this.expander != null && this.expander.isCancelled()) {
                        error = PlaylistStatus.CANCELLED_EXPANDING;
                        this.setStatus(error);
                        this.broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // Order of effects: AudioService first, then currentPlaylist and the
                        // EXPANDED broadcast, then the optional save. A save that runs moves the
                        // status on from EXPANDED to SAVED or ERROR_SAVING.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(Radio242709_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(Radio242709_PlaylistManager.EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        error = PlaylistStatus.ERROR_EXPANDING;
                        this.setStatus(error);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist has been loaded, so there is no id to report.
                    error = PlaylistStatus.ERROR_EXPANDING;
                    this.setStatus(error);
                    this.broadcastError(null, null);
                }
            } else if (Radio242709_PlaylistManager.ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds when this intent is handled. If that is
                // null, savePlaylist records ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                final Playlist playlistToSave = currentPlaylist;

                final String filename = intent.getStringExtra(Radio242709_PlaylistManager.EXTRA_FILENAME);
                this.savePlaylist(playlistToSave, filename);
            } else if (Radio242709_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it joins the worker queue. That lets
     * ACTION_CANCEL flag the running loader and expander right away instead of waiting behind
     * queued work. stopSelf() leads to onDestroy, which cancels any active work again.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Radio242709_PlaylistManager.ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
