/*
 * Writes the result of one item's track lookup into a Radio242711 and opens DIALOG_TRACK_INFO.
 * currentTask is cleared at once. Title and description always come from the item, while artist,
 * album and year come from the result, or are empty for a null result. pendingItem is cleared
 * last, just before the dialog is shown.
 */
package com.aldemex.freeonlinemusic;

/**
 * Shows the track information dialog once the track lookup has finished.
 */
final class Radio242711TrackInfoCallback implements TrackInfoCallback {
    final Radio242711 radio;
    final AudioItem item;

    Radio242711TrackInfoCallback(Radio242711 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        // The progress dialog is removed before the track info dialog is shown.
        radio.removeDialog(Radio242711.DIALOG_GET_TRACK_INFO_PROGRESS);
        radio.currentTask = null;
        radio.trackInfoTitle = item.title;
        if (result != null) {
            // Fields of a non-null result are copied unchanged, so a null inside it stays null.
            radio.trackInfoArtist = result.artist;
            radio.trackInfoAlbum = result.album;
            radio.trackInfoYear = result.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Always cleared, whatever the lookup returned.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        // The fields are all set before the dialog is shown, so the dialog is built from them.
        radio.showingTrackInfo = true;
        radio.pendingItem = null;
        radio.showDialog(Radio242711.DIALOG_TRACK_INFO);
    }
}
