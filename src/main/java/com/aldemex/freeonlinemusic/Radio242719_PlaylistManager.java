/*
 * Runs playlist loading, expansion and saving as queued jobs on the IntentService worker thread,
 * and reports each outcome through local broadcasts. UI-thread callers build Intents such as
 * createLoadIntent's. They follow progress through readStatus, isLoading, isExpanding and
 * isSaving, which read the status that setStatus commits to shared preferences. A load stores its
 * result in the static loadedPlaylist. An expand job reads that playlist, adds tracks from four
 * string-array resources, replaces it and can then save it, while a save job writes whatever
 * loadedPlaylist holds, so a load must succeed before expand or save has anything to work on.
 * CANCEL is intercepted in onStartCommand on the main thread, because the worker is busy with the
 * job it would cancel.
 */
package com.aldemex.freeonlinemusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.aldemex.freeonlinemusic.Playlist.PlaylistBuilder;
import com.aldemex.freeonlinemusic.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio242719_PlaylistManager extends IntentService
{
    // The IntentService runs the playlist loader or persister code on a background
    // thread, while the static Intent creation methods are intended to be called
    // from the UI thread. The status is kept in shared preferences so that both
    // sides can read it.
    private static final String PREFERENCES =
            "com.aldemex.freeonlinemusic.Radio242719.PlaylistManager";
    /**
     * Key under which setStatus stores the PlaylistStatus name; readStatus treats an absent key as
     * UNKNOWN.
     */
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD =
            "com.aldemex.freeonlinemusic.Radio242719.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.aldemex.freeonlinemusic.Radio242719.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.aldemex.freeonlinemusic.Radio242719.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.aldemex.freeonlinemusic.Radio242719.PlaylistManager.action.CANCEL";

    /**
     * All broadcasts go through LocalBroadcastManager, so only receivers in this app's process get
     * them; each carries CATEGORY_DEFAULT plus some of the extras below.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.aldemex.freeonlinemusic.Radio242719.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.aldemex.freeonlinemusic.Radio242719.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.aldemex.freeonlinemusic.Radio242719.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.aldemex.freeonlinemusic.Radio242719.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.aldemex.freeonlinemusic.Radio242719.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the actions and broadcasts, so getActionPrefix does
     * not match them.
     */
    private static final String EXTRA_FILENAME =
            "com.aldemex.freeonlinemusic.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.aldemex.freeonlinemusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.aldemex.freeonlinemusic.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.aldemex.freeonlinemusic.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.aldemex.freeonlinemusic.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.aldemex.freeonlinemusic.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.aldemex.freeonlinemusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.aldemex.freeonlinemusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.aldemex.freeonlinemusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Used only when a LOAD intent lacks the max-age extra; 86400000 ms is 24 hours.
     * createLoadIntent always puts 0, which turns the age check off instead.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;


    // The most recently loaded or expanded playlist, shared with the calling code
    private static Playlist loadedPlaylist = null;
    /**
     * Copy of the last status passed to setStatus. It is volatile because onDestroy reads it on
     * the main thread while onHandleIntent writes it on the worker thread. broadcastError copies
     * it into its extra, so it must be set before each error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Only ever set to true, by a CANCEL intent, so for the rest of this instance's life a later
     * LOAD, or an EXPAND with a loaded playlist, is reported as cancelled.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager = null;
    /**
     * Hold the job in progress so the main thread can cancel it; each load or save makes a new
     * PlaylistLoader and each expansion a new PlaylistBuilder, replacing the previous one.
     */
    private volatile PlaylistLoader playlistLoader = null;
    private volatile PlaylistBuilder playlistExpander = null;


    // =========================================================================
    // Initialization Methods
    // =========================================================================

    // Default constructor used by the system to instantiate the service.
    public Radio242719_PlaylistManager()
    {
        super("Radio242719_PlaylistManager");
    }


    // =========================================================================
    // Initialization Methods
    // =========================================================================

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before any job runs, since every broadcast in this class goes through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy()
    {
        // While saving, the loader is left alone so a write in progress is not cut off when the
        // service is destroyed; otherwise a loader still reading or writing is told to stop.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting()))
            {
                playlistLoader.cancelState = PlaylistLoader.CancelState.CANCELLED;
            }
        }

        // An expansion that is running or still pending is cancelled whatever the status is.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }


    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // In this overridden method we process the CANCEL action so we can stop
        // the playlist loading or expansion, because we can get this action in
        // while the IntentService is in the middle of the other action code.
        if (intent != null)
        {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                // Cancel any running load or expansion and stop the service.
                cancelled = true;

                if (playlistLoader != null)
                {
                    playlistLoader.cancelState = PlaylistLoader.CancelState.CANCELLED;
                }

                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }

                // stopSelf() without a start id stops the service outright, which leads to
                // onDestroy and its cancel calls.
                stopSelf();
            }
        }

        // The CANCEL intent is still handed to IntentService and queued like any other; if it
        // reaches onHandleIntent it is ignored there.
        return super.onStartCommand(intent, flags, startId);
    }


    // =========================================================================
    // Intent Creation Methods
    // =========================================================================

    // Builds the Intent that loads the given playlist file regardless of its age.
    /*package*/ static Intent createLoadIntent(
            Context context, String filename)
    {
        // The explicit component makes the intent start this service; ACTION_LOAD selects the load
        // branch of onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Radio242719_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }


    // =========================================================================
    // Intent Call Implementation Methods
    // =========================================================================

    private Playlist loadPlaylist(String filename, long maxAge)
    {
        // Returns null when the file is missing, unreadable or stale, each with its own status. If
        // the loader reports cancellation, status stays as the caller set it (LOADING).
        Playlist playlist = null;
        // Kept in the field rather than a local so onStartCommand and onDestroy can cancel this
        // read from the main thread.
        playlistLoader = new PlaylistLoader();

        if (playlistLoader != null)
        {
            try
            {
                final long now = System.currentTimeMillis();

                // The header is read first so its timestamp can be checked against maxAge before
                // readPlaylist is called.
                playlistLoader.readHeader(this, filename);
                // A header error leaves playlist null and skips the block below, so onHandleIntent
                // broadcasts NOT_LOADED with ERROR_LOADING.
                if (playlistLoader.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);

                if (! playlistLoader.isCancelled() && ! playlistLoader.hasError())
                {
                    // Example: with maxAge 86400000 and a timestamp 3600000 ms before now, age is
                    // 3600000, within range, so the playlist is read and marked FRESH. A timestamp
                    // later than now gives a negative age and, with maxAge above zero, STALE.
                    final long age = now - playlistLoader.timestamp;

                    // Only use the stored playlist if it is not older than
                    // maxAge; a maxAge of zero or less accepts any age.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge))
                    {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Runs on this worker thread, before onHandleIntent sends the LOADED
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }

            }
            catch (FileNotFoundException e)
            {
                // A missing file is kept apart from other read failures, so receivers of
                // NOT_LOADED can see NOT_FOUND in the status extra.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    private void savePlaylist(Playlist playlist, String filename)
    {
        // With nothing to save or a null or empty filename, this fails at once with ERROR_SAVING
        // and an error broadcast that carries the filename when it is not null.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            // SAVING is set before the writer is stored, so onDestroy, which checks status first,
            // does not cancel this write.
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new PlaylistLoader(playlist);

            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.writePlaylist(this, filename);
                    // SAVED is committed before the broadcast, so receivers that call readStatus
                    // see the final state.
                    setStatus(PlaylistStatus.SAVED);

                    // Create an Intent to broadcast to notify other components of a
                    // successful persistence of the playlist.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }


    // =========================================================================
    // Accessor Methods
    // =========================================================================

    private void setStatus(PlaylistStatus newStatus)
    {
        // The field serves broadcastError and onDestroy in this process; the preference copy
        // serves callers polling through readStatus.
        status = newStatus;

        // We use shared preferences to store state that needs to be shared
        // between this IntentService and the calling code
        SharedPreferences preferences =
                getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString(PREF_STATUS, newStatus.name());
                // commit() writes synchronously, so the new status is stored before the job moves
                // on to its next step.
                editor.commit();
            }
        }
    }


    /*package*/ static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // We use shared preferences to store state that needs to be shared
        // between this IntentService and the calling code
        SharedPreferences preferences =
                contextWrapper.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains(PREF_STATUS))
        {
            // valueOf needs an exact PlaylistStatus constant name; setStatus only stores name(),
            // so values written by this class parse.
            status = PlaylistStatus.valueOf(
                    preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }


    /*package*/ static boolean isLoading(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        // An expansion counts as loading, so a caller waiting for a usable playlist keeps waiting
        // through the expand step.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    /*package*/ static boolean isExpanding(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }


    /*package*/ static boolean isSaving(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as saving, since an expand job with the save flag ends by saving
        // the expanded playlist.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /*package*/ static Playlist getLoadedPlaylist()
    {
        // Static, so it outlives this service instance; EXPAND and SAVE jobs work on it, and it
        // stays null until a load succeeds or setLoadedPlaylist is called.
        return loadedPlaylist;
    }


    /*package*/ static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }


    public static String getActionPrefix()
    {
        // Matches the start of every action and broadcast name above but not the extra keys, so a
        // receiver can test an action with startsWith.
        return "com.aldemex.freeonlinemusic.Radio242719.PlaylistManager.";
    }


    // =========================================================================
    // Event Handling Methods
    // =========================================================================

    /*
     * Broadcasts the current status as an error, with the filename and the
     * playlist id when they are known.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // Null arguments are left out, so receivers must allow for either extra being absent.
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }


    // =========================================================================
    // IntentService Overridden Methods
    // =========================================================================

    /**
     * Handles the load, expand and save actions on the background thread.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is committed before the extras are checked, so a poller sees the job as
                // busy from the start.
                setStatus(PlaylistStatus.LOADING);
                String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);

                // A missing or empty filename never reaches loadPlaylist; when it was null the
                // error broadcast has no filename extra.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Any of three cancel signals beats the load result: the service flag, the
                    // loader's own state, or an expander left in the field by an earlier EXPAND
                    // job that was cancelled.
                    if (! cancelled &&
                            (playlistLoader == null || ! playlistLoader.isCancelled()) &&
                            (playlistExpander == null || ! playlistExpander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            // Create an Intent to broadcast to notify other components of a
                            // successful load of the playlist.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast, so a receiver calling
                            // getLoadedPlaylist gets the playlist whose id is in the extra.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else
                        {
                            // Create an Intent to broadcast to notify other components of a
                            // failed load of the playlist.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // Replaces whatever status loadPlaylist set, since a cancelled load's
                        // result is dropped even when the playlist was read.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // EXPANDING is set before anything is checked, so isLoading and isSaving report
                // true for the whole job.
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the playlist left by the last successful load or expansion; without one
                // the job ends with ERROR_EXPANDING and an error broadcast carrying no ids.
                Playlist playlist = getLoadedPlaylist();
                String playlistId = null;

                if (playlist != null)
                {
                    playlistId = playlist.id;
                    Playlist expandedPlaylist = null;

                    // All four resource ids default to 0, which names no resource, so the caller
                    // must supply each of them.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than empty; a null filename
                    // passes this test and is then rejected by savePlaylist with ERROR_SAVING.
                    boolean saveAfterExpanding = ! "".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // If we have been cancelled, then don't attempt an
                    // expansion, and announce that we are outta there.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();

                        if (resources != null)
                        {
                            // The new builder gets the loaded playlist's id and name, and below
                            // its folder and modes, so the expansion carries these settings over.
                            playlistExpander = new PlaylistBuilder(playlist.id, playlist.name);

                            if (playlistExpander != null)
                            {
                                // The four arrays are read from app resources and passed to
                                // addTracks in this order: files, titles, descriptions, track
                                // types.
                                String[] persistedFiles =
                                        resources.getStringArray(filesResId);
                                String[] persistedTitles =
                                        resources.getStringArray(titlesResId);
                                String[] persistedDescriptions =
                                        resources.getStringArray(descriptionsResId);
                                String[] persistedTrackTypes =
                                        resources.getStringArray(trackTypesResId);

                                playlistExpander.folder = playlist.folder;
                                playlistExpander.expandMode = playlist.expandMode;
                                playlistExpander.shuffleMode = playlist.shuffleMode;
                                playlistExpander.repeatMode = playlist.repeatMode;
                                expandedPlaylist =
                                        playlistExpander.addTracks(persistedFiles, persistedTitles,
                                                persistedDescriptions, persistedTrackTypes)
                                                .build();
                            }
                        }
                    }

                    // Check to see if we weren't cancelled in the middle of
                    // the playlist expansion.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast and before any save, all on
                        // this worker thread.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null)
                        {
                            // Create an Intent to broadcast to notify other components of a
                            // successful expansion of the playlist.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the shared playlist means a later SAVE job writes the
                            // expanded version.
                            loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding)
                        {
                            // Runs after the EXPANDED broadcast, so status moves from EXPANDED to
                            // SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the last load or expansion left in loadedPlaylist; with none,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlist = getLoadedPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand().
            }
        }
    }
}
