/*
 * Turns one status line into six int figures and a title held in final fields; parse() builds
 * filled stats, and empty() returns one shared all-zero instance with an empty title.
 */
package com.aldemex.freeonlinemusic;

/** A stream server's listener figures, from its SHOUTcast-style /7.html status line. */
public class ListenerStats {
    private static final ListenerStats EMPTY = new ListenerStats(new int[6], "");

    public final int currentListeners;
    /** Non-zero when the server has a source on air. */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    private ListenerStats(int[] figures, String songTitle) {
        currentListeners = figures[0];
        online = figures[1];
        peakListeners = figures[2];
        maxListeners = figures[3];
        uniqueListeners = figures[4];
        bitrate = figures[5];
        this.songTitle = songTitle;
    }

    /** One shared instance: callers tell "no figures" by identity. */
    public static ListenerStats empty() { return EMPTY; }

    public String getSongTitle() { return songTitle; }

    /**
     * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
     * (the title may hold commas); null when the text is not such a line.
     */
    static ListenerStats parse(String line) {
        // The limit of 7 leaves every comma after the sixth in the title: "3,1,9,100,5,128,A, B"
        // gives the title "A, B".
        final String[] fields = line.trim().split(",", 7);
        // A trailing comma with nothing after it still makes seven fields, so an empty title is
        // accepted.
        if (fields.length < 7) return null;
        final int[] figures = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // Trimming accepts "3, 1"; any field that is not an int rejects the whole line.
                figures[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new ListenerStats(figures, fields[6]);
    }
}
