/*
 * Keeps one in-memory audio cache map as current, starts separate loader, saver, downloader and
 * updater services by intent, and turns their local broadcasts into its own AudioCache broadcasts.
 * selectCache and the loader receiver decide which map is current and register maps in a static
 * table keyed by cache file name; startSave registers the map before starting the saver. Each
 * download started by startDownload raises activeDownloads and puts the service in the foreground.
 * Finish events from the downloader and updater receivers lower the count, and at zero the service
 * saves if anything changed since the last save and leaves the foreground. Status changes of the
 * current map are stamped in lastActivityTime and rebroadcast as STATUS_CHANGE, and that stamp is
 * what saveIfChanged compares against the last save.
 */
package com.ellador.lagudianpiesesha;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheManager by passing each query to cacheMap; with no map, as after onDestroy,
 * the queries return false, an empty string or CacheItem.empty().
 */
public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Static and created on first registration. It is a ConcurrentHashMap, which rejects null keys
     * and values; registerCache avoids both by ignoring empty names and removing the entry instead
     * of storing a null cache.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Name of the cache file the current map belongs to, empty until selectCache runs. SAVE_CACHE
     * and LOAD_CACHE fall back to it when no name is given, and each download is tagged with it so
     * downloader events can be matched back.
     */
    String currentFilename = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in progress, or empty. startSave refuses a second save under the same name
     * until a saver broadcast for that name clears it; a different name can still start.
     */
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in progress, or empty; loadFile drops a request for this name, and the
     * loader receiver clears it on the matching result.
     */
    private String loadingFilename;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * File to load once the running save ends; each saver result for the saving file loads it and
     * clears it, and loadFile clears it when that file is loaded directly.
     */
    private String queuedFilename = "";
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of downloads counted as running. Every decrement clamps it at zero, and reaching zero
     * triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * URIs with a download in flight. It is set back to null whenever it empties, so every reader
     * checks for null first.
     */
    private Set<String> downloadingUris;
    /**
     * Assigned in onCreate; every broadcast method uses it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager broadcaster;
    /**
     * The cache counts as changed while lastActivityTime is later than lastSaveTime, the start of
     * the last save that reported SAVED. A change in the same millisecond as that start counts as
     * saved.
     */
    private long lastActivityTime;
    /**
     * Starts at 0 and is only ever set from saveStartTime when SAVED arrives, so activity during a
     * save still counts as a change afterwards.
     */
    private long lastSaveTime;
    /**
     * Start time of the latest save. It becomes lastSaveTime only on SAVED, so a cancelled or
     * failed save leaves the cache counted as changed.
     */
    private long saveStartTime;
    /**
     * Optional listener called after the STATUS_CHANGE broadcast; when null it is skipped.
     */
    private AudioCacheManager.StatusListener outerStatusListener;
    /**
     * Attached to each map this service adopts, so a map's delete result becomes a DELETED
     * broadcast or an ERROR broadcast with a localized message naming the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleteResult(String url, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(url, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The map before onCreate. onCreate keeps it unless it is null or AudioCacheMap.EMPTY, then
     * attaches statusForwarder to it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);
    /**
     * Attached as statusListener to each map the service adopts, so any status change of the
     * current map marks the cache as changed and is rebroadcast.
     */
    private AudioCacheManager.StatusListener statusForwarder = new AudioCacheManager.StatusListener() {
        @Override
        public final void onStatusChanged(String url, CacheItem.State status) {
            // Stamping before the broadcast is what makes hasChangedSinceSave true after any
            // status change, which later lets saveIfChanged start a save.
            lastActivityTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.ellador.lagudianpiesesha.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ellador.lagudianpiesesha.extra.STATUS", status.name());
            intent.putExtra("com.ellador.lagudianpiesesha.extra.FILE", url);
            broadcaster.sendBroadcast(intent);
            if (outerStatusListener != null) {
                outerStatusListener.onStatusChanged(url, status);
            }
        }
    };

    /**
     * A null or empty name does nothing; a null cache removes the entry. For example,
     * registerCache("a", m) then registerCache("a", null) leaves no entry for "a".
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (cache != null) {
                caches.put(filename, cache);
            } else {
                caches.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name and before the first registration created the table.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0 || caches == null) {
            return null;
        }
        return caches.get(filename);
    }

    /**
     * filename must not be null, because length() is called on it. Nothing in this class ever
     * clears a flag once it is set.
     */
    static boolean wasNotFound(Context context, String filename) {
        // An empty name returns false without reading preferences.
        if (filename.length() <= 0) {
            return false;
        }
        // Flags live in the private preferences file "AudioCacheService" under the key "notfound_"
        // followed by the file name.
        SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        return sharedPreferences != null && sharedPreferences.getBoolean("notfound_" + filename, false);
    }

    /**
     * Sets the flag read by wasNotFound. The loader receiver calls it when a merge-and-delete load
     * finds no file and after a merge whose source file is deleted.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                // apply changes the in-memory preferences at once and writes to disk in the
                // background, so wasNotFound sees the flag immediately.
                editor.apply();
            }
        }
    }

    /**
     * Both times start at 0, so a fresh service reports no change until a status change or a load
     * stamps lastActivityTime.
     */
    private boolean hasChangedSinceSave() {
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Saves the current map under currentFilename. startSave skips an empty name, a null map or a
     * name already being saved, so this can do nothing even when changes exist.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * Built once and shared, so settings made by one caller, such as the progress bar set on
     * PROGRESS, remain on later notifications built from it. The channel id matches the channel
     * onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created on first use; adding a URI that is already present leaves it unchanged.
     */
    private void trackDownload(String uri) {
        if (downloadingUris == null) {
            downloadingUris = new ArraySet<>();
        }
        downloadingUris.add(uri);
    }

    /**
     * A null URI, or no set at all, gives false.
     */
    final boolean isDownloading(String uri) {
        return downloadingUris != null && uri != null && downloadingUris.contains(uri);
    }

    /**
     * With merge set, the map already registered under filename becomes current after being
     * merged with the present map. Without merge, it simply replaces the present map. When nothing
     * is registered, a fresh map is registered and loading of the file starts; the later LOADED
     * broadcast calls back here with merge set.
     */
    final void selectCache(String filename, boolean merge) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            // Registering before the load means a second selectCache for the same name finds this
            // map instead of starting another load.
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = statusForwarder;
            registerCache(filename, cacheMap);
            loadFile(filename);
        } else if (merge) {
            // The callbacks move to the adopted map so its deletes and status changes reach this
            // service.
            cache.deleteCallback = deleteCallback;
            cache.statusListener = statusForwarder;
            // A map is never merged into itself. Otherwise the present map's entries go into the
            // registered one, which then replaces it.
            if (cacheMap != null && cache != cacheMap) {
                cache.merge(cacheMap);
            }
            cacheMap = cache;
        } else {
            cache.deleteCallback = deleteCallback;
            cache.statusListener = statusForwarder;
            cacheMap = cache;
        }
        // Set in every branch after the map is chosen, so later downloads are tagged with the new
        // name.
        currentFilename = filename;
    }

    /**
     * Ignores a null or empty name and a name whose load is already running. It only starts
     * AudioCacheLoader; the result arrives later through AudioCacheLoaderReceiver.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.ellador.lagudianpiesesha.extra.FILENAME", filename);
            // Set before startService so a repeated request for the same file is dropped while the
            // first is still running.
            loadingFilename = filename;
            startService(intent);
            // Loading the queued file directly makes the queued entry redundant, so it is cleared
            // here.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    final void saveCache(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * Registers the map under the name before starting the saver, so the table holds this map
     * under filename. ContextCompat.startForegroundService uses startForegroundService on Android
     * O and later and startService before that.
     */
    private void startSave(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(this.savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cacheMap);
            intent.putExtra("com.ellador.lagudianpiesesha.extra.FILENAME", filename);
            savingFilename = filename;
            // Recorded at the start, so a change made while the save runs is later than
            // lastSaveTime once SAVED arrives.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ellador.lagudianpiesesha.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ellador.lagudianpiesesha.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE and no ERROR_MESSAGE, unlike broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ellador.lagudianpiesesha.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ellador.lagudianpiesesha.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Same ERROR action as broadcastError, with a message and the file or URL it concerns.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.ellador.lagudianpiesesha.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ellador.lagudianpiesesha.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ellador.lagudianpiesesha.extra.FILE", file);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ellador.lagudianpiesesha.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ellador.lagudianpiesesha.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * DOWNLOADED and DELETED share the FROM_URI and TO_PATH extras.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ellador.lagudianpiesesha.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ellador.lagudianpiesesha.extra.FROM_URI", uri);
        intent.putExtra("com.ellador.lagudianpiesesha.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ellador.lagudianpiesesha.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ellador.lagudianpiesesha.extra.FROM_URI", uri);
        intent.putExtra("com.ellador.lagudianpiesesha.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * True when the map holds the URL at all, whether or not it is downloaded; isCached asks about
     * the downloaded flag instead.
     */
    @Override
    public final boolean isReady(String url) {
        if (cacheMap != null) {
            return cacheMap.contains(url);
        }
        return false;
    }

    @Override
    public final boolean isCached(String url) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(url);
        }
        return false;
    }

    @Override
    public final String getFilePath(String url) {
        if (cacheMap != null) {
            return cacheMap.getPath(url);
        }
        return "";
    }

    /**
     * Passes the flag to setDownloaded of the current map; without a map it does nothing.
     */
    @Override
    public final void setMerged(String url, boolean merged) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(url, merged);
        }
    }

    @Override
    public final void setStatus(String url, CacheItem.State status) {
        if (cacheMap != null) {
            cacheMap.setStatus(url, status);
        }
    }

    /**
     * Without a map this returns CacheItem.empty() rather than null.
     */
    public final CacheItem getItem(String url) {
        if (cacheMap != null) {
            return cacheMap.getItem(url);
        }
        return CacheItem.empty();
    }

    public final void setProgress(String url, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(url, progress);
        }
    }

    /**
     * Download with no overwrite and no autoplay.
     */
    public final boolean download(String url) {
        return startDownload(url, false, false, null);
    }

    public final boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already in flight counts as success without a second download, even when overwrite
        // is set.
        if (isDownloading(url)) {
            return true;
        }
        if (cacheMap == null || url == null || url.length() <= 0) {
            return false;
        }
        // Without overwrite, a downloaded item whose file still exists is set READY and announced
        // with ALREADY_IN_CACHE. If its file is gone, the download goes ahead.
        if (!overwrite) {
            if (cacheMap.isDownloaded(url)) {
                String path = cacheMap.getPath(url);
                if (new File(path).exists()) {
                    cacheMap.setStatus(url, CacheItem.State.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.ellador.lagudianpiesesha.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.ellador.lagudianpiesesha.extra.FROM_URI", url);
                    intent.putExtra("com.ellador.lagudianpiesesha.extra.TO_PATH", path);
                    broadcaster.sendBroadcast(intent);
                    return true;
                }
            }
        }
        // With no connection this returns false before any state changes, so the counter and the
        // notification are untouched.
        if (!ConnectivityChecker.isAvailable()) {
            return false;
        }
        Notification notification = getNotificationBuilder().setContentText("").build();
        // The counter rises before startForeground, and each counted finish event lowers it, so
        // the foreground notification stays until the last counted download ends.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        cacheMap.setStatus(url, CacheItem.State.QUEUED);
        // The result of mkdirs is not checked; it is also false when the directory already exists.
        new File(cacheMap.getDirectory()).mkdirs();
        // A new file name is stored for the URL before its path is read, so TO_PATH points at the
        // new name.
        String fileName = cacheMap.createFileName(url);
        cacheMap.setFileName(url, fileName);
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.ellador.lagudianpiesesha.extra.FROM_URI", url);
        downloadIntent.putExtra("com.ellador.lagudianpiesesha.extra.TO_PATH", cacheMap.getPath(url));
        downloadIntent.putExtra("com.ellador.lagudianpiesesha.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.ellador.lagudianpiesesha.extra.AUTOPLAY", autoplay);
        // FileDownloaderReceiver compares this tag with currentFilename to decide whether an event
        // belongs to the current cache.
        downloadIntent.putExtra("com.ellador.lagudianpiesesha.extra.AUDIO_CACHE_FILENAME", currentFilename);
        downloadIntent.putExtra("com.ellador.lagudianpiesesha.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            downloadIntent.putExtra("com.ellador.lagudianpiesesha.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        downloadIntent.putExtra("com.ellador.lagudianpiesesha.extra.OVERWRITE", false);
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.ellador.lagudianpiesesha.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
        startService(downloadIntent);
        // The DOWNLOADING event tracks the URI as well, so it is tracked even if that event is the
        // first sign of it.
        trackDownload(url);
        return true;
    }

    /**
     * Returns false when there is no map, the URL is null or empty, there is no connection or the
     * item is not downloaded. Otherwise returns true. An existing file is deleted by
     * FileDeleteTask, and the entry changes only in its callback and only on success.
     */
    @Override
    public final boolean deleteCached(final String url) {
        if (cacheMap != null && url != null && url.length() > 0 && ConnectivityChecker.isAvailable() && cacheMap.isDownloaded(url)) {
            final String path = cacheMap.getPath(url);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public final void onResult(boolean success) {
                            if (!success) {
                                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                                return;
                            }
                            cacheMap.setDownloaded(url, false);
                            cacheMap.setStatus(url, CacheItem.State.READY);
                            broadcastDeleted(url, path);
                        }
                    }).execute(new String[]{path});
                    return true;
                }
                // The file is already gone, so the entry is reset to not downloaded and READY
                // without a DELETED broadcast.
                cacheMap.setDownloaded(url, false);
                cacheMap.setStatus(url, CacheItem.State.READY);
                return true;
            }
            // An empty path returns true and leaves the entry unchanged.
            return true;
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binders get a ServiceBinder around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A low importance, so progress updates make no sound.
            NotificationChannel channel = new NotificationChannel("audio_cache"
                    , getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Keeps an existing map unless it is the EMPTY map, so statusForwarder is not attached to
        // EMPTY here.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        cacheMap.statusListener = statusForwarder;
        // Each receiver is registered only when its field is null, and onDestroy sets the fields
        // back to null, so each instance registers once.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ellador.lagudianpiesesha.FileDownloader."
                    + "broadcast.DOWNLOADED");
            intentFilter.addAction("com.ellador.lagudianpiesesha.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ellador.lagudianpiesesha.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ellador.lagudianpiesesha.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ellador.lagudianpiesesha.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcaster.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ellador.lagudianpiesesha."
                    + "AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.ellador.lagudianpiesesha.AudioCacheSaver."
                    + "broadcast.CANCELLED");
            intentFilter.addAction("com.ellador.lagudianpiesesha.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcaster.registerReceiver(saverReceiver, intentFilter);
            // Reset together with the receiver so a stale name cannot block the first save or
            // load.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ellador.lagudianpiesesha."
                    + "AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.ellador.lagudianpiesesha.AudioCacheLoader."
                    + "broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.ellador.lagudianpiesesha.AudioCacheLoader."
                    + "broadcast.CANCELLED");
            intentFilter.addAction("com.ellador.lagudianpiesesha.AudioCacheLoader."
                    + "broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcaster.registerReceiver(loaderReceiver, intentFilter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ellador.lagudianpiesesha."
                    + "AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.ellador.lagudianpiesesha."
                    + "AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.ellador.lagudianpiesesha.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcaster.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before saveIfChanged, so the result of a save started here
        // reaches no receiver of this instance.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // Callbacks are detached from the map, which may stay in the static table, so it no longer
        // calls into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Requires a non-null intent with an action. START_NOT_STICKY is returned, so the system
        // does not restart the service with a null intent.
        String action = intent.getAction();
        if (action.equals("com.ellador.lagudianpiesesha.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.ellador.lagudianpiesesha.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.ellador.lagudianpiesesha.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFilename when that is set.
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED the save runs only when hasChangedSinceSave is true; without it
            // the save always goes to startSave, which applies its own checks.
            if (!intent.getBooleanExtra("com.ellador.lagudianpiesesha.extra.ONLY_IF_CHANGED", false)
                    || hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.ellador.lagudianpiesesha.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ellador.lagudianpiesesha.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            loadFile(filename);
        } else if (action.equals("com.ellador.lagudianpiesesha.AudioCache.action.SET_ITEM")) {
            // No action taken.
        } else if (action.equals("com.ellador.lagudianpiesesha.AudioCache.action.DOWNLOAD")) {
            // The extras map onto startDownload's parameters, and its result is discarded.
            startDownload(intent.getStringExtra("com.ellador.lagudianpiesesha.extra.FROM_URI"), intent.getBooleanExtra("com.ellador.lagudianpiesesha.extra.OVERWRITE", false), intent.getBooleanExtra("com.ellador.lagudianpiesesha.extra.AUTOPLAY", false), (PendingIntent) intent.getParcelableExtra("com.ellador.lagudianpiesesha.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.ellador.lagudianpiesesha.AudioCache.action.DELETE")) {
            deleteCached(intent.getStringExtra("com.ellador.lagudianpiesesha.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }


    /**
     * Acts only on results for the name in savingFilename and ignores the rest. SAVED, CANCELLED
     * and ERROR each clear savingFilename and then start any queued load, so a queued load waits
     * for the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ellador.lagudianpiesesha.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ellador.lagudianpiesesha.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }
                // Example: save starts at 5000 ms, a status change at 5200, SAVED at 5400.
                // lastSaveTime becomes 5000, below 5200, so the cache still counts as changed.
                lastSaveTime = saveStartTime;
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.ellador.lagudianpiesesha.AudioCache.broadcast.SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.ellador.lagudianpiesesha.extra.FILENAME", filename);
                broadcaster.sendBroadcast(savedIntent);
                savingFilename = "";
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    // loadFile runs before the field is cleared because it reads the name from it.
                    loadFile(queuedFilename);
                    queuedFilename = "";
                }
                return;
            }
            if ("com.ellador.lagudianpiesesha.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ellador.lagudianpiesesha.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }
                broadcastCancelled(filename);
                savingFilename = "";
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    loadFile(queuedFilename);
                    queuedFilename = "";
                }
                return;
            }
            if (!"com.ellador.lagudianpiesesha.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                return;
            }
            String filename = intent.getStringExtra("com.ellador.lagudianpiesesha.extra.FILENAME");
            if (filename == null || !filename.equals(savingFilename)) {
                return;
            }
            // The generic error carries no file name, so listeners cannot tell which save failed.
            broadcastError();
            savingFilename = "";
            if (queuedFilename != null && queuedFilename.length() > 0) {
                loadFile(queuedFilename);
                queuedFilename = "";
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A MERGE_AND_DELETE load folds another file into the
     * current cache; a plain load is adopted only when it is for currentFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ellador.lagudianpiesesha.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ellador.lagudianpiesesha.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.ellador.lagudianpiesesha.extra.MERGE_AND_DELETE", false)) {
                        if (mergeCache(filename)) {
                            // Stamped as activity, so a later saveIfChanged saves the merged
                            // result.
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // The in-memory map is merged into the registered, loaded one, which
                        // becomes current.
                        selectCache(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
            } else if ("com.ellador.lagudianpiesesha.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ellador.lagudianpiesesha.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFilename)) {
                    return;
                }
                broadcastCancelled(filename);
                loadingFilename = "";
            } else if ("com.ellador.lagudianpiesesha.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ellador.lagudianpiesesha.extra.FILENAME");
                if (intent.getBooleanExtra("com.ellador.lagudianpiesesha.extra.MERGE_AND_DELETE", false)) {
                    // A missing file during merge-and-delete is only flagged for wasNotFound; no
                    // error is broadcast.
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.ellador.lagudianpiesesha.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ellador.lagudianpiesesha.extra.FILENAME");
                // Errors of merge-and-delete loads are not broadcast.
                if (!intent.getBooleanExtra("com.ellador.lagudianpiesesha.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }

        // Merges the current cache into the loaded one, makes it current and deletes the loaded file.
        private boolean mergeCache(String filename) {
            // Refuses an empty name and the current file itself.
            if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                AudioCacheMap loadedCache = AudioCacheService.getCache(filename);
                if (loadedCache != null) {
                    loadedCache.deleteCallback = deleteCallback;
                    loadedCache.statusListener = statusForwarder;
                    if (loadedCache != cacheMap && cacheMap != null) {
                        loadedCache.merge(cacheMap);
                    }
                    cacheMap = loadedCache;
                    // The merged map goes under the current file name, and the loaded file's entry
                    // is removed below, so only one name refers to it.
                    registerCache(currentFilename, cacheMap);
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory.
                    File cacheFile = getFileStreamPath(filename);
                    String cachePath = cacheFile.getAbsolutePath();
                    if (cacheFile.exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public final void onResult(boolean success) {
                            }
                        }).execute(new String[]{cachePath});
                    }
                    // Flagged after the merge so wasNotFound reports the file whose data now lives
                    // in the current cache.
                    markNotFound(AudioCacheService.this, filename);
                    if (filename.length() > 0 && AudioCacheService.caches != null) {
                        AudioCacheService.caches.remove(filename);
                    }
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Handles AudioCacheUpdater results, which follow the SET_DOWNLOADED requests that
     * FileDownloaderReceiver sends for downloads tagged with another cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ellador.lagudianpiesesha.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.ellador.lagudianpiesesha.extra.KEY");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra("com.ellador.lagudianpiesesha.extra.PATH");
                // The autoplay intent is sent before any bookkeeping; a cancelled PendingIntent is
                // ignored.
                if (intent.getBooleanExtra("com.ellador.lagudianpiesesha.extra.AUTOPLAY", false)) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.ellador.lagudianpiesesha.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                // A URI still tracked here was counted in activeDownloads, so it lowers the count;
                // an untracked one is only rebroadcast as DOWNLOADED.
                if (isDownloading(uri)) {
                    if (downloadingUris != null) {
                        downloadingUris.remove(uri);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }
                    broadcastDownloaded(uri, path);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                    return;
                }
                broadcastDownloaded(uri, path);
            } else if ("com.ellador.lagudianpiesesha.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.ellador.lagudianpiesesha.extra.KEY");
                // CANCELLED for a URI that is not tracked is ignored entirely, with no broadcast
                // and no change to the count.
                if (uri == null || uri.length() <= 0 || !isDownloading(uri)) {
                    return;
                }
                if (downloadingUris != null) {
                    downloadingUris.remove(uri);
                    if (downloadingUris.isEmpty()) {
                        downloadingUris = null;
                    }
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            } else if ("com.ellador.lagudianpiesesha.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.ellador.lagudianpiesesha.extra.KEY");
                // Like CANCELLED, an ERROR for an untracked URI is ignored, and a tracked one only
                // lowers the count, with no error broadcast.
                if (uri == null || uri.length() <= 0 || !isDownloading(uri)) {
                    return;
                }
                if (downloadingUris != null) {
                    downloadingUris.remove(uri);
                    if (downloadingUris.isEmpty()) {
                        downloadingUris = null;
                    }
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

    /**
     * Relays FileDownloader results. forCurrentCache is true when the download was started for
     * the current cache file. Events are also accepted when the current map already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.ellador.lagudianpiesesha.extra.AUDIO_CACHE_FILENAME");
            // Example: with currentFilename "a", a download tagged "a" gives true. One tagged "b"
            // gives false, and then the event is handled only if cacheMap.contains(uri).
            boolean forCurrentCache = cacheFilename != null && cacheFilename.equals(currentFilename);
            if ("com.ellador.lagudianpiesesha.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.ellador.lagudianpiesesha.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (forCurrentCache || cacheMap.contains(uri))) {
                    String toPath = intent.getStringExtra("com.ellador.lagudianpiesesha.extra.TO_PATH");
                    cacheMap.setStatus(uri, CacheItem.State.DOWNLOADING);
                    // Tracking here also covers a download whose start was not tracked by
                    // startDownload in this instance.
                    trackDownload(uri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.ellador.lagudianpiesesha.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.ellador.lagudianpiesesha.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.ellador.lagudianpiesesha.extra.TO_PATH", toPath);
                    broadcaster.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.ellador.lagudianpiesesha.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.ellador.lagudianpiesesha.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                if (forCurrentCache || cacheMap.contains(uri)) {
                    String toPath = intent.getStringExtra("com.ellador.lagudianpiesesha.extra.TO_PATH");
                    // The item is marked downloaded before its status becomes DOWNLOADED, so
                    // listeners told of the status already see the flag.
                    cacheMap.setDownloaded(uri, true);
                    cacheMap.setStatus(uri, CacheItem.State.DOWNLOADED);
                    if (intent.getBooleanExtra("com.ellador.lagudianpiesesha.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.ellador.lagudianpiesesha.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Taken before the URI leaves downloadingUris, because isDownloading is false
                    // afterwards.
                    boolean counted = forCurrentCache || isDownloading(uri);
                    if (downloadingUris != null) {
                        downloadingUris.remove(uri);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }
                    broadcastDownloaded(uri, toPath);
                    if (counted) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // Downloads tagged with another cache file also go to AudioCacheUpdater, even when
                // the current map handled the event above; its results come back through
                // AudioCacheUpdaterReceiver.
                if (!forCurrentCache) {
                    String toPath = intent.getStringExtra("com.ellador.lagudianpiesesha.extra.TO_PATH");
                    if (cacheFilename == null || cacheFilename.length() <= 0) {
                        return;
                    }
                    if (uri == null || uri.length() <= 0) {
                        return;
                    }
                    if (toPath == null || toPath.length() <= 0) {
                        return;
                    }
                    Intent updaterIntent = new Intent("com.ellador.lagudianpiesesha.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        // All downloader extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                        // copied first, then the cache name, KEY and PATH are set.
                        updaterIntent.putExtras(intent.getExtras());
                    }
                    updaterIntent.putExtra("com.ellador.lagudianpiesesha.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                    updaterIntent.putExtra("com.ellador.lagudianpiesesha.extra.KEY", uri);
                    updaterIntent.putExtra("com.ellador.lagudianpiesesha.extra.PATH", toPath);
                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                }
                return;
            }
            // The notification text is the last path segment, split on '/' or, if there is none,
            // on '\\'. Example: "/data/x/song.mp3" shows "song.mp3". Byte counts are cast to int,
            // so counts above Integer.MAX_VALUE do not keep their value.
            if ("com.ellador.lagudianpiesesha.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.ellador.lagudianpiesesha.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (forCurrentCache || cacheMap.contains(uri))) {
                    long downloadSize = intent.getLongExtra("com.ellador.lagudianpiesesha.extra.PROGRESS_BYTES", 0);
                    long maxSize = intent.getLongExtra("com.ellador.lagudianpiesesha.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("com.ellador.lagudianpiesesha.extra.TO_PATH");
                    String fileName = "";
                    if (filePath != null) {
                        int lastSlash = filePath.lastIndexOf('/');
                        if (lastSlash < 0) {
                            lastSlash = filePath.lastIndexOf('\\');
                        }
                        fileName = lastSlash >= 0 ? filePath.substring(lastSlash + 1) : filePath;
                    }
                    // Uses the same id as startForeground, so it updates the foreground
                    // notification.
                    notificationManager.notify(R.id.audio_download_notification, getNotificationBuilder().setContentText(fileName).setProgress((int) maxSize, (int) downloadSize, false).build());
                }
            } else if ("com.ellador.lagudianpiesesha.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.ellador.lagudianpiesesha.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || !(forCurrentCache || cacheMap.contains(uri))) {
                    return;
                }
                // The status is set even for an untracked URI, but only a counted download lowers
                // activeDownloads.
                cacheMap.setStatus(uri, CacheItem.State.CANCELLED);
                if (forCurrentCache || isDownloading(uri)) {
                    if (downloadingUris != null) {
                        downloadingUris.remove(uri);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.ellador.lagudianpiesesha.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.ellador.lagudianpiesesha.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || !(forCurrentCache || cacheMap.contains(uri))) {
                    return;
                }
                cacheMap.setStatus(uri, CacheItem.State.ERROR);
                String message = intent.getStringExtra("com.ellador.lagudianpiesesha.extra.ERROR_MESSAGE");
                // With no message, the generic error is sent. Otherwise the downloader's message
                // travels in the ERROR_MESSAGE extra of the ERROR broadcast, with the URI as FILE.
                if (message == null || message.length() <= 0) {
                    broadcastError();
                } else {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.ellador.lagudianpiesesha.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.ellador.lagudianpiesesha.extra.ERROR_MESSAGE", message);
                    errorIntent.putExtra("com.ellador.lagudianpiesesha.extra.FILE", uri);
                    broadcaster.sendBroadcast(errorIntent);
                }
                // As for CANCELLED, a counted download lowers activeDownloads, and the last one to
                // finish saves and leaves the foreground.
                if (forCurrentCache || isDownloading(uri)) {
                    if (downloadingUris != null) {
                        downloadingUris.remove(uri);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }

    }
}
