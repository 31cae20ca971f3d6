package com.aldemex.freeonlinemusic;

/** A screen's background load; the screens keep the field for one but start none. */
class BackgroundLoaderTask {
}
