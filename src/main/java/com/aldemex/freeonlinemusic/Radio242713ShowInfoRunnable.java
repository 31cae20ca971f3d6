/*
 * Item-only fallback for a Radio242713. run removes dialog 3 and drops trackInfoTask and
 * pendingItem. It takes title and description from the item and leaves every other field empty,
 * then resets the scroll to 0 and raises showingTrackInfo before showDialog(2).
 */
package com.aldemex.freeonlinemusic;

final class Radio242713ShowInfoRunnable
    implements Runnable
{
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio242713 radio;
    final AudioItem item;

    Radio242713ShowInfoRunnable(Radio242713 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
