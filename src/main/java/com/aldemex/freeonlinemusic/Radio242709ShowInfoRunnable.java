/*
 * Shows track info for an item without fetching anything. It drops progress dialog 3 and clears
 * the pending task and item so that nothing restarts the lookup. It then fills the activity's
 * trackInfo fields from the item's own title and description, resets the scroll and opens dialog
 * 2.
 */
package com.aldemex.freeonlinemusic;

final class Radio242709ShowInfoRunnable
    implements Runnable
{

    final Radio242709 outer;
    final AudioItem item;

    Radio242709ShowInfoRunnable(Radio242709 radio, AudioItem item)
    {
        outer = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Same sequence as the track-info callback, but with every detail field blank and only the
        // item's title and description filled.
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
