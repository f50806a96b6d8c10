/*
 * Holds per-URL download records in a concurrent map, so worker threads and the main thread can
 * share it. Writers go through item(), which creates a record on first use, while readers use
 * getItem(), which never adds one. Status changes notify statusListener. merge folds a newer map
 * in and deletes superseded downloads in the background. write and read turn the records into a
 * JSON array of objects with url, state, merged, filename and progress.
 */
package com.ellador.lagudianpiesesha;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: a CacheItem per URL, with the downloaded files in one directory on external
 * storage. Maps are saved to and loaded from JSON files by AudioCacheSaver and AudioCacheLoader.
 */
public class AudioCacheMap {
    interface DeleteCallback {
        void onDeleteResult(String url, String path, boolean success);
    }

    /**
     * Has no delete callback, so a merge into it reports no delete results.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * ConcurrentHashMap rejects null keys, so callers of the writing methods must pass a non-null
     * URL; contains and getItem check for null themselves.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    /**
     * Both callbacks are volatile and copied to a local before being called, so a callback set to
     * null in the meantime is never dereferenced.
     */
    volatile AudioCacheManager.StatusListener statusListener;
    volatile DeleteCallback deleteCallback;

    AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Creates and stores an empty record on first use, so every setter works on a URL not yet in
     * the map.
     */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    boolean contains(String url) {
        return url != null && items.containsKey(url);
    }

    boolean isDownloaded(String url) {
        // Reads the merged flag, which setDownloaded writes; the two names refer to the same
        // field.
        return getItem(url).merged;
    }

    /**
     * The full path of the URL's file in the cache directory, or "" when it has no file name.
     */
    String getPath(String url) {
        String filename = getItem(url).filename;
        // For filename "1_song.mp3" this is the audio_cache directory path followed by
        // "/1_song.mp3".
        return filename.length() > 0 ? new File(getDirectory(), filename).getPath() : "";
    }

    void setDownloaded(String url, boolean downloaded) {
        item(url).merged = downloaded;
    }

    void setStatus(String url, CacheItem.State state) {
        item(url).state = state;
        AudioCacheManager.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(url, state);
    }

    CacheItem.State getStatus(String url) {
        return getItem(url).state;
    }

    /**
     * Returns CacheItem.empty() rather than null for a URL that is not in the map.
     */
    CacheItem getItem(String url) {
        CacheItem item = url != null ? items.get(url) : null;
        return item != null ? item : CacheItem.empty();
    }

    void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.ellador.lagudianpiesesha/files/audio_cache").getPath();
    }

    /**
     * A new name for every download: the time, then the URL's last path segment with anything
     * but letters, digits, '.', '-' and '_' replaced; e.g. "1700000000000_song.mp3".
     */
    String createFileName(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return System.currentTimeMillis() + "_" + name;
    }

    void setFileName(String url, String filename) {
        item(url).filename = filename;
    }

    /**
     * Takes the other map's items, which are the newer ones, except that a downloaded file here
     * is kept over an item there that has none. When both have a different downloaded file, the
     * file here is deleted and deleteCallback hears the result.
     */
    void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String url = entry.getKey();
            CacheItem mine = items.get(url);
            CacheItem theirs = entry.getValue();
            // Only a record here that is already downloaded can hold off the incoming one;
            // otherwise theirs replaces it outright.
            if (mine != null && mine.merged) {
                // A local download is kept when theirs is not downloaded, or when both name the
                // same file, so no file in use is lost or deleted.
                if (!theirs.merged || mine.filename.equals(theirs.filename))
                    continue;
                // The path is taken before the put below replaces the record, so it names the old
                // file that is to be removed.
                final String path = getPath(url);
                // Deletion runs as an async task, so its result reaches deleteCallback later,
                // possibly after merge has returned.
                new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                    @Override
                    public void onResult(boolean success) {
                        DeleteCallback callback = deleteCallback;
                        if (callback != null)
                            callback.onDeleteResult(url, path, success);
                    }
                }).execute(path);
            }
            // From here on, the URL maps to the same CacheItem object as in other, so the two maps
            // share it.
            items.put(url, theirs);
        }
    }

    void write(OutputStream out) throws IOException {
        try {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("url", entry.getKey()).put("state", item.state.name())
                        .put("merged", item.merged).put("filename", item.filename).put("progress", item.progress));
            }
            // The whole map is written as one UTF-8 JSON array; the stream is left open for the
            // caller to close.
            out.write(array.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    static AudioCacheMap read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read returns -1 at end of stream, and the loop also stops on a 0 return.
        for (int n; (n = in.read(buffer)) > 0; )
            bytes.write(buffer, 0, n);
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // item() creates the record, so a url that appears twice in the file has its later
                // entry overwrite the earlier one's fields.
                CacheItem item = map.item(object.getString("url"));
                item.state = CacheItem.State.valueOf(object.getString("state"));
                item.merged = object.getBoolean("merged");
                item.filename = object.getString("filename");
                item.progress = object.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            // IllegalArgumentException comes from valueOf on an unknown state name; both kinds of
            // bad content surface as IOException, which the loader reports as ERROR.
            throw new IOException(e);
        }
        return map;
    }
}
