/*
 * Runs playlist load, expand and save jobs from intents one at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. onHandleIntent dispatches by action: LOAD
 * reads a saved playlist through loadPlaylist, EXPAND rebuilds the current playlist with tracks
 * from string-array resources, and SAVE writes the current playlist through savePlaylist. The
 * status field is only changed through updateStatus, which also stores it in shared preferences so
 * the static readStatus helpers can report it from outside the service. The static currentPlaylist
 * passes work between jobs: a successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it.
 * Cancel intents are caught in onStartCommand, which sets flags that the worker checks.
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
 * Manages loading, expanding and saving the playlist in a background thread, and broadcasts status
 * messages and the loaded {@link Playlist} through a {@link LocalBroadcastManager}.
 */
public class Radio242715_PlaylistManager extends IntentService {
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing resets it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Last status passed to updateStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * send its name, so the status must be updated before those are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the latest load or save job, replaced by each one; onStartCommand and onDestroy
     * use it to cancel from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Builder of the latest expand job; the cancel paths call cancel() on it from the main thread.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives each service instance: IntentService stops itself when its queue
     * empties, and the next job reads what the previous one stored.
     */
    static private Playlist currentPlaylist;

    static public String getActionPrefix() {
        return "com.aldemex.freeonlinemusic.Radio242715.PlaylistManager.";
    }

    public Radio242715_PlaylistManager() {
        super("Radio242715_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with max age 0, which makes loadPlaylist skip the age check and accept
     * a saved playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.aldemex.freeonlinemusic.Radio242715.PlaylistManager.action.LOAD", null, context, Radio242715_PlaylistManager.class);
        intent.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    /**
     * Reads the header first, so errors and age are judged before any track data is read; returns
     * null on error, missing file or stale data, leaving ERROR_LOADING, NOT_FOUND or STALE in
     * status for the caller to broadcast.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                long now = System.currentTimeMillis();
                playlistStore.readHeader(this, filename);
                if (playlistStore.hasError()) updateStatus(PlaylistStatus.ERROR_LOADING);
                // A cancelled load falls through with playlist null and no status change here; the
                // caller reports it.
                if (!playlistStore.isCancelled() && !playlistStore.hasError()) {
                    if (max_age_millisecs > 0) { // Check if saved playlist is older than max_age_millisecs, and reject it if so
                        // Example: with a max age of 60000, a header timestamp 90000 ms before now
                        // gives an age of 90000, which is over the limit, so the result is STALE;
                        // a timestamp in the future gives a negative age and is rejected too.
                        long age = now - playlistStore.timestamp;
                        if (age < 0 || age > max_age_millisecs) {
                            updateStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    playlist = playlistStore.readPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                    // AudioService is told on this worker thread, before the caller sends the
                    // PLAYLIST_LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the generic one to keep NOT_FOUND distinct.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status last written by updateStatus, so any component with a Context can query it
     * without a service instance; returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.aldemex.freeonlinemusic.Radio242715.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // The stored value is an enum name written by updateStatus, so valueOf maps it back to
            // the constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress (status SAVING) is not cancelled here, so its write can continue;
        // running loads and expands are cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isReading() || playlistStore.isWriting())) {
            playlistStore.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.aldemex.freeonlinemusic.Radio242715.PlaylistManager.action.LOAD".equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.FILENAME");
                // The default age limit applies only when the intent lacks the extra;
                // createLoadIntent always sets 0, which disables the check.
                final long max_age_millisecs = intent.getLongExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename fails at once with ERROR_LOADING, without touching any
                // file.
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, max_age_millisecs);
                    // Any of the three cancel signals overrides the load result, so a playlist
                    // read just before a cancel is neither stored nor broadcast.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) { // Broadcast success message to listeners
                            Intent broadcast_intent = new Intent();
                            broadcast_intent.setAction("com.aldemex.freeonlinemusic.Radio242715.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending so that receivers calling getCurrentPlaylist
                            // get this playlist.
                            currentPlaylist = playlist;
                            broadcast_intent.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.FILENAME", filename);
                            broadcast_intent.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcast_intent);
                        }
                    } else {
                        // Failed load: the STATUS extra carries whatever loadPlaylist left, such
                        // as STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcast_intent = new Intent();
                        broadcast_intent.setAction("com.aldemex.freeonlinemusic.Radio242715.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast_intent.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.STATUS", status.name());
                        broadcast_intent.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(broadcast_intent);
                    }
                }
            } else if ("com.aldemex.freeonlinemusic.Radio242715.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist left by an earlier LOAD or EXPAND; when there is
                // none, it fails with ERROR_EXPANDING.
                final Playlist oldplaylist = currentPlaylist;
                Playlist playlist = null;
                if (oldplaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String oldplaylist_id = oldplaylist.id;
                    // Resource ids default to 0 when absent; they name four parallel string arrays
                    // (files, titles, descriptions and track types) that are read below.
                    final int filesResId = intent.getIntExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.FILENAME");
                    // Saving after expanding needs a non-empty filename and the
                    // SAVE_AFTER_EXPANDING flag; a null filename still reads the flag, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean save = (!"".equals(filename) ? intent.getBooleanExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false);
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldplaylist.id);
                        return;
                    } else if (oldplaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new playlist keeps the old id, name, folder and expand, shuffle
                            // and repeat modes; only the tracks come from the resources.
                            playlistExpander = new Playlist.PlaylistBuilder(oldplaylist.id, oldplaylist.name);
                            if (playlistExpander != null) {
                                String[] playlistFiles = res.getStringArray(filesResId);
                                String[] playlistTitles = res.getStringArray(titlesResId);
                                String[] playlistDescriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.folder = oldplaylist.folder;
                                playlistExpander.expandMode = oldplaylist.expandMode;
                                playlistExpander.shuffleMode = oldplaylist.shuffleMode;
                                playlistExpander.repeatMode = oldplaylist.repeatMode;
                                playlist = playlistExpander.addTracks(playlistFiles, playlistTitles, playlistDescriptions, trackTypes).build();
                            }
                        }
                    }
                    // A builder cancelled during addTracks or build makes the job count as
                    // cancelled, even if a playlist was returned.
                    if (playlistExpander == null || !playlistExpander.isCancelled()) {
                        if (playlist != null) {
                            updateStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {    // Broadcast success message to listeners
                                Intent broadcast_intent = new Intent();
                                broadcast_intent.setAction("com.aldemex.freeonlinemusic.Radio242715.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast so listeners see the expanded
                                // playlist; a requested save runs only after this.
                                currentPlaylist = playlist;
                                broadcast_intent.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcaster.sendBroadcast(broadcast_intent);
                            }
                            if (save) savePlaylist(playlist, filename);
                        } else {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, oldplaylist_id);
                        }
                    } else {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldplaylist_id);
                    }
                }
            } else if ("com.aldemex.freeonlinemusic.Radio242715.PlaylistManager.action.SAVE".equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // SAVE always writes the static current playlist; when it is null, savePlaylist
                // ends with ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.aldemex.freeonlinemusic.Radio242715.PlaylistManager.action.CANCEL".equals(action)) {
                /* onStartCommand() handles cancel requests */;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while a
        // job is still running on the worker; in onHandleIntent it would wait behind that job.
        if (intent != null && "com.aldemex.freeonlinemusic.Radio242715.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) playlistStore.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
            if (playlistExpander != null) playlistExpander.cancel();
            // stopSelf ends the service, and onDestroy then applies its own cancel checks.
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Validates first, then writes through a new loader kept in playlistStore so a cancel can
     * reach it; success sends PLAYLIST_SAVED, and failure sends an ERROR broadcast with
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Set again here because the EXPAND path calls this method without going through the
            // SAVE branch's own update.
            updateStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) return;
            try {
                playlistStore.writePlaylist(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                Intent broadcast_intent = new Intent();
                broadcast_intent.setAction("com.aldemex.freeonlinemusic.Radio242715.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast_intent.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(broadcast_intent);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Uses commit, which writes synchronously, so a readStatus call made after this returns sees
     * the new value.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.aldemex.freeonlinemusic.Radio242715.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Every failure broadcast shares one action; receivers tell the cases apart by the STATUS
     * extra and by whichever of filename and playlist id were passed.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent broadcast_intent = new Intent();
        broadcast_intent.setAction("com.aldemex.freeonlinemusic.Radio242715.PlaylistManager.broadcast.ERROR");
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_intent.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcast_intent.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.FILENAME", filename);
        if (playlist_id != null)
            broadcast_intent.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        broadcaster.sendBroadcast(broadcast_intent);
    }
}
