/*
 * run ends a lookup without data on a Radio242711. It removes the progress dialog, drops
 * currentTask and pendingItem, writes the item's title and description, empties the other fields,
 * resets trackInfoScrollY and raises showingTrackInfo, all before DIALOG_TRACK_INFO is shown.
 */
package com.aldemex.freeonlinemusic;

/**
 * Shows the track info dialog with only the item's own title and description, and no lookup data.
 */
final class Radio242711ShowInfoRunnable implements Runnable {
    final Radio242711 radio;
    final AudioItem item;

    Radio242711ShowInfoRunnable(Radio242711 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Other fields are cleared so no values from an earlier track remain.
        radio.removeDialog(Radio242711.DIALOG_GET_TRACK_INFO_PROGRESS);
        radio.currentTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // A new item always opens scrolled to the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(Radio242711.DIALOG_TRACK_INFO);
    }
}
