/*
 * Declares the operations clients use on the audio cache, each keyed by the track URL, plus a
 * listener told when an entry's download state changes.
 */
package com.ellador.lagudianpiesesha;

/**
 * What a client may ask of the audio cache, by the URL a track is cached under.
 */
public interface AudioCacheManager {
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.State status);
    }

    boolean isReady(String url);

    boolean isCached(String url);

    String getFilePath(String url);

    void setMerged(String url, boolean merged);

    void setStatus(String url, CacheItem.State status);

    boolean deleteCached(String url);
}
