/*
 * Holds a station's tracks in an unmodifiable list with a volatile cursor that previous() and
 * advance() move according to the shuffle and repeat modes. PlaylistBuilder gathers tracks from
 * string arrays, expanding PLS or M3U links over HTTP through PlaylistParser, and build() turns
 * them into a Playlist. PlaylistLoader saves a playlist as JSON in app-private storage and reads
 * it back; readHeader must run first, since readPlaylist works on the JSON it kept. readAll and
 * writeFile are the shared stream and file helpers.
 */
package com.aldemex.freeonlinemusic;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A station's tracks with a cursor. The items do not change after build(); the cursor, the modes
 * and the playback state are shared between a screen and AudioService.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /** MANUAL is a user's Previous/Next; AUTOMATIC follows a finished track. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public final String id;
    public final String name;
    public final String folder;
    public final ExpandMode expandMode;
    public volatile ShuffleMode shuffleMode;
    public volatile RepeatMode repeatMode;
    public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * The constructor wraps a fresh copy made by build(), so later builder additions never reach
     * it.
     */
    private final List<AudioItem> items;
    /**
     * This is -1 only when the list is empty; otherwise every writer keeps it in range.
     */
    private volatile int currentIndex;
    private final Random random = new Random();

    private Playlist(PlaylistBuilder builder, List<AudioItem> items, int currentIndex) {
        this.id = builder.id;
        this.name = builder.name;
        this.folder = builder.folder;
        this.expandMode = builder.expandMode;
        this.shuffleMode = builder.shuffleMode != null ? builder.shuffleMode : ShuffleMode.SEQUENTIAL;
        this.repeatMode = builder.repeatMode != null ? builder.repeatMode : RepeatMode.OFF;
        this.items = Collections.unmodifiableList(items);
        // Clamps the cursor into range: 7 on a 5-item list becomes 4 and -3 becomes 0; an empty
        // list gets -1.
        this.currentIndex = items.isEmpty() ? -1 : Math.max(0, Math.min(currentIndex, items.size() - 1));
    }

    public int size() { return items.size(); }

    public boolean isValidIndex(int index) { return index >= 0 && index < items.size(); }

    /** Null for an index outside the list. */
    public AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }

    public int getCurrentIndex() { return currentIndex; }

    /**
     * Out-of-range indexes are ignored, so the cursor stays valid.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() { return getItem(currentIndex); }

    /**
     * The -1 check keeps an empty list's cursor from matching index -1.
     */
    public boolean isCurrentIndex(int index) { return index != -1 && index == currentIndex; }

    /** First by identity, then by URI. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Checking identity first finds this exact instance when several items share a URI; a
            // URI match returns the first such item.
            if (items.get(i) == item) return i;
        }
        return item == null ? -1 : indexOfUri(item.uri);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) return i;
        }
        return -1;
    }

    public String uriAt(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public void previous() {
        if (items.isEmpty()) return;
        // In order, the cursor wraps: from 0 in 5 items it goes to (0 - 1 + 5) % 5 = 4.
        currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? randomIndex()
                : (currentIndex - 1 + items.size()) % items.size();
    }

    /**
     * Moves the cursor to the next track. A finished track (AUTOMATIC) repeats under ONE_TRACK
     * and stops at the end of the list under OFF; false then tells that nothing follows.
     */
    public boolean advance(AdvanceMode mode) {
        if (items.isEmpty()) return false;
        // The cursor stays put, so the finished track plays again.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) return true;
        // Shuffle always picks another track and never ends the list, whatever the repeat mode.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            currentIndex = randomIndex();
            return true;
        }
        // Only an automatic advance past the last track under OFF stops; a manual Next there wraps
        // to 0.
        if (currentIndex + 1 >= items.size() && mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF) {
            return false;
        }
        currentIndex = (currentIndex + 1) % items.size();
        return true;
    }

    private int randomIndex() {
        // Draws among size - 1 slots and shifts those at or past the cursor up by one, so the
        // current track is never picked: with 5 items and cursor 2, draws 0, 1, 2 and 3 give 0, 1,
        // 3 and 4. A single item gives 0.
        if (items.size() < 2) return 0;
        final int next = random.nextInt(items.size() - 1);
        return next >= currentIndex ? next + 1 : next;
    }

    /** The same station's playlist: equal non-null ids. */
    public boolean matches(Playlist other) {
        // Without an id nothing matches, not even the same instance.
        return other != null && id != null && id.equals(other.id);
    }

    /** Nothing needs preparing: the class holds no lazily loaded state. */
    public static void prepare() {
    }

    /** True when a station's track types hold a playlist link that must be expanded. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        for (String type : context.getResources().getStringArray(typesResId)) {
            // Any playlist-link type in the array answers true.
            if (AudioItem.Type.parse(type).isPlaylistLink()) return true;
        }
        return false;
    }

    public static class PlaylistBuilder {
        public String id;
        public String name;
        public String folder;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;

        private final List<AudioItem> tracks = new ArrayList<>();
        private int currentIndex;
        /**
         * These are volatile so another thread can cancel, or poll the state, while addTracks
         * runs.
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean built;
        /**
         * Set by any link that fails and never cleared, so build() then returns null.
         */
        private boolean failed;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            final Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /**
         * Adds one item a track; a playlist link (.pls/.m3u) is fetched and gives one stream item
         * for each of its entries. Network work: call it off the main thread when links are given.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            running = true;
            try {
                // A cancel is seen between tracks; the tracks added so far stay.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    final AudioItem.Type type = AudioItem.Type.parse(trackTypes[i]);
                    // Missing titles and descriptions become empty strings, but trackTypes must be
                    // at least as long as files.
                    final String title = i < titles.length ? titles[i] : "";
                    final String description = i < descriptions.length ? descriptions[i] : "";
                    if (!type.isPlaylistLink()) {
                        tracks.add(new AudioItem(files[i], title, description, type));
                        continue;
                    }
                    try {
                        // Entries without a title of their own take the link's title, and all of
                        // them take its description.
                        tracks.addAll(PlaylistParser.parse(fetch(files[i]), type, title, description));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The failed link adds nothing, and the loop goes on with the next track.
                        failed = true;
                    }
                }
            } finally {
                // The flag is reset even when an exception escapes, so isRunning does not stay
                // true.
                running = false;
            }
            return this;
        }

        /** Null when a link could not be expanded. */
        public Playlist build() {
            built = true;
            // built is set even when null is returned, so isPending turns false either way.
            return failed ? null : new Playlist(this, new ArrayList<>(tracks), currentIndex);
        }

        public void cancel() { cancelled = true; }

        public boolean isCancelled() { return cancelled; }

        public boolean isRunning() { return running; }

        /** Made but not yet built. */
        public boolean isPending() { return !built && !running; }

        private static String fetch(String link) throws IOException {
            final HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                // Any status but 200 becomes an IOException naming the link.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(link + ": HTTP " + connection.getResponseCode());
                }
                return readAll(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        }
    }

    /** Reads the entries of a PLS or M3U playlist. */
    static final class PlaylistParser {
        private PlaylistParser() {
        }

        static List<AudioItem> parse(String text, AudioItem.Type type, String title, String description) {
            final List<String> uris = new ArrayList<>();
            final List<String> titles = new ArrayList<>();
            String pendingTitle = null;
            // Splits on LF or CRLF; each line is trimmed before use.
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (type == AudioItem.Type.PLS) {
                    final int equals = line.indexOf('=');
                    if (equals < 0) continue;
                    final String key = line.substring(0, equals).toLowerCase(java.util.Locale.US);
                    final String value = line.substring(equals + 1).trim();
                    // Keys match case-insensitively and are 1-based: "File2=u" puts u at index 1
                    // and "Title2=t" puts t there; the numbers may come in any order, and skipped
                    // ones stay null.
                    if (key.matches("file\\d+")) {
                        set(uris, Integer.parseInt(key.substring(4)) - 1, value);
                    } else if (key.matches("title\\d+")) {
                        set(titles, Integer.parseInt(key.substring(5)) - 1, value);
                    }
                } else if (line.startsWith("#EXTINF:")) {
                    // Keeps what follows the first comma for the next URI line, e.g.
                    // "#EXTINF:123,Artist - Song" gives "Artist - Song".
                    pendingTitle = line.substring(line.indexOf(',') + 1).trim();
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    set(titles, uris.size(), pendingTitle);
                    uris.add(line);
                    pendingTitle = null;
                }
            }
            final List<AudioItem> result = new ArrayList<>();
            for (int i = 0; i < uris.size(); i++) {
                // A missing or empty entry title falls back to the link's title.
                final String entryTitle = i < titles.size() && titles.get(i) != null && !titles.get(i).isEmpty()
                        ? titles.get(i) : title;
                // PLS gaps, e.g. File1 and File3 without File2, are skipped.
                if (uris.get(i) != null) {
                    // Every entry becomes a STREAM item whatever the link type.
                    result.add(new AudioItem(uris.get(i), entryTitle, description, AudioItem.Type.STREAM));
                }
            }
            return result;
        }

        private static void set(List<String> list, int index, String value) {
            while (list.size() <= index) list.add(null);
            list.set(index, value);
        }
    }

    /**
     * Decodes the whole stream as UTF-8; closing the stream is left to the caller.
     */
    static String readAll(InputStream in) throws IOException {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        final StringBuilder text = new StringBuilder();
        final char[] buffer = new char[4096];
        for (int n; (n = reader.read(buffer)) > 0; ) {
            text.append(buffer, 0, n);
        }
        return text.toString();
    }

    static void writeFile(Context context, String filename, byte[] bytes) throws IOException {
        // MODE_PRIVATE replaces any file of that name and keeps it to this app.
        final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    /**
     * Reads and writes a playlist file, an app-private JSON file: a header with the save time,
     * then the playlist with its modes, cursor and items.
     */
    public static class PlaylistLoader {
        public enum CancelState { NONE, CANCELLED }

        /**
         * readPlaylist checks this between items.
         */
        public volatile CancelState cancelState = CancelState.NONE;
        public long timestamp;

        /**
         * Null for a loader made for reading; only writePlaylist uses it.
         */
        private final Playlist playlist;
        /**
         * Kept from readHeader for readPlaylist; null until readHeader has parsed a file.
         */
        private JSONObject content;
        private volatile boolean reading;
        private volatile boolean writing;
        private boolean error;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException for a missing file; an unreadable one sets hasError(). */
        public void readHeader(Context context, String filename) throws IOException {
            reading = true;
            try {
                final InputStream in = context.openFileInput(filename);
                try {
                    content = new JSONObject(readAll(in));
                    // Text that is not JSON, or JSON without a numeric timestamp, sets the error
                    // flag instead of throwing; in the second case the parsed content is still
                    // kept.
                    timestamp = content.getLong("timestamp");
                } catch (JSONException e) {
                    error = true;
                } finally {
                    in.close();
                }
            } finally {
                reading = false;
            }
        }

        /** The playlist of the file that readHeader read; null when cancelled. */
        public Playlist readPlaylist(Context context) throws IOException {
            reading = true;
            try {
                final JSONObject json = content.getJSONObject("playlist");
                // optString with a null default gives null for a missing key; since org.json drops
                // a key put with null, a null id, name or folder saved by writePlaylist reads back
                // as null.
                final PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null), json.optString("name", null));
                builder.folder = json.optString("folder", null);
                builder.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // A cursor out of range is clamped by the Playlist constructor.
                builder.currentIndex = json.getInt("currentIndex");
                final JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    // A cancel between items abandons the read and returns null.
                    if (isCancelled()) return null;
                    final JSONObject item = items.getJSONObject(i);
                    final AudioItem audioItem = new AudioItem(item.getString("uri"), item.optString("title"),
                            item.optString("description"), AudioItem.Type.valueOf(item.getString("type")));
                    // Without a default, optString gives "" for a missing key, so a null artist,
                    // album or year comes back as an empty string.
                    audioItem.artist = item.optString("artist");
                    audioItem.album = item.optString("album");
                    audioItem.year = item.optString("year");
                    builder.tracks.add(audioItem);
                }
                // No link is fetched here, so build() cannot fail, and the items come back with
                // their stored types.
                return builder.build();
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Unreadable playlist", e);
            } finally {
                reading = false;
            }
        }

        public void writePlaylist(Context context, String filename) throws IOException {
            writing = true;
            try {
                final JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("expandMode", playlist.expandMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                // The modes and cursor are saved as they stand at this call.
                json.put("currentIndex", playlist.getCurrentIndex());
                final JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                json.put("items", items);
                // The wrapper puts the save time at the top level beside the playlist, the layout
                // that readHeader and readPlaylist expect.
                final byte[] bytes = new JSONObject()
                        .put("timestamp", System.currentTimeMillis()).put("playlist", json)
                        .toString().getBytes("UTF-8");
                writeFile(context, filename, bytes);
            } catch (JSONException e) {
                // JSON errors surface as IOException, the same as a write failure.
                throw new IOException(e);
            } finally {
                writing = false;
            }
        }

        public boolean isCancelled() { return cancelState == CancelState.CANCELLED; }

        public boolean hasError() { return error; }

        public boolean isReading() { return reading; }

        public boolean isWriting() { return writing; }
    }
}
