/*
 * Item-only fallback for a Radio242715. run removes dialog 3 and drops asyncLoader and
 * pendingItem. It writes the item's title and description and empties artist, album, year and
 * shoutcast. It then resets trackInfoScrollY to 0 and raises showingTrackInfo, and only after that
 * calls showDialog(2).
 */
package com.aldemex.freeonlinemusic;

/**
 * A Runnable that shows the track info dialog without any extra track metadata.
 */
final class Radio242715ShowInfoRunnable implements Runnable {
    final Radio242715 radio;
    final AudioItem item;

    Radio242715ShowInfoRunnable(Radio242715 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Replace dialog 3 with the track info dialog.
        this.radio.removeDialog(3);
        this.radio.asyncLoader = null;
        this.radio.pendingItem = null;
        // Same fields as the track info callback when no metadata arrives: only title and
        // description come from the item. Here pendingItem is cleared before the fields are filled.
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        // Raised before showDialog(2), so the flag is already set when the dialog opens.
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
