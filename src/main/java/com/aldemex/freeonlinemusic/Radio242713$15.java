package com.aldemex.freeonlinemusic;

/**
 * Receives listener stats fetched for one item.
 */
final class Radio242713$15 implements StreamInfoTask2.ItemCallback
{

    @Override
    public final void onResult(ListenerStats listenerstats)
    {
        radio.showTrackInfo(item, listenerstats);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the returned string in lastBadHtml; every other code is
        // ignored.
        if (i != -3 && i != -1)
        {
            return;
        } else
        {
            radio.lastBadHtml = s;
            return;
        }
    }

    final Radio242713 radio;
    final AudioItem item;

    Radio242713$15(Radio242713 Radio242713, AudioItem AudioItem)
    {
        radio = Radio242713;
        item = AudioItem;
    }
}
