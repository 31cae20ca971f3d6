/*
 * Applies a finished track lookup to a Radio242713 and opens dialog 2. Title and description come
 * from the item, and artist, album and year come from the lookup, or are empty for a null result.
 * Shoutcast is always emptied. trackInfoTask is dropped first and pendingItem only just before the
 * dialog opens.
 */
package com.aldemex.freeonlinemusic;

final class Radio242713TrackInfoCallback
    implements TrackInfoCallback
{
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Fields are filled before showDialog(2) so the view shows this item's values.
        // Dialog 3 is removed before dialog 2 is shown.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingItem = null;
        radio.showDialog(2);
    }

    final Radio242713 radio;
    final AudioItem item;

    Radio242713TrackInfoCallback(Radio242713 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
