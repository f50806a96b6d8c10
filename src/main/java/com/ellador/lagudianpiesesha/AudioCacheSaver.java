/*
 * Persists an in-memory cache map on the IntentService worker thread. It takes the map
 * AudioCacheService holds under the file name, writes it to private app storage, and broadcasts
 * the outcome. Subclasses reuse the broadcast helper, save and the cancellation flag.
 * AudioCacheUpdater passes its own name, so its answers carry a different action prefix.
 */
package com.ellador.lagudianpiesesha;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to the app's file of that name. Answers SAVED,
 * CANCELLED or ERROR with the request's extras. It is started as a foreground service, so it shows
 * a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {
    private final String prefix;
    /**
     * Package-private so AudioCacheUpdater can check it; volatile because onDestroy sets it on the
     * main thread while the worker reads it.
     */
    volatile boolean cancelled;

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    AudioCacheSaver(String name) {
        super(name);
        // With the default name, actions look like
        // "com.ellador.lagudianpiesesha.AudioCacheSaver.broadcast.SAVED".
        prefix = "com.ellador.lagudianpiesesha." + name + ".broadcast.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service started with startForegroundService must go to the foreground at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForeground(IdGenerator.nextId(), new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ellador.lagudianpiesesha.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // ERROR is the default, so a file name with no registered map is reported as ERROR without
        // anything being written.
        String result = "ERROR";
        try {
            if (cancelled) {
                result = "CANCELLED";
            } else if (map != null) {
                save(this, filename, map);
                result = "SAVED";
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        broadcast(result, intent);
    }

    void broadcast(String result, Intent request) {
        Intent intent = new Intent(prefix + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier contents of the file, so every save is a full rewrite
        // of the map.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            map.write(out);
        } finally {
            out.close();
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
