/*
 * Fallback display on a Radio242710 for an item that got no lookup data. run closes dialog 3,
 * clears the pending task and item through the radio's helpers, writes every track info field,
 * resets the scroll and raises showingTrackInfo, so all of this is in place before showDialog(2)
 * is called.
 */
package com.aldemex.freeonlinemusic;

final class Radio242710ShowInfoRunnable implements Runnable {

    final Radio242710 radio;

    final AudioItem item;

    Radio242710ShowInfoRunnable(final Radio242710 radio,
            final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Same display as a lookup with no result: title and description come from the item, and the
     * other fields are empty.
     */
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfoTask();
        this.radio.clearTrackInfoItem();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.resetTrackInfoScroll();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
