/*
 * Records a finished download. On the worker thread it finds the cache map for the named file,
 * marks the key downloaded under the new file's name, and writes the whole map back through the
 * inherited save. The answer goes out with this class's own broadcast prefix.
 */
package com.ellador.lagudianpiesesha;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, the map
 * registered under that name or else the one in the file, and saves it. Answers SAVED, CANCELLED
 * or ERROR with the request's extras (KEY, PATH and the AUTOPLAY extras among them).
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored, and no broadcast is sent for it.
        if (!"com.ellador.lagudianpiesesha.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.ellador.lagudianpiesesha.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ellador.lagudianpiesesha.extra.KEY");
        String path = intent.getStringExtra("com.ellador.lagudianpiesesha.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            // Falling back to the file lets a download be recorded even when no map is registered,
            // and a missing file starts an empty map.
            if (map == null)
                map = load(filename);
            // Only the last path segment is kept, because getPath joins it back onto the cache
            // directory; "/x/audio_cache/1_a.mp3" stores "1_a.mp3".
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            // setStatus also tells the map's status listener, if one is set.
            map.setStatus(key, CacheItem.State.DOWNLOADED);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                save(this, filename, map);
                result = "SAVED";
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        broadcast(result, intent);
    }

    private AudioCacheMap load(String filename) throws IOException {
        try {
            return AudioCacheLoader.load(this, filename);
        } catch (FileNotFoundException e) {
            return new AudioCacheMap(null);
        }
    }
}
