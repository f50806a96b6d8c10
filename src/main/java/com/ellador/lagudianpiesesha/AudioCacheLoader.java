/*
 * Runs on the IntentService worker thread: reads a saved cache map from private app storage, hands
 * it to AudioCacheService unless the service is being destroyed, and answers with a local
 * broadcast whose action ends in the outcome. The static load is shared with AudioCacheUpdater.
 */
package com.ellador.lagudianpiesesha;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the cache map saved in the app's file FILENAME and registers it with AudioCacheService
 * under that name. Answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, with the request's extras
 * (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set by onDestroy on the main thread and read on the worker thread, so it is volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ellador.lagudianpiesesha.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = load(this, filename);
            // A map that finishes reading after destruction began is dropped rather than
            // registered.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // For example, a missing file yields the action ending in "broadcast.FILE_NOT_FOUND".
        Intent broadcast = new Intent("com.ellador.lagudianpiesesha.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets receivers match the answer to the file they asked for.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static AudioCacheMap load(Context context, String filename) throws IOException {
        InputStream in = context.openFileInput(filename);
        try {
            return AudioCacheMap.read(in);
        } finally {
            in.close();
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
