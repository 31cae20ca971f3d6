/*
 * Keeps an in-memory map of audio entries keyed by source URI, saved under a cache file name, and
 * drives the helper services FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater with intents. The public methods start those services, and four inner
 * receivers handle their reply broadcasts: they update the map, rebroadcast AudioCache events and
 * adjust the download counters. activeDownloads and pendingDownloads track downloads in flight.
 * When the count falls to zero, the service saves if lastChangeTime is later than lastSaveTime,
 * then leaves the foreground. savingFileName, loadingFileName and queuedFileName make each reply
 * count only when it names the file being saved or loaded, and they let a queued load start once a
 * save ends.
 */
package com.aldemex.freeonlinemusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.aldemex.freeonlinemusic.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController {
    /**
     * Static registry of maps by cache file name, shared by every instance and created lazily by
     * putCache. It is a ConcurrentHashMap, so it can be read and written from more than one
     * thread. startSaver and mergeAndRemove register or look up maps here by name.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;
    /**
     * A null or empty name is ignored. A null cache removes the name instead of storing it, so
     * putCache("a", null) drops the entry for "a".
     */
    public static void putCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<>();
            }
            if (audioCacheMaps != null) {
                if (cache != null)
                    audioCacheMaps.put(fileName, cache);
                else audioCacheMaps.remove(fileName);
            }
        }
    }
    /**
     * Returns null for a null or empty name, when putCache has never created the registry, or when
     * nothing is registered under the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        AudioCacheMap cache = null;
        if (fileName != null && fileName.length() > 0) {
            if (audioCacheMaps != null)
                cache = audioCacheMaps.get(fileName);
        }
        return cache;
    }
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file the saver is writing, or "" when no save is running. Saver replies for any
     * other name are ignored, and startSaver will not start a second save of the same name.
     */
    private String savingFileName;
    /**
     * Name of the file the loader is reading, or "" when idle. loadFile skips a request for this
     * same name, and loader replies for other names are ignored except in the merge case.
     */
    private String loadingFileName;
    /**
     * File to load once the current save finishes; every saver reply (saved, cancelled or error)
     * starts it and then clears this back to "".
     */
    private String queuedFileName = "";
    /**
     * Name under which cacheMap is saved. It is sent to FileDownloader as AUDIO_CACHE_FILENAME, so
     * a reply carrying this name belongs to the current map.
     */
    private String currentFileName = "";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private CacheController.StatusListener callback;
    /**
     * Number of downloads this service is waiting on. It is raised by download and lowered by
     * terminal replies, and clamped at zero. Reaching zero triggers saveIfChanged and
     * stopForeground.
     */
    private int activeDownloads;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Keys with a download in flight. It is reset to null whenever it becomes empty, so every
     * reader checks for null first, as isPending does.
     */
    private Set<String> pendingDownloads;
    /**
     * Time of the last map change or load. hasUnsavedChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Time the saver last reported success for currentFileName.
     */
    private long lastSaveTime;
    /**
     * Turns the map's delete result for an entry into a DELETED broadcast on success, or an ERROR
     * broadcast with a readable message on failure.
     */
    private AudioCacheMap.CacheMapListener mapListener = new AudioCacheMap.CacheMapListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean isSuccess) {
            if (isSuccess)
                broadcastDeleted(key, path);
            else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Starts with only the delete listener; onCreate attaches statusListener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Every state change of the map stamps lastChangeTime, which makes the next saveIfChanged
     * actually save. The change is also broadcast and, when a callback is set, passed to it.
     */
    private CacheController.StatusListener statusListener = new CacheController.StatusListener() {
        @Override
        public final void onStatusChanged(String fileName, CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fileName, status);
            if (callback != null)
                callback.onStatusChanged(fileName, status);
        }
    };
    /**
     * Handles FileDownloader replies. A reply concerns this service when its AUDIO_CACHE_FILENAME
     * equals currentFileName or when the current map already tracks its URI; every other reply is
     * dropped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean decrCount;
            String action = intent.getAction();
            String cacheFile = intent.getStringExtra("com.aldemex.freeonlinemusic.extra.AUDIO_CACHE_FILENAME");
            // False for a reply with no cache file name, so such replies depend on isTracked
            // alone.
            boolean matchesCurrentFile = cacheFile != null && cacheFile.equals(currentFileName);
            if ("com.aldemex.freeonlinemusic.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.aldemex.freeonlinemusic.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    // Only downloads that belong to the current map change its state.
                    if (matchesCurrentFile || cacheMap.isTracked(from)) {
                        String to = intent.getStringExtra("com.aldemex.freeonlinemusic.extra.TO_PATH");
                        cacheMap.setState(from, CacheItem.CacheState.DOWNLOADING);
                        // Marks the key as in flight, so a later DOWNLOADED, CANCELLED or ERROR
                        // reply for it lowers activeDownloads.
                        trackPending(from);
                        broadcastDownloading(from, to);
                    }
                }
            }
            // The entry is flagged as downloaded and moved to DOWNLOADED before any listener hears
            // about it.
            if ("com.aldemex.freeonlinemusic.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.aldemex.freeonlinemusic.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (matchesCurrentFile || cacheMap.isTracked(from)) {
                        String to = intent.getStringExtra("com.aldemex.freeonlinemusic.extra.TO_PATH");
                        cacheMap.setDownloaded(from, true);
                        cacheMap.setState(from, CacheItem.CacheState.DOWNLOADED);
                        // The downloader echoes the AUTOPLAY flag and PendingIntent given by
                        // download. A cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.aldemex.freeonlinemusic.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.aldemex.freeonlinemusic.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the key is removed from pendingDownloads, because
                        // isPending would return false afterwards.
                        decrCount = matchesCurrentFile || isPending(from);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(from, to);
                        if (decrCount) {
                            activeDownloads--;
                            // Once the last download ends, the map is saved if it changed and the
                            // foreground notification is removed. The clamp keeps an extra reply
                            // from pushing the count below zero.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // When the reply names the current file, the in-memory map already holds the
                    // result.
                    if (matchesCurrentFile)
                        return;

                    // From here on the download was made for a different cache file, which this
                    // service does not hold. AudioCacheUpdater is asked to record it in that file
                    // by name.
                    String to = intent.getStringExtra("com.aldemex.freeonlinemusic.extra.TO_PATH");
                    if (cacheFile != null && cacheFile.length() > 0 && to != null && to.length() > 0) {
                        // Carries every extra of the downloader's reply, including any autoplay
                        // data, then sets the file, key and path the updater needs. The updater
                        // answers with an AudioCacheUpdater broadcast.
                        Intent svcIntent = new Intent("com.aldemex.freeonlinemusic.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            svcIntent.putExtras(intent.getExtras());
                        }
                        svcIntent.putExtra("com.aldemex.freeonlinemusic.extra.AUDIO_CACHE_FILENAME", cacheFile);
                        svcIntent.putExtra("com.aldemex.freeonlinemusic.extra.KEY", from);
                        svcIntent.putExtra("com.aldemex.freeonlinemusic.extra.PATH", to);
                        ContextCompat.startForegroundService(AudioCacheService.this, svcIntent);
                    }
                }
                return;
            }
            // Updates the single download notification. With TOTAL_BYTES 4000000 and
            // PROGRESS_BYTES 1000000, the bar shows a quarter. Both values are cast to int for
            // setProgress.
            if ("com.aldemex.freeonlinemusic.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.aldemex.freeonlinemusic.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (matchesCurrentFile || cacheMap.isTracked(from)) {
                        long loaded = intent.getLongExtra("com.aldemex.freeonlinemusic.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.aldemex.freeonlinemusic.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.aldemex.freeonlinemusic.extra.TO_PATH");
                        // Shows only the last path segment, so "/data/cache/song.mp3" appears as
                        // "song.mp3".
                        String fileName = toPath != null ? fileNameOf(toPath) : "";
                        NotificationCompat.Builder builder = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) loaded, false);
                        Notification notification = builder.build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }
            // A cancelled download keeps its entry in CANCELLED state. The counter drops only when
            // the key was pending or the reply names the current file.
            if ("com.aldemex.freeonlinemusic.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.aldemex.freeonlinemusic.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (matchesCurrentFile || cacheMap.isTracked(from)) {
                        cacheMap.setState(from, CacheState.CANCELLED);
                        decrCount = matchesCurrentFile || isPending(from);
                        if (decrCount) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            // The downloader's own message is passed on when present; otherwise a generic error is
            // broadcast.
            if ("com.aldemex.freeonlinemusic.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.aldemex.freeonlinemusic.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (matchesCurrentFile || cacheMap.isTracked(from)) {
                        cacheMap.setState(from, CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.aldemex.freeonlinemusic.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(errorMessage);
                        } else {
                            broadcastError();
                        }
                        // Same counting rule as for cancellation: an error ends the download for
                        // the counter.
                        decrCount = matchesCurrentFile || isPending(from);
                        if (decrCount) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Handles AudioCacheSaver replies for the file in savingFileName only. Each outcome clears
     * savingFileName and then starts any queued load, so a load never overlaps the save that came
     * before it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.aldemex.freeonlinemusic.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.aldemex.freeonlinemusic.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only a successful save of the current file moves lastSaveTime, so after a
                    // cancelled or failed save, or a save of another file, hasUnsavedChanges()
                    // still reports true.
                    if (fileName.equals(currentFileName)) lastSaveTime = System.currentTimeMillis();
                    // Listeners hear of the save before any queued load starts.
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
            // A cancelled save leaves lastSaveTime as it was.
            if ("com.aldemex.freeonlinemusic.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.aldemex.freeonlinemusic.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
            // A failed save broadcasts a generic error and still lets the queued load proceed.
            if ("com.aldemex.freeonlinemusic.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.aldemex.freeonlinemusic.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Starts a save of currentFileName only when a change came after the last successful save. The
     * save runs in another service, so this returns at once.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
             long now = System.currentTimeMillis();
            save(currentFileName);
        }
    }
    /**
     * Handles AudioCacheUpdater replies, which report downloads recorded into cache files other
     * than the current one. Only keys still in pendingDownloads lower activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.aldemex.freeonlinemusic.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.aldemex.freeonlinemusic.extra.KEY");
                // A reply without a key is ignored entirely, so no autoplay happens for it either.
                if (key == null || key.length() <= 0) return;
                String path = intent.getStringExtra("com.aldemex.freeonlinemusic.extra.PATH");
                if (intent.getBooleanExtra("com.aldemex.freeonlinemusic.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.aldemex.freeonlinemusic.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                // A pending key gets the same end-of-download handling as a DOWNLOADED reply from
                // the downloader. Any other key is only announced as downloaded.
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(key, path);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                    return;
                }
                return;
            }
            // A cancelled update ends the pending download for the counter but sends no broadcast.
            if ("com.aldemex.freeonlinemusic.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.aldemex.freeonlinemusic.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            // An update error is handled like cancellation: the counter drops for a pending key
            // and nothing is broadcast.
            if ("com.aldemex.freeonlinemusic.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.aldemex.freeonlinemusic.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Handles AudioCacheLoader replies. Replies with MERGE_AND_DELETE set come from mergeAndDelete
     * and are routed to the merge path; the others finish a normal load of the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.aldemex.freeonlinemusic.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.aldemex.freeonlinemusic.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeDelete = intent.getBooleanExtra("com.aldemex.freeonlinemusic.extra.MERGE_AND_DELETE", false);
                    if (mergeDelete) {
                        // Broadcasts LOADED only when a map was registered under the merged file
                        // name; otherwise nothing is announced.
                        if (mergeAndRemove(fileName)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                        return;
                    }
                    // A normal load is accepted only for the current file.
                    if (fileName.equals(currentFileName)) {
                        // loadingFileName still holds this name here, so if setCurrentFile finds
                        // no registered map, its call to loadFile is skipped instead of starting a
                        // second loader. Clearing loadingFileName only afterwards keeps that guard
                        // in place.
                        setCurrentFile(fileName, true);
                        if (fileName.equals(queuedFileName)) queuedFileName = "";
                        // Counts the load as a change, so the merged result is saved at the next
                        // saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
                return;
            }
            if ("com.aldemex.freeonlinemusic.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.aldemex.freeonlinemusic.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
                return;
            }
            // When a merge source is missing, it is flagged in preferences so that mergeAndDelete
            // does not ask the loader for it again.
            if ("com.aldemex.freeonlinemusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.aldemex.freeonlinemusic.extra.FILENAME");
                boolean mergeDelete = intent.getBooleanExtra("com.aldemex.freeonlinemusic.extra.MERGE_AND_DELETE", false);
                if (mergeDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                // A missing file for a normal load is reported as a generic error, and loading is
                // marked idle.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }
            if ("com.aldemex.freeonlinemusic.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.aldemex.freeonlinemusic.extra.FILENAME");
                boolean mergeDelete = intent.getBooleanExtra("com.aldemex.freeonlinemusic.extra.MERGE_AND_DELETE", false);
                // Loader errors during a merge are dropped without a broadcast and without a
                // not-found flag, so the merge may be tried again later.
                if (mergeDelete)
                    return;
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Stores the flag in the private preferences file "AudioCacheService" under "notfound_" plus
     * the name. apply writes it in the background. A null or empty name writes nothing.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences cachePrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (cachePrefs != null) {
                SharedPreferences.Editor editor = cachePrefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map in the static registry under the name before starting AudioCacheSaver, and
     * records the name in savingFileName. A request for the name already being saved, a null map
     * or an empty name is ignored.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
            Intent svcIntent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCache(fileName, cache);
            svcIntent.putExtra("com.aldemex.freeonlinemusic.extra.FILENAME", fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(AudioCacheService.this, svcIntent);
        }
    }
    /**
     * With no map registered under fileName, a fresh map is registered and the file is loaded into
     * it. Otherwise the registered map is adopted. Its listeners are rewired so its events reach
     * this service. Either way it absorbs the old map only when merge is set and the two are
     * different objects.
     */
    private void setCurrentFile(String fileName, boolean merge) {
        AudioCacheMap newCache = AudioCacheService.getCache(fileName);
        if (newCache == null) {
            AudioCacheMap oldCache = cacheMap;
            // The fresh map takes the delete listener in its constructor, but its status listener
            // must be set separately.
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            if (merge && oldCache != null) cacheMap.merge(oldCache);
            AudioCacheService.putCache(fileName, cacheMap);
            // The loader's LOADED reply later comes back to setCurrentFile for this same name.
            loadFile(fileName);
        } else {
            newCache.mapListener = mapListener;
            newCache.statusListener = statusListener;
            if (merge && cacheMap != null && newCache != cacheMap)
                newCache.merge(cacheMap);
            cacheMap = newCache;
        }
        currentFileName = fileName;
    }

    /**
     * True only when a change came strictly after the last save. For example, lastChangeTime 1500
     * and lastSaveTime 1200 give true; equal times give false.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }
    /**
     * Only a file other than the current one, with a map registered under its name, is merged.
     * That map absorbs the current map, takes over as cacheMap under currentFileName, and its own
     * file is deleted, flagged not found and unregistered. Returns true only in that case.
     */
    private boolean mergeAndRemove(String fileName) {
        boolean done = false;
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(currentFileName)) {
                AudioCacheMap cacheFile = AudioCacheService.getCache(fileName);
                if (cacheFile != null) {
                    done = true;
                    if (cacheFile != null) {
                        // Rewires the adopted map so its deletions and state changes reach this
                        // service.
                        cacheFile.mapListener = mapListener;
                        cacheFile.statusListener = statusListener;
                        if (cacheFile != cacheMap && cacheMap != null) cacheFile.merge(cacheMap);
                        cacheMap = cacheFile;
                        // The merged map now stands for the current file, so a later save writes
                        // it under currentFileName.
                        AudioCacheService.putCache(currentFileName, cacheMap);
                    }

                    // Resolves the name inside the app's private files directory.
                    File file = getFileStreamPath(fileName);
                    String cachePathName = file.getAbsolutePath();
                    if (file.exists()) {
                        // The deletion runs in the background, and its result is not reported.
                        FileDeleteTask fileDeleter =  new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onDeleted(boolean isSuccess) {

                            }
                        });
                        fileDeleter.execute(cachePathName);
                    }
                    // Flags the file as gone, so mergeAndDelete skips it from now on.
                    markNotFound(this, fileName);

                    if (fileName != null && fileName.length() > 0) {
                        if (audioCacheMaps != null) {
                            audioCacheMaps.remove(fileName);
                        }
                    }

                }
            }
        }
        return done;
    }
    /**
     * Creates one builder, on the "audio_cache" channel made in onCreate, and reuses it. download
     * and the progress handler each set the content text on this shared builder before building.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * Returns the text after the last '/'. The last '\' is used only when the path has no '/', and
     * a path with neither is returned unchanged; for example "C:\a\b.mp3" gives "b.mp3".
     */
    private static String fileNameOf(String filePath) {
        if (filePath == null) return "";
        int beginIndex = filePath.lastIndexOf('/');
        if (beginIndex < 0)
            beginIndex = filePath.lastIndexOf('\\');
        if (beginIndex >= 0) {
            filePath = filePath.substring(beginIndex + 1);
        }
        return filePath;
    }

    /**
     * Sends a generic ERROR broadcast whose FILE extra is empty, so receivers cannot tell which
     * file failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.aldemex.freeonlinemusic.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.aldemex.freeonlinemusic.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    // Sends the message in the FILE extra of an error broadcast.
    private void broadcastErrorMessage(String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.aldemex.freeonlinemusic.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.aldemex.freeonlinemusic.extra.FILE", errorMessage);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The status is sent by its enum name, for example "DOWNLOADING", so receivers parse it back
     * by name.
     */
    private void broadcastStatusChange(String fileName, CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.aldemex.freeonlinemusic.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.aldemex.freeonlinemusic.extra.STATUS", status.name());
        intent.putExtra("com.aldemex.freeonlinemusic.extra.FILE", fileName);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastDownloading(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.aldemex.freeonlinemusic.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.aldemex.freeonlinemusic.extra.FROM_URI", from);
        intent.putExtra("com.aldemex.freeonlinemusic.extra.TO_PATH", to);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.aldemex.freeonlinemusic.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.aldemex.freeonlinemusic.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Saves the current map under the given name, whichever file that name stands for.
     */
    private void save(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * Creates the set on first use; adding a key already present changes nothing.
     */
    private void trackPending(String key) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }
    /**
     * A null or empty name, or the name already being loaded, starts nothing. A matching queued
     * name is cleared because this request covers it.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.aldemex.freeonlinemusic.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(intent);
                if (fileName.equals(queuedFileName)) queuedFileName = "";
            }
        }
    }

    /**
     * Set in onCreate; every broadcast method depends on it.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Does nothing once onDestroy has cleared cacheMap, like the other setters below.
     */
    public final void setProgress(String key, int percent) {
        if (cacheMap != null)
            cacheMap.setProgress(key, percent);
    }
    public final void setStatus(String key, CacheState status) {
        if (cacheMap != null)
            cacheMap.setState(key, status);
    }

    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.aldemex.freeonlinemusic.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.aldemex.freeonlinemusic.extra.FROM_URI", from);
        intent.putExtra("com.aldemex.freeonlinemusic.extra.TO_PATH", to);
        broadcaster.sendBroadcast(intent);
    }
    /**
     * Changes only the downloaded flag; the entry's state is left as it is.
     */
    public final void setDownloadedFlag(String key, boolean downloaded) {
        if (cacheMap != null)
            cacheMap.setDownloaded(key, downloaded);
    }

    /**
     * Returns true without counting again when the key is already pending. With reload false, an
     * entry whose file still exists is reported as ALREADY_IN_CACHE, and played when autoPlay is
     * set, and no download starts. An entry whose file is missing is downloaded again. Returns
     * false when there is no map, the key is null or empty, or NetworkState reports no connection.
     */
    public final boolean download(String key, boolean reload, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPending(key)) {
            // Download already in progress.
            return true;
        }
        // The notification is built up front with empty text so startForeground below can show it;
        // the progress handler later fills in the file name.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        if (cacheMap != null && key != null && key.length() > 0) {
            // A reload skips this check and always downloads again.
            if (!reload && cacheMap.contains(key)) {
                String path = cacheMap.getPath(key);
                File file = new File(path);
                if (file.exists()) {
                    cacheMap.setState(key, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.aldemex.freeonlinemusic.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.aldemex.freeonlinemusic.extra.FROM_URI", key);
                    intent.putExtra("com.aldemex.freeonlinemusic.extra.TO_PATH", path);
                    broadcaster.sendBroadcast(intent);
                    if (autoPlay && autoPlayIntent != null) {
                        try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                    return true;
                }
            }
            // When offline, this returns false before the entry is queued, so the map is not
            // touched.
            if (!NetworkState.isConnected()) return false;
            // QUEUED lets cancelDownload cancel the entry before the downloader reports
            // DOWNLOADING.
            cacheMap.setState(key, CacheState.QUEUED);
            (new File(cacheMap.getDirectory())).mkdirs();
            // The entry's path becomes its temporary download path, and that same path is sent as
            // TO_PATH.
            String path = cacheMap.getTempPath(key);
            cacheMap.setPath(key, path);
            Intent svcIntent = new Intent(this, FileDownloader.class);
            svcIntent.putExtra("com.aldemex.freeonlinemusic.extra.FROM_URI", key);
            svcIntent.putExtra("com.aldemex.freeonlinemusic.extra.TO_PATH", cacheMap.getPath(key));
            // Asks for audio content and rejects text/html replies, which the downloader treats as
            // unacceptable.
            svcIntent.putExtra("com.aldemex.freeonlinemusic.extra.ACCEPT_HEADER", "audio/*");
            svcIntent.putExtra("com.aldemex.freeonlinemusic.extra.AUTOPLAY", autoPlay);
            // Tags the request with the current cache file, so replies can be matched to this map
            // even after switchCache.
            svcIntent.putExtra("com.aldemex.freeonlinemusic.extra.AUDIO_CACHE_FILENAME", currentFileName);
            svcIntent.putExtra("com.aldemex.freeonlinemusic.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoPlayIntent != null) {
                svcIntent.putExtra("com.aldemex.freeonlinemusic.extra.AUTOPLAY_INTENT", autoPlayIntent);
            }
            // OVERWRITE is always false here, whatever the caller passed as reload.
            svcIntent.putExtra("com.aldemex.freeonlinemusic.extra.OVERWRITE", false);
            ArrayList<String> badMimeTypes = new ArrayList<>();
            badMimeTypes.add("text/html");
            svcIntent.putStringArrayListExtra("com.aldemex.freeonlinemusic.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
            // Counted only once the downloader starts: every terminal reply decrements it.
            activeDownloads++;
            // The service enters the foreground with the download notification before the
            // downloader starts.
            startForeground(R.id.audio_download_notification, notification);
            startService(svcIntent);
            // Added after startService, so a second call for the same key returns true at the top
            // without starting again.
            trackPending(key);
            return true;
        }
        return false;
    }
    /**
     * Sends the URI and the deleted path, using the same extras as the download broadcasts.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.aldemex.freeonlinemusic.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.aldemex.freeonlinemusic.extra.FROM_URI", key);
        intent.putExtra("com.aldemex.freeonlinemusic.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }
    /**
     * Asks AudioCacheLoader to read another cache file so that it can be merged into the current
     * one and deleted. fileName must be non-null. Files flagged not found, and the current file,
     * are skipped. The loader's reply is handled in the MERGE_AND_DELETE branches of
     * AudioCacheLoaderReceiver.
     */
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences cachePrefs = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (cachePrefs != null) {
                    notFound = cachePrefs.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!notFound && !fileName.equals(currentFileName)) {
                Intent svcIntent = new Intent(this, AudioCacheLoader.class);
                svcIntent.putExtra("com.aldemex.freeonlinemusic.extra.FILENAME", fileName);
                svcIntent.putExtra("com.aldemex.freeonlinemusic.extra.MERGE_AND_DELETE", true);
                startService(svcIntent);
            }
        }
    }
    /**
     * This error variant carries both the key in FILE and a readable message in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.aldemex.freeonlinemusic.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.aldemex.freeonlinemusic.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.aldemex.freeonlinemusic.extra.FILE", fileName);
        broadcaster.sendBroadcast(intent);
    }
    /**
     * fileName must be non-null. Switching to the current name does nothing. With no current name
     * yet, the entries already in memory are merged into the new file. Otherwise the current map
     * is registered and saved under its old name first, and the new file starts without merging.
     */
    public final void switchCache(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) return;
                if (currentFileName == null || currentFileName.length() <= 0) {
                    setCurrentFile(fileName, true);
                    return;
                }
                // Registering before save keeps the old map reachable by name after cacheMap is
                // replaced.
                AudioCacheService.putCache(currentFileName, cacheMap);
                save(currentFileName);
            }
            // Also reached when cacheMap is null, in which case nothing is saved first.
            setCurrentFile(fileName, false);
        }
    }

    /**
     * False for a null key or when no download is in flight.
     */
    final boolean isPending(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }
    /**
     * Downloads only when the entry is not already cached with its file present; no autoplay.
     */
    public final boolean downloadIfNeeded(String key) {
        return download(key, false, false, null);
    }

    /**
     * Sends a CANCEL request only for an entry in QUEUED or DOWNLOADING state. The downloader's
     * CANCELLED reply then updates the map and the counter.
     */
    public final void cancelDownload(String key) {
        if (cacheMap != null  && key != null && key.length() > 0) {
            CacheState status = cacheMap.getState(key);
            if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.aldemex.freeonlinemusic.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.aldemex.freeonlinemusic.extra.FROM_URI", key);
                intent.putExtra("com.aldemex.freeonlinemusic.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.aldemex.freeonlinemusic.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns false with no map, an empty key, no network connection, or a key not in the map.
     * Returns true once deletion has started; the outcome arrives later as a DELETED or ERROR
     * broadcast. A missing file only resets the entry to not downloaded and READY.
     */
    public final boolean deleteCachedFile(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            if (!NetworkState.isConnected()) return false;
            if (cacheMap.contains(key)) {
                String path = cacheMap.getPath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The map is kept for the callback, which may come after onDestroy.
                        final AudioCacheMap map = cacheMap;
                        FileDeleteTask fileDeleter =  new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onDeleted(boolean isSuccess) {
                                if (isSuccess) {
                                    map.setDownloaded(key, false);
                                    map.setState(key, CacheState.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        fileDeleter.execute(path);
                        return true;
                    } else {
                        // With no file left on disk, the entry is reset at once and no broadcast
                        // is sent.
                        cacheMap.setDownloaded(key, false);
                        cacheMap.setState(key, CacheState.READY);
                    } // has path, no file
                } // not blank path
                // Reached also for an entry with a blank path, which is left unchanged.
                return true;
            } // cache contains file
        }
        return false;
    }

    /**
     * Returns the entry from the current map, or CacheItem.empty() when there is no map.
     */
    public final CacheItem getCacheItem(String fileName) {
        if (cacheMap != null) {
            return cacheMap.getItem(fileName);
        }
        return CacheItem.empty();
    }
    /**
     * Reports isTracked, which the downloader receiver uses to decide whether a reply belongs to
     * this map.
     */
    public final boolean isAvailable(String fileName) {
        boolean available = false;
        if (cacheMap != null) {
            available = cacheMap.isTracked(fileName);
        }
        return available;
    }

    /**
     * Reports contains, the test download uses before reusing a cached file.
     */
    public final boolean isCached(String fileName) {
        boolean cached = false;
        if (cacheMap != null) {
            cached = cacheMap.contains(fileName);
        }
        return cached;
    }

    /**
     * Returns "" when there is no map.
     */
    public final String getCachePath(String fileName) {
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getPath(fileName);
        }
        return path;
    }

    /**
     * Sent after a normal load of the current file or a successful merge.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.aldemex.freeonlinemusic.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.aldemex.freeonlinemusic.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.aldemex.freeonlinemusic.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.aldemex.freeonlinemusic.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Each bind returns a new binder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true makes the system call onRebind, rather than onBind, when clients bind again
     * later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, since the receivers below register with it and every broadcast method
        // uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
        NetworkState.init(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android O and later the channel must exist before startForeground posts the download
        // notification; it is quiet, hidden on the lock screen and shows no badge.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel)
                    , NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Replaces a missing map or the shared empty map with a new one of its own.
        if (cacheMap == null || cacheMap == AudioCacheMap.emptyMap) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // From here on, every state change of the map stamps lastChangeTime and is broadcast.
        cacheMap.statusListener = statusListener;

        IntentFilter filter;
        // Each receiver is registered only once and only for its own actions, with the default
        // category that all reply intents here carry.
        if (downloaderReceiver == null) {
            filter = new IntentFilter("com.aldemex.freeonlinemusic.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.aldemex.freeonlinemusic.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.aldemex.freeonlinemusic.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.aldemex.freeonlinemusic.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.aldemex.freeonlinemusic.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            filter = new IntentFilter("com.aldemex.freeonlinemusic.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.aldemex.freeonlinemusic.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.aldemex.freeonlinemusic.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                // Registering the saver receiver also resets savingFileName, so no stale save
                // blocks a new one.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            filter = new IntentFilter("com.aldemex.freeonlinemusic.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.aldemex.freeonlinemusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.aldemex.freeonlinemusic.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.aldemex.freeonlinemusic.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                // Likewise, loadingFileName starts empty so the first loadFile is not skipped.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            filter = new IntentFilter("com.aldemex.freeonlinemusic.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.aldemex.freeonlinemusic.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.aldemex.freeonlinemusic.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }
    @Override
    public void onDestroy() {
        // Receivers are removed first, so no reply can reach this instance after teardown begins.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Any unsaved change is handed to the saver, which gets the map through the static
        // registry, before the map is detached.
        saveIfChanged();
        if (cacheMap != null) {
            // The map is detached so later events from it do not call into this destroyed service.
            // With cacheMap null, the public getters and setters become no-ops.
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

    /**
     * Every action returns START_NOT_STICKY, so the system does not restart the service with
     * pending intents if it is killed. The intent and its action must be non-null.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.aldemex.freeonlinemusic.AudioCache.action.START")) {
            return START_NOT_STICKY;
        } else if (action.equals("com.aldemex.freeonlinemusic.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.aldemex.freeonlinemusic.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0)
                    fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.aldemex.freeonlinemusic.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges())
                save(fileName);
            return START_NOT_STICKY;
        } else if (action.equals("com.aldemex.freeonlinemusic.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.aldemex.freeonlinemusic.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0)
                    fileName = currentFileName;
            }
            loadFile(fileName);
            return START_NOT_STICKY;
        } else if (action.equals("com.aldemex.freeonlinemusic.AudioCache.action.DOWNLOAD")) {
            String from = intent.getStringExtra("com.aldemex.freeonlinemusic.extra.FROM_URI");
            // OVERWRITE is passed as reload, so true forces a new download even when the file is
            // cached.
            boolean overwrite = intent.getBooleanExtra("com.aldemex.freeonlinemusic.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.aldemex.freeonlinemusic.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.aldemex.freeonlinemusic.extra.AUTOPLAY_INTENT");
            download(from, overwrite, autoplay, autoplayIntent);
            return START_NOT_STICKY;
        } else if (action.equals("com.aldemex.freeonlinemusic.AudioCache.action.DELETE")) {
            // DELETE starts deleting the cached file for the given URI; the outcome is reported by
            // broadcast.
            String from = intent.getStringExtra("com.aldemex.freeonlinemusic.extra.FROM_URI");
            boolean success = deleteCachedFile(from);
            return START_NOT_STICKY;
        } else if (action.equals("com.aldemex.freeonlinemusic.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        } else {
            return START_NOT_STICKY;
        }
    }

    /**
     * No extra work when the task is removed; the service keeps its state until destroyed.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
