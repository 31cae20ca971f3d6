/*
 * Turns a finished track lookup into dialog 2 on a Radio242710. onTrackInfo closes dialog 3 and
 * clears the task. It fills the title and description from the item and the artist, album and year
 * from the lookup, empties the shoutcast field and resets the scroll, then clears the pending item
 * just before showing the dialog.
 */
package com.aldemex.freeonlinemusic;

final class Radio242710TrackInfoCallback implements TrackInfoCallback {

    final Radio242710 radio;

    final AudioItem item;

    Radio242710TrackInfoCallback(final Radio242710 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // A null trackInfo gives empty artist, album and year rather than null.
        this.radio.removeDialog(3);
        this.radio.clearTrackInfoTask();
        this.radio.trackInfoTitle = this.item.title;
        // A non-null result's fields are copied unchanged, so a null artist inside it stays null.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.resetTrackInfoScroll();
        // Set before dialog 2 is shown.
        this.radio.showingTrackInfo = true;
        this.radio.clearTrackInfoItem();
        this.radio.showDialog(2);
    }
}
