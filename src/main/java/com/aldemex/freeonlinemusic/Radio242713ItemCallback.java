/*
 * Binds one item to a listener stats lookup on a Radio242713. onResult passes the stats,
 * unchecked, with that item to showTrackInfo. onError only ever writes lastBadUrl, and a later
 * qualifying error overwrites the earlier URL.
 */
package com.aldemex.freeonlinemusic;

/**
 * Receives listener stats fetched for one item.
 */
final class Radio242713ItemCallback implements ListenerStatsTask.ItemCallback
{

    @Override
    public final void onResult(ListenerStats stats)
    {
        radio.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only error codes -3 and -1 keep the URL in lastBadUrl; every other code is
        // ignored.
        if (code != -3 && code != -1)
        {
            return;
        } else
        {
            radio.lastBadUrl = url;
            return;
        }
    }

    final Radio242713 radio;
    final AudioItem item;

    Radio242713ItemCallback(Radio242713 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
