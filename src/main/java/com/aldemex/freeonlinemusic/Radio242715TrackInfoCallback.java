/*
 * Applies a finished track lookup to a Radio242715 and opens dialog 2. asyncLoader is dropped at
 * once. The item supplies title and description, and the lookup supplies artist, album and year.
 * The scroll offset and showingTrackInfo are set before pendingItem is cleared and the dialog is
 * shown.
 */
package com.aldemex.freeonlinemusic;

final class Radio242715TrackInfoCallback implements TrackInfoCallback {
    final Radio242715 radio;
    final AudioItem item;

    Radio242715TrackInfoCallback(Radio242715 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Replace dialog 3 with the track info dialog.
        this.radio.removeDialog(3);
        this.radio.asyncLoader = null;
        this.radio.trackInfoTitle = this.item.title;
        // Null track info leaves artist, album and year empty rather than keeping values from an
        // earlier dialog.
        if (trackInfo != null) {
            // A non-null result's fields are copied unchanged, so a null artist inside it stays
            // null.
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // Cleared on both paths. Title and description always come from the item.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.pendingItem = null;
        this.radio.showDialog(2);
    }
}
