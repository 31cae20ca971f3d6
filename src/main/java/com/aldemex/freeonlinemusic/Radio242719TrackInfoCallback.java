/*
 * Takes the result of a tag lookup for one item through TrackInfoCallback, the interface
 * StreamInfoTask reports to. It copies that result into the radio's track-info fields, then swaps
 * dialog 3 for dialog 2.
 */
package com.aldemex.freeonlinemusic;

final class Radio242719TrackInfoCallback
        implements TrackInfoCallback
{

    final Radio242719 radio;
    final AudioItem item;

    Radio242719TrackInfoCallback (Radio242719 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Closes dialog 3 and shows dialog 2 with this item's details. Title and description always
     * come from the item, and the shoutcast field is always cleared.
     */
    @Override
    public final void onTrackInfo (TrackInfo trackInfo) {
        radio.removeDialog(3);
        // The lookup has finished, so the radio stops holding its task; the item stays set until
        // the fields below are filled.
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        // A null trackInfo gives empty strings rather than nulls for artist, album and year.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        // Set before trackInfoItem is cleared, unlike the Runnable variant, which clears it before
        // filling the fields.
        radio.showingTrackInfo = true;
        radio.trackInfoItem = null;
        // showDialog comes last, after every field is set, so the dialog is built from this item's
        // values.
        radio.showDialog(2);
    }

}
