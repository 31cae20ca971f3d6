/*
 * Declares the callback through which a cache entry's key and its new CacheState are reported.
 */
package com.aldemex.freeonlinemusic;

/** What the audio cache tells about its items. */
public interface CacheController {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
