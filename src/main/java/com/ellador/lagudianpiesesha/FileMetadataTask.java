/*
 * Reads a track's artist, album and genre tags with MediaMetadataRetriever in doInBackground and
 * hands the resulting TrackInfo, or null, to a TrackInfoCallback.
 */
package com.ellador.lagudianpiesesha;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track's file, by path or URL; the callback gets null when they cannot be
 * read.
 */
class FileMetadataTask extends TrackLoadTask<String> {
    private final TrackInfoCallback callback;

    FileMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header map is empty. A source the retriever rejects throws a RuntimeException,
            // which becomes a null result.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // release is declared to throw IOException; it is ignored because the tags have
                // already been read or given up.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        // A missing tag becomes "", so the TrackInfo fields are never null.
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // The result from doInBackground, null included, reaches the callback unchanged.
        callback.onTrackInfo(info);
    }
}
