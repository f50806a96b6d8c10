/*
 * Holds a playlist's tracks and settings, moves its cursor through them in sequential or shuffled
 * order under the repeat rules, and saves and restores all of it as JSON. Playlists come either
 * from PlaylistBuilder, which turns parallel arrays of track data into a fresh playlist, or from a
 * PlaylistFile. A PlaylistFile's load reads a saved JSON file, and the Playlist(PlaylistFile,
 * Context) constructor turns it back into fields. PlaylistFile(Playlist) and write go the other
 * way and stamp the time into the JSON. PlaylistExpander and PlaylistFile both carry a volatile
 * state that another thread can set to CANCELLED.
 */
package com.ellador.lagudianpiesesha;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one playlist with its play order, modes and cursor. A playlist's id is the folder
 * its asset tracks lie in, so a playlist rebuilt from the same source matches the old one.
 */
public class Playlist {
    enum PlaylistMode {SEQUENTIAL, SHUFFLE}

    enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /**
     * The only source a playlist can have; a playlist built or loaded without one keeps null.
     */
    enum PlaylistSource {AUTOMATIC}

    /**
     * MANUAL is a user's next or previous; COMPLETED is the end of a track, where the repeat mode
     * decides what comes next.
     */
    enum AdvanceReason {MANUAL, COMPLETED}

    /**
     * Read once by isPersisted; resetStatics() makes the next call read it again.
     */
    private static Boolean persisted;

    String id;
    String name;
    String title;
    String description;
    String author;
    String artwork;
    String version;
    PlaylistSource source;
    String folder;
    PlaylistMode mode = PlaylistMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    RepeatMode defaultRepeat = RepeatMode.OFF;
    /**
     * Saved and restored with the playlist; a file without it gives 0.
     */
    int startIndex;
    List<AudioItem> items = new ArrayList<>();
    /**
     * The play order in SHUFFLE mode: shuffleOrder.get(n) is the index of the n-th track played.
     */
    List<Integer> shuffleOrder;
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * Always -1 or a valid index into items, as setCurrentIndex, advance and previous keep it.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Rebuilds a playlist saved by PlaylistFile.write; a value missing from the file keeps its
     * default.
     */
    Playlist(PlaylistFile file, Context context) {
        // file.json must have been set by load or by PlaylistFile(Playlist); the private field is
        // readable here because PlaylistFile is nested in this class.
        JSONObject json = file.json;
        // toJson leaves out null values, so a field that was null comes back null through the null
        // default.
        id = json.optString("id", null);
        name = json.optString("name", null);
        title = json.optString("title", null);
        description = json.optString("description", null);
        author = json.optString("author", null);
        artwork = json.optString("artwork", null);
        version = json.optString("version", null);
        folder = json.optString("folder", null);
        // A file without "source" leaves source null.
        if (json.has("source"))
            source = PlaylistSource.valueOf(json.optString("source"));
        // A stored name that is not a constant of the enum makes valueOf throw
        // IllegalArgumentException.
        mode = PlaylistMode.valueOf(json.optString("mode", mode.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        defaultRepeat = RepeatMode.valueOf(json.optString("defaultRepeat", defaultRepeat.name()));
        playerState = AudioService.PlayerState.valueOf(json.optString("playerState", playerState.name()));
        startIndex = json.optInt("startIndex");
        JSONArray array = json.optJSONArray("items");
        // The null check sits in the loop condition, so a file without "items" leaves the list
        // empty.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            // An item without "type" gives "" from optString, and valueOf("") throws
            // IllegalArgumentException.
            AudioItem item = new AudioItem(object.optString("title", null), object.optString("url", null),
                    object.optString("description", null), AudioItem.Type.valueOf(object.optString("type")));
            item.artist = object.optString("artist", null);
            item.album = object.optString("album", null);
            item.year = object.optString("year", null);
            items.add(item);
        }
        array = json.optJSONArray("shuffleOrder");
        // Without a saved order, shuffleOrder stays null and order() builds one when the mode is
        // SHUFFLE.
        if (array != null) {
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < array.length(); i++)
                shuffleOrder.add(array.optInt(i));
        }
        // Setting the index last lets isValidIndex see the loaded items. A saved index of 5 with 3
        // items becomes -1.
        setCurrentIndex(json.optInt("currentIndex", -1));
    }

    /**
     * JSONObject.put with a null value stores no key, which is how null fields round-trip as
     * absent.
     */
    private JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(new JSONObject().put("title", item.title).put("artist", item.artist).put("album", item.album)
                    .put("year", item.year).put("url", item.url).put("description", item.description)
                    .put("type", item.type.name()));
        }
        return new JSONObject().put("id", id).put("name", name).put("title", title)
                .put("description", description).put("author", author).put("artwork", artwork)
                .put("version", version).put("folder", folder).put("source", source != null ? source.name() : null)
                .put("mode", mode.name()).put("repeatMode", repeatMode.name())
                .put("defaultRepeat", defaultRepeat.name()).put("playerState", playerState.name())
                .put("startIndex", startIndex).put("currentIndex", currentIndex).put("items", array)
                .put("shuffleOrder", shuffleOrder != null ? new JSONArray(shuffleOrder) : null);
    }

    /**
     * A playlist is persisted, that is kept by Audio472980_PlaylistManager in its JSON file and
     * loaded from there, unless the setting PERSIST_PLAYLISTS in the preferences
     * "com.ellador.lagudianpiesesha.Playlist" is false; the screen then builds it in memory from
     * its resource arrays at each start.
     */
    static boolean isPersisted(Context context) {
        // The preference is read only on the first call; later changes are not seen until
        // resetStatics.
        if (persisted == null)
            persisted = context.getSharedPreferences("com.ellador.lagudianpiesesha.Playlist", Context.MODE_PRIVATE)
                    .getBoolean("PERSIST_PLAYLISTS", true);
        return persisted;
    }

    static void resetStatics() {
        persisted = null;
    }

    int size() {
        return items != null ? items.size() : 0;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /**
     * An index out of range, a null URL and an empty URL all count as not playable.
     */
    boolean isPlayable(int index) {
        String url = getUrl(index);
        return url != null && url.length() > 0;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the playlist leaves it with no current track (-1).
     */
    void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Only ids are compared, so two playlists whose ids are both null match.
     */
    boolean matches(Playlist other) {
        return other != null && ObjectsUtil.equal(id, other.id);
    }

    /**
     * A new random play order; it is used while the mode is SHUFFLE.
     */
    void shuffle() {
        // Every index from 0 to size() - 1 appears exactly once before the shuffle.
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < size(); i++)
            shuffleOrder.add(i);
        Collections.shuffle(shuffleOrder);
    }

    private List<Integer> order() {
        // A stale order is rebuilt. For example, items growing from 3 to 4 makes the sizes differ
        // and triggers a new shuffle.
        if (mode == PlaylistMode.SHUFFLE && (shuffleOrder == null || shuffleOrder.size() != size()))
            shuffle();
        if (mode == PlaylistMode.SHUFFLE)
            return shuffleOrder;
        // In SEQUENTIAL mode the order is simply 0, 1, ... size() - 1, built anew on each call.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++)
            order.add(i);
        return order;
    }

    /**
     * Moves to the next track in play order. At the end of a track (COMPLETED), ONE_TRACK stays on
     * it, ALL_TRACKS wraps to the first and OFF stops there, returning false; a MANUAL next always
     * wraps. Returns false for an empty playlist.
     */
    boolean advance(AdvanceReason reason) {
        if (size() == 0)
            return false;
        // The ONE_TRACK hold needs a current track; with -1 the method goes on to the first track
        // in order.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
            return true;
        List<Integer> order = order();
        // indexOf(-1) is -1, so with no current track the position is 0, the first track in play
        // order.
        int position = order.indexOf(currentIndex) + 1;
        // With order [0, 1, 2] and current track 2, the position is 3. COMPLETED under OFF returns
        // false and leaves track 2 current, while MANUAL wraps to track 0.
        if (position >= order.size()) {
            if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Moves to the previous track in play order, wrapping from the first to the last.
     */
    boolean previous() {
        if (size() == 0)
            return false;
        List<Integer> order = order();
        // With a shuffle order [2, 0, 1] and current track 0, the position is 0 and track 2
        // becomes current. From track 2, or from -1, the position is below 0 and the last entry,
        // track 1, is chosen.
        int position = order.indexOf(currentIndex) - 1;
        currentIndex = order.get(position < 0 ? order.size() - 1 : position);
        return true;
    }

    /**
     * Builds a playlist from track arrays; its id and folder are the store path.
     */
    static class PlaylistBuilder {
        enum BuilderSource {RESOURCES}

        String storePath;
        PlaylistSource source;
        PlaylistMode defaultMode = PlaylistMode.SEQUENTIAL;
        RepeatMode defaultRepeat = RepeatMode.OFF;
        String className;
        BuilderSource builderSource;
        String title;
        String description;
        String author;
        String artwork;
        String version;
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * The context is not kept; PlaylistExpander passes null.
         */
        PlaylistBuilder(Context context) {
        }

        /**
         * Adds a track per URL; types name AudioItem.Type values (ASSET, REMOTE, LIVE).
         */
        void setTracks(String[] urls, String[] titles, String[] descriptions, String[] types) {
            // Every array must be at least as long as urls, or ArrayIndexOutOfBoundsException is
            // thrown. A type name outside AudioItem.Type makes valueOf throw.
            for (int i = 0; i < urls.length; i++)
                items.add(new AudioItem(titles[i], urls[i], descriptions[i], AudioItem.Type.valueOf(types[i])));
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            // Using the store path for both id and folder is what lets matches() pair a rebuilt
            // playlist with its old one.
            playlist.id = storePath;
            playlist.folder = storePath;
            playlist.name = className;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.version = version;
            playlist.source = source;
            playlist.mode = defaultMode;
            playlist.repeatMode = defaultRepeat;
            playlist.defaultRepeat = defaultRepeat;
            // The list is copied, so later setTracks calls on the builder do not change a playlist
            // already built.
            playlist.items = new ArrayList<>(items);
            // Shuffling at build time makes shuffleOrder match items from the start. currentIndex
            // stays -1 either way.
            if (defaultMode == PlaylistMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }
    }

    /**
     * Expands a playlist shell into its tracks. After cancel() the manager drops what it built.
     */
    static class PlaylistExpander extends PlaylistBuilder {
        enum ExpanderState {PREPARING, EXPANDING, FINISHED, CANCELLED}

        /**
         * The field is volatile so that a cancel() from another thread is seen by expand.
         */
        volatile ExpanderState state = ExpanderState.PREPARING;

        PlaylistExpander(String id, String title) {
            super(null);
            storePath = id;
            this.title = title;
        }

        /**
         * A cancel while tracks are added does not stop setTracks; it only keeps the state
         * CANCELLED instead of FINISHED.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpanderState.EXPANDING;
            setTracks(files, titles, descriptions, types);
            if (!isCancelled())
                state = ExpanderState.FINISHED;
            return this;
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }

    /**
     * A playlist's JSON file. The manager sets state while it saves and may set CANCELLED from
     * another thread; load stops reading when it sees CANCELLED.
     */
    static class PlaylistFile {
        enum FileState {PARSING, SAVING, FINISHED, FAILED, CANCELLED}

        /**
         * The state is null until load runs or the manager sets it.
         */
        volatile FileState state;
        /**
         * When the file was written, in milliseconds since the epoch.
         */
        long timestamp;
        private JSONObject json;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            try {
                json = playlist.toJson();
            } catch (JSONException e) {
                // JSONException is checked, so it is rethrown unchecked for this constructor.
                throw new IllegalArgumentException(e);
            }
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the file from the app's files; throws FileNotFoundException when it is absent,
         * and ends FAILED when it is not a saved playlist.
         */
        void load(Context context, String fileName) throws IOException {
            state = FileState.PARSING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(fileName);
            try {
                byte[] buffer = new byte[8192];
                // Cancellation is checked before each read of up to 8192 bytes.
                for (int n; !isCancelled() && (n = in.read(buffer)) > 0; )
                    bytes.write(buffer, 0, n);
            } finally {
                in.close();
            }
            // A cancelled load returns with state CANCELLED and json untouched.
            if (isCancelled())
                return;
            try {
                // A file that is not JSON, or that lacks "timestamp" or the "items" array, throws
                // JSONException and ends FAILED.
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                json.getJSONArray("items");
                state = FileState.FINISHED;
            } catch (JSONException e) {
                state = FileState.FAILED;
            }
        }

        /**
         * Writing adds the timestamp to json itself. The stream belongs to the caller; it is
         * neither flushed nor closed here.
         */
        void write(DataOutputStream out) throws IOException {
            try {
                timestamp = System.currentTimeMillis();
                out.write(json.put("timestamp", timestamp).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
