/*
 * Keeps the audio cache's per-key state in an insertion-ordered map guarded by the instance lock,
 * and turns it to and from JSON. Writers change an entry under the lock, then delete any replaced
 * file and call the status listener outside it, so listener code never runs while this map's lock
 * is held. A key's file lives in a fixed external-storage folder under a name built from the key's
 * SHA-1, so every run finds the same file. AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater
 * move these maps between memory and app-private files.
 */
package com.aldemex.freeonlinemusic;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries by key (the source URI). Thread-safe; every change is told to the
 * status listener, which is what marks the map unsaved.
 */
public class AudioCacheMap {

    public interface CacheMapListener {
        void onFileDeleted(String key, String path, boolean isSuccess);
    }

    /** A shared map that stands for "no map". */
    public static AudioCacheMap emptyMap = new AudioCacheMap(null);

    /**
     * Read once per change in changed(); while null, changes go unreported.
     */
    public CacheController.StatusListener statusListener;
    /**
     * Told the outcome of deleting a replaced file; may be null.
     */
    public CacheMapListener mapListener;
    /**
     * Insertion order is kept, so toBytes writes entries in the order their keys were first added.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(CacheMapListener mapListener) {
        this.mapListener = mapListener;
    }

    public synchronized boolean contains(String key) { return items.containsKey(key); }

    public boolean isTracked(String key) { return contains(key); }

    /** A copy, never null: CacheItem.empty() for an unknown key. */
    public synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        final CacheItem item = items.get(key);
        // An unknown key reads as NONE rather than null.
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            // entry() creates the item when the key is new, so every setter also adds keys.
            entry(key).state = state;
        }
        // Reported after the lock is released, so the listener never runs with this map's lock
        // held.
        changed(key);
    }

    public void setDownloaded(String key, boolean downloaded) {
        synchronized (this) {
            entry(key).downloaded = downloaded;
        }
        changed(key);
    }

    public void setProgress(String key, int percent) {
        synchronized (this) {
            entry(key).progress = percent;
        }
        changed(key);
    }

    /** "" for an unknown key. */
    public synchronized String getPath(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.localPath : "";
    }

    /** A file that the new path replaces is deleted and reported to the map listener. */
    public void setPath(String key, String path) {
        final String old;
        synchronized (this) {
            final CacheItem item = entry(key);
            // The old path is read under the same lock as the write, so the file deleted below is
            // the one that was really stored.
            old = item.localPath;
            item.localPath = path;
        }
        deleteReplaced(key, old, path);
        changed(key);
    }

    public String getTempPath(String key) { return getCachedPath(key); }

    public String getDirectory() { return directory().getPath(); }

    /** Where the cache keeps the file of a key: one name a key, kept across runs. */
    static String getCachedPath(String key) {
        String extension = "";
        final String path = android.net.Uri.parse(key).getPath();
        if (path != null && path.lastIndexOf('.') > path.lastIndexOf('/')) {
            extension = path.substring(path.lastIndexOf('.'));
        }
        try {
            // The 20-byte SHA-1 is printed as 40 hex digits; %040x restores leading zeros that
            // BigInteger drops, so every name has the same length.
            final byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes("UTF-8"));
            return new File(directory(), String.format("%040x", new BigInteger(1, digest)) + extension).getPath();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // SHA-1 and UTF-8 must exist on every Java platform, so this only turns checked
            // exceptions into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    private static File directory() {
        // Built on each call from the current external storage root.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.aldemex.freeonlinemusic/files/audio_cache");
    }

    /** Takes in other's entries; on a clash other's entry, the newer one, wins. */
    public void merge(AudioCacheMap other) {
        final Map<String, CacheItem> taken;
        synchronized (other) {
            // A snapshot is taken under other's lock alone, and the two locks are never held
            // together, so two maps merging into each other cannot deadlock.
            taken = new LinkedHashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : taken.entrySet()) {
            final String old;
            synchronized (this) {
                // Entries are stored as copies, so later changes to other do not reach this map.
                final CacheItem replaced = items.put(entry.getKey(), entry.getValue().copy());
                old = replaced != null ? replaced.localPath : "";
            }
            deleteReplaced(entry.getKey(), old, entry.getValue().localPath);
            changed(entry.getKey());
        }
    }

    private void deleteReplaced(final String key, final String old, String path) {
        // Nothing to delete when there was no old path, the path is unchanged, or the old file is
        // already gone.
        if (old.isEmpty() || old.equals(path) || !new File(old).exists()) return;
        // The map listener is read when the delete finishes, not when it starts.
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onDeleted(boolean isSuccess) {
                if (mapListener != null) {
                    mapListener.onFileDeleted(key, old, isSuccess);
                }
            }
        }).execute(old);
    }

    private CacheItem entry(String key) {
        // Callers hold this map's lock, or own a map no other thread can see yet, as readFrom
        // does; the new item's fileName is the key, which toBytes writes back under "key".
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.fileName = key;
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key) {
        // Copied to a local so a concurrent change of the field cannot null it between the check
        // and the call.
        final CacheController.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, getState(key));
        }
    }

    byte[] toBytes() throws IOException {
        final JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (CacheItem item : items.values()) {
                    array.put(new JSONObject().put("key", item.fileName).put("path", item.localPath)
                            .put("downloaded", item.downloaded).put("state", item.state.name())
                            .put("progress", item.progress));
                }
            }
            // Shape:
            // {"items":[{"key":…,"path":…,"downloaded":true,"state":"DOWNLOADED","progress":100}]};
            // states are stored by enum name, so renaming a CacheState makes older files
            // unreadable.
            return new JSONObject().put("items", array).toString().getBytes("UTF-8");
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    static AudioCacheMap readFrom(InputStream in) throws IOException {
        // The read map has no listeners; callers attach them as needed.
        final AudioCacheMap map = new AudioCacheMap(null);
        try {
            final JSONArray array = new JSONObject(Playlist.readAll(in)).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                final JSONObject json = array.getJSONObject(i);
                final CacheItem item = map.entry(json.getString("key"));
                item.localPath = json.getString("path");
                item.downloaded = json.getBoolean("downloaded");
                // valueOf throws IllegalArgumentException for an unknown name; that and any
                // missing or mistyped field become an IOException below.
                item.state = CacheItem.CacheState.valueOf(json.getString("state"));
                item.progress = json.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache map", e);
        }
        return map;
    }
}
