/*
 * Robolectric tests of how the audio screen gets its playlist from Audio472980_PlaylistManager:
 * expanding the resource arrays, saving them to Audio472980_playlist.json, loading that file, and
 * the broadcast and status each step leaves. A local receiver registered before every test records
 * each broadcast as the last part of its action plus any status extra. The heard helper compares
 * that record and clears it, so each check covers only what arrived since the previous check.
 * Tests drive the activity through AppHost, read the saved file as JSON and read the status
 * through the manager's static getStatus.
 */
package com.ellador.lagudianpiesesha;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistPersistenceTest {
    /**
     * Actions are PREFIX, then broadcast. or action., then a name; the receiver strips PREFIX plus
     * the ten characters of broadcast.
     */
    private static final String PREFIX = "com.ellador.lagudianpiesesha.Audio472980.PlaylistManager.";
    private final List<String> heard = new ArrayList<>();
    private Application app;
    private File file;

    @Before
    public void listen() {
        AppHost.prepare();
        app = RuntimeEnvironment.getApplication();
        // Resolves to the app's private files directory; tests delete, rewrite or check this path
        // to steer what the manager loads.
        file = app.getFileStreamPath("Audio472980_playlist.json");
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(PREFIX + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.ellador.lagudianpiesesha.PlaylistManager.extra.STATUS");
                // For example, PREFIX + broadcast.PLAYLIST_NOT_LOADED with status NOT_FOUND is
                // recorded as PLAYLIST_NOT_LOADED NOT_FOUND.
                heard.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private void heard(String... expected) {
        // Copies and clears before asserting, so the next check starts empty even when this one
        // fails.
        List<String> got = new ArrayList<>(heard);
        heard.clear();
        assertEquals(Arrays.asList(expected), got);
    }

    private static List<String> rows(Audio472980 activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++)
            rows.add(((TextView) recycler.getChildAt(i)).getText().toString());
        return rows;
    }

    /**
     * Null when the menu has no refresh item, as with an unpersisted playlist.
     */
    private static MenuItem refreshItem(Audio472980 activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private PlaylistStatus status() {
        return Audio472980_PlaylistManager.getStatus(app);
    }

    private JSONObject saved() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    // First start expands the resource arrays and saves them; the next start loads the file,
    // with the current track, shuffle order and modes it was left with.
    @Test
    public void firstStartExpandsAndSavesNextStartLoadsTheFile() throws Exception {
        ActivityController<Audio472980> controller = AppHost.launch();
        // With no file yet, the load fails as NOT_FOUND, and the screen falls back to expanding
        // the resource arrays and then saves them.
        heard("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(Arrays.asList("First track", "Second track", "Remote track", "Live stream"), rows(controller.get()));
        assertEquals(4, saved().getJSONArray("items").length());

        Audio472980 activity = controller.get();
        // One shuffle click sets SHUFFLE, two repeat clicks step OFF to ONE_TRACK to ALL_TRACKS,
        // and row 1 becomes the current track.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        activity.findViewById(R.id.indicator_repeat).performClick();
        activity.findViewById(R.id.indicator_repeat).performClick();
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(1).performClick();
        AppHost.settle();
        // Destroying the screen triggers the save whose contents are checked below.
        controller.pause().stop().destroy();
        AppHost.settle();
        heard("PLAYLIST_SAVED");
        JSONObject json = saved();
        assertEquals(1, json.getInt("currentIndex"));
        assertEquals("SHUFFLE", json.getString("mode"));
        String order = json.getJSONArray("shuffleOrder").toString();
        // Renaming the first item in the file lets the next start's rows prove they came from the
        // file, not from the resource arrays.
        json.getJSONArray("items").getJSONObject(0).put("title", "Saved track");
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

        controller = AppHost.launch();
        heard("PLAYLIST_LOADED", "PLAYLIST_SAVED");
        assertEquals(Arrays.asList("Saved track", "Second track", "Remote track", "Live stream"), rows(controller.get()));
        Playlist playlist = AppHost.service(AudioService.class).getPlaylist();
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, playlist.mode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        // JSONArray prints without spaces, for example [2,0,3,1], while the list prints [2, 0, 3,
        // 1], hence the replace.
        assertEquals(order, playlist.shuffleOrder.toString().replace(" ", ""));
    }

    // The refresh menu item re-expands with its spinner; onStop saves, onRestart reloads a
    // saved playlist and re-expands one left EXPANDED.
    @Test
    public void refreshItemStopAndRestart() {
        ActivityController<Audio472980> controller = AppHost.launch();
        heard.clear();
        ((RecyclerView) controller.get().findViewById(R.id.recycler)).getChildAt(1).performClick();
        AppHost.settle();
        MenuItem refresh = refreshItem(controller.get());
        // The action view is the spinner: absent before refresh, set while expanding, cleared once
        // the expand ends.
        assertNull(refresh.getActionView());
        ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        assertNotNull(refresh.getActionView());
        AppHost.settle();
        heard("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertNull(refresh.getActionView());
        Playlist playlist = AppHost.service(AudioService.class).getPlaylist();
        assertEquals(4, playlist.size());
        // Re-expanding keeps the current track at row 1.
        assertEquals(1, playlist.getCurrentIndex());

        controller.pause().stop();
        AppHost.settle();
        heard("PLAYLIST_SAVED");
        controller.restart().resume();
        AppHost.settle();
        heard("PLAYLIST_LOADED", "PLAYLIST_SAVED");

        controller.pause().stop();
        AppHost.settle();
        heard("PLAYLIST_SAVED");
        // Forcing the manager's STATUS to EXPANDED makes the next restart expand instead of load.
        app.getSharedPreferences("com.ellador.lagudianpiesesha.Audio472980.PlaylistManager", 0).edit()
                .putString("STATUS", "EXPANDED").commit();
        controller.restart().resume();
        AppHost.settle();
        heard("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
    }

    // A file older than the max age, dated in the future or not a saved playlist is
    // not loaded; the screen expands the resource arrays again and saves them.
    @Test
    public void staleFutureOrMalformedFileIsExpandedAgain() throws Exception {
        AppHost.launch().pause().stop().destroy();
        AppHost.settle();
        JSONObject json = saved();
        long now = json.getLong("timestamp");
        // put changes json in place and returns it, so each toString captures one timestamp: 25
        // hours old, then one hour ahead; the third string is cut-off JSON.
        String[] files = {json.put("timestamp", now - 25 * 3600000L).toString(),
                json.put("timestamp", now + 3600000L).toString(), "{\"items\": ["};
        // Both the stale and the future file report STALE; the unparseable one reports LOADING.
        String[] why = {"STALE", "STALE", "LOADING"};
        for (int i = 0; i < files.length; i++) {
            Files.write(file.toPath(), files[i].getBytes(StandardCharsets.UTF_8));
            heard.clear();
            ActivityController<Audio472980> controller = AppHost.launch();
            heard("PLAYLIST_NOT_LOADED " + why[i], "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
            assertEquals(4, saved().getJSONArray("items").length());
            controller.pause().stop().destroy();
            AppHost.settle();
        }
    }

    // SAVE rule: a screen left before its playlist came saves none: ERROR_SAVING and ERROR.
    @Test
    public void saveWithoutPlaylistIsAnError() {
        AppHost.prepare();
        // Built directly instead of with AppHost.launch and stopped before any settle, so the save
        // runs with no playlist.
        Robolectric.buildActivity(Audio472980.class).setup().pause().stop();
        AppHost.settle();
        heard("PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_SAVING");
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertFalse(file.exists());
    }

    // CANCEL: a CANCEL reaching the manager before it handles the screen's EXPAND ends
    // CANCELLED_EXPANDING with an ERROR broadcast; nothing is expanded or saved.
    @Test
    public void cancelStopsAnExpand() {
        Audio472980 activity = AppHost.launch().get();
        // Deleting the file after launch means any file found later was written by this refresh.
        assertTrue(file.delete());
        heard.clear();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        // Robolectric records started services instead of running them, so this is the EXPAND
        // intent that the refresh item sent.
        Intent expand = shadowOf(app).getNextStartedService();
        Audio472980_PlaylistManager manager = Robolectric.buildService(Audio472980_PlaylistManager.class).create().get();
        // Pausing the manager's worker looper queues both commands, so CANCEL is already waiting
        // before EXPAND is handled.
        Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
        shadowOf(worker).pause();
        manager.onStartCommand(expand, 0, 1);
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, app, Audio472980_PlaylistManager.class), 0, 2);
        shadowOf(worker).unPause();
        AppHost.settle();
        heard("ERROR CANCELLED_EXPANDING");
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertFalse(file.exists());
    }

    // With PERSIST_PLAYLISTS false the playlist is built in memory: no LOAD, no file,
    // no refresh item, no save on stop.
    @Test
    public void unpersistedPlaylistIsBuiltInMemory() {
        // Set before launch so the screen builds its playlist in memory from the start.
        app.getSharedPreferences("com.ellador.lagudianpiesesha.Playlist", Context.MODE_PRIVATE).edit()
                .putBoolean("PERSIST_PLAYLISTS", false).commit();
        ActivityController<Audio472980> controller = AppHost.launch();
        assertEquals(4, rows(controller.get()).size());
        assertNull(refreshItem(controller.get()));
        controller.pause().stop();
        AppHost.settle();
        // Called with no arguments, it asserts that stopping sent no broadcast at all.
        heard();
        assertEquals(PlaylistStatus.UNKNOWN, status());
        assertFalse(file.exists());
    }
}
