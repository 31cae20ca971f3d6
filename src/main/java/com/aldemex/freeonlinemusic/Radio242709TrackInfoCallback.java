/*
 * Receives a lookup result for one bound item and copies it into the activity's trackInfo fields;
 * title and description always come from the item, not from the result. It ends the lookup by
 * dropping the task reference and the pending item. Then it marks the info as showing and opens
 * dialog 2 in place of progress dialog 3.
 */
package com.aldemex.freeonlinemusic;

final class Radio242709TrackInfoCallback implements TrackInfoCallback
{
    final Radio242709 outer;
    final AudioItem item;

    Radio242709TrackInfoCallback(Radio242709 radio, AudioItem item)
    {
        outer = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        // Without track info, artist, album and year are blank rather than stale values.
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The comment is cleared in both branches.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.trackInfoItem = null;
        outer.showDialog(2);
    }
}
