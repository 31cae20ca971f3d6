/*
 * Switches the radio from dialog 3 to dialog 2 using only the item's own title and description,
 * and drops the radio's pending track-info task and item.
 */
package com.aldemex.freeonlinemusic;

final class Radio242719ShowInfoRunnable
        implements Runnable
{

    final Radio242719 radio;
    final AudioItem item;

    Radio242719ShowInfoRunnable (Radio242719 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Fallback when no track info is available: same fields as the callback, with empty artist,
     * album and year.
     */
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Resetting the scroll makes the dialog open at its top, not where an earlier track's info
        // was left.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
