/*
 * Runs playlist work (load from a file, expand with tracks from string-array resources, save to a
 * file, cancel) one request at a time on the IntentService worker thread, and reports each outcome
 * through local broadcasts. The last loaded or expanded playlist is kept in a static field, so an
 * expand or save works on whatever an earlier load or expand left there. Every step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static status helpers
 * can query progress from another component through a context. Cancellation arrives through
 * onStartCommand, which flags the service and the active loader or builder before the cancel
 * intent reaches the queue.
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
 * {@link Radio242710_PlaylistManager} is an {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio242710_PlaylistManager extends IntentService {
	/**
	 * Actions this service accepts; onHandleIntent dispatches on them.
	 */
	private static final String ACTION_LOAD = "com.aldemex.freeonlinemusic.Radio242710.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.aldemex.freeonlinemusic.Radio242710.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.aldemex.freeonlinemusic.Radio242710.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.aldemex.freeonlinemusic.Radio242710.PlaylistManager.action.CANCEL";

	/**
	 * Actions of the local broadcasts sent back to listeners.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.aldemex.freeonlinemusic.Radio242710.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.aldemex.freeonlinemusic.Radio242710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.aldemex.freeonlinemusic.Radio242710.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.aldemex.freeonlinemusic.Radio242710.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.aldemex.freeonlinemusic.Radio242710.PlaylistManager.broadcast.ERROR";

	/**
	 * Intent extra keys; note they use a different prefix from the action and broadcast names.
	 */
	private static final String EXTRA_FILENAME = "com.aldemex.freeonlinemusic.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.aldemex.freeonlinemusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.aldemex.freeonlinemusic.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.aldemex.freeonlinemusic.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.aldemex.freeonlinemusic.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.aldemex.freeonlinemusic.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.aldemex.freeonlinemusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.aldemex.freeonlinemusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.aldemex.freeonlinemusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preferences file and key under which the current status name is persisted.
	 */
	private static final String STATUS_PREFERENCES = "com.aldemex.freeonlinemusic.Radio242710.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	/**
	 * One day, used as the default maximum playlist age when a load intent carries no age extra.
	 */
	private static final long MILLISECS_PER_DAY = 86400000L;

	/**
	 * Static so it outlives a single service instance; set after a successful load or expansion
	 * and read by the expand and save actions.
	 */
	private static Playlist sharedPlaylist = null;
	/**
	 * Mirrors the last value passed to setStatus; broadcasts report its name and onDestroy checks
	 * it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Local Broadcast
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent and
	 * loadPlaylist read them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;

	public Radio242710_PlaylistManager() {
		super("Radio242710_PlaylistManager");
	}

	/**
	 * Builds an intent that loads the playlist from the given file without checking its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio242710_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the staleness check, so any readable file is
		// accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	@Override
	public void onCreate() {
		super.onCreate();

		// Get the manager for intents that are broadcast locally
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing age extra defaults to one day, unlike createLoadIntent, which passes
				// 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
				// A null or empty filename fails at once with ERROR_LOADING and an error
				// broadcast; nothing is read.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation can be recorded on the service flag, the loader or the builder, so
				// all three are checked before the result is trusted.
				if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
					// Playlist loading has been cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				} else {
					if (playlist != null) {
						// Broadcast an Intent containing the playlist id
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast, so a receiver
						// calling getSharedPlaylist gets the new one.
						sharedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on the playlist from a previous load or expansion; without one
				// it reports ERROR_EXPANDING.
				Playlist prevPlaylist = sharedPlaylist;
				if (prevPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = prevPlaylist.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag set and a filename that is not empty; a null filename
				// still passes this test, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !("".equals(filename)) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, prevPlaylist.id);
					return;
				} else if (prevPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The new playlist keeps the previous id and name and, just below, its
						// folder and expand, shuffle and repeat modes; only the tracks come from
						// the four string-array resources.
						builder = new Playlist.PlaylistBuilder(prevPlaylist.id, prevPlaylist.name);
						if (builder != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							Playlist.PlaylistBuilder playlistBuilder = builder;
							playlistBuilder.folder = prevPlaylist.folder;
							playlistBuilder.expandMode = prevPlaylist.expandMode;
							playlistBuilder.shuffleMode = prevPlaylist.shuffleMode;
							playlistBuilder.repeatMode = prevPlaylist.repeatMode;
							playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// The builder is cancelled from onStartCommand or onDestroy, so it is checked
				// after building rather than before.
				if (builder != null && builder.isCancelled()) {
					// Playlist expansion has been cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the expanded playlist before listeners get the
					// broadcast.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						// Broadcast an Intent containing the playlist id
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						sharedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is currently shared; if none exists, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(sharedPlaylist, filename);
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here: onStartCommand already acted on the cancel when the intent
				// arrived.
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService queues intents and handles them one by one, so a cancel handled in
		// onHandleIntent would only run after the current job. Checking it here, on arrival, flags
		// the running loader and builder right away.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on and queued; onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Matches the start of the ACTION_ and BROADCAST_ names, though not the EXTRA_ keys.
	 */
	public static String getActionPrefix() {
		return "com.aldemex.freeonlinemusic.Radio242710.PlaylistManager.";
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, is not found or hits an I/O error.
	 * Status is set for all but a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long curTimeMillis = System.currentTimeMillis();
				// The header gives the timestamp used for the age check, so it is read before the
				// track data.
				loader.readHeader(this, filename);
				if (loader.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasError()) {
					// Loading was cancelled or failed
					return null;
				}
				// The current time is taken before reading the header. Example: with a max age of
				// one day (86,400,000 ms) and a timestamp 90,000,000 ms old, the playlist is
				// STALE; a timestamp in the future gives a negative age and is also STALE.
				long playlistAgeMillis = curTimeMillis - loader.timestamp;
				if (maxAgeMillis > 0) {
					if (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis) {
						// Do not load an out of date playlist
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// Only reached when reading succeeded; AudioService gets the playlist before
				// onHandleIntent broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The field is replaced so that a cancel or onDestroy can reach the loader that is
		// writing.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.writePlaylist(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			localBroadcastManager.sendBroadcast(intent);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Reads the persisted status so other components can check progress without a reference to the
	 * service; it returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(STATUS_PREFERENCES, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(STATUS_KEY)) {
				playlistStatus = PlaylistStatus.valueOf(
						sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return playlistStatus;
	}

	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		// commit writes synchronously, so the status is stored by the time the next step or
		// broadcast happens and readStatus sees it.
		SharedPreferences sharedPreferences = getSharedPreferences(STATUS_PREFERENCES, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, playlistStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Listeners get the current status name so they can tell which failure or cancel occurred; the
	 * filename and playlist id are added only when known.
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
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * These helpers compare the persisted status, so they reflect the last step recorded, even
	 * after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise a loader that is still reading or
		// writing is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isReading() || loader.isWriting()) {
					loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
				}
			}
		}
		// A builder still running or pending is cancelled so the expand path sees isCancelled and
		// reports CANCELLED_EXPANDING.
		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}
}
