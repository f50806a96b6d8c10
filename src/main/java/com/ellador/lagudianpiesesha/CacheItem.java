/*
 * Holds the mutable cache record that the audio screen keeps for each URL.
 */
package com.ellador.lagudianpiesesha;

/**
 * The cache's record of one URL: its download and playback state, whether its file is in the
 * cache (merged), the file's name in the cache directory and the saved playback progress.
 */
public class CacheItem {
    public enum State {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    State state = State.NONE;
    boolean merged;
    String filename = "";
    int progress;

    /**
     * Returns a new item on every call, so callers can change it freely; its state is NONE, it is
     * not merged, its filename is "" and its progress is 0.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
