/*
 * Robolectric tests for a row's context menu: its items, the share action, and Track info, which
 * shows a ProgressDialog and then an info dialog with the looked-up details. The live stream row
 * points at localhost:8090. serveStatusPage answers there with a JDK HttpServer and counts
 * requests in hits, and tests that never start it see the lookup fail. Some tests swap the
 * AsyncTask executor for a queue, so the lookup runs only when the test drains the queue, after a
 * cancel or a rotation. idle() then runs the main looper so the lookup's result reaches the
 * dialogs.
 */
package com.ellador.lagudianpiesesha;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * This is the text expected from the served fields "3,1,10,100,5,128,Song title": 3 becomes
     * the listener count, 100 both the "of" figure and the max, 10 the peak and 128 the bitrate.
     * The fields 1 and 5 do not appear in it.
     */
    private static final String STREAM_STATUS = "Online\nListeners: 3 of 100\nPeak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps";
    private HttpServer server;
    /**
     * The server thread increments this and the test thread reads it, hence volatile.
     */
    private volatile int hits;

    @After
    public void stopServer() {
        // Stopping the server frees port 8090 for the next test, and the check skips tests that
        // never started one.
        if (server != null)
            server.stop(0);
    }

    /** Serves the live stream's Shoutcast status page on localhost:8090 and counts its requests. */
    private void serveStatusPage() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 8090), 0);
        server.createContext("/7.html", exchange -> {
            hits++;
            // The header's content length is the byte array's length, so the body written must be
            // exactly these bytes.
            byte[] page = "<html><body>3,1,10,100,5,128,Song title</body></html>".getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
    }

    /** Long-presses a row; returns the context menu dialog's list, whose items are the MenuItems. */
    private static ListView longPress(Audio472980 activity, int row) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // The long press must be handled. The last dialog shown is then the context menu, an
        // android.app.AlertDialog listing the items.
        assertTrue(recycler.getChildAt(row).performLongClick());
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private static List<String> titles(ListView menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            titles.add(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString());
        return titles;
    }

    /** Chooses a context menu item of a row as a user does; the main looper is not run. */
    private static void choose(Audio472980 activity, int row, String title) {
        ListView menu = longPress(activity, row);
        // The item is clicked by the position its title has in the menu list.
        shadowOf(menu).performItemClick(titles(menu).indexOf(title));
    }

    /** Chooses Track info of a row and returns the progress dialog it shows. */
    private static ProgressDialog trackInfo(Audio472980 activity, int row) {
        choose(activity, row, "Track info");
        // The progress dialog is shown at once, before any lookup result, so it is the latest
        // dialog here.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        return progress;
    }

    /** The text of a section of the shown info dialog, or null when the section is hidden. */
    private static String info(int textId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The info dialog is the support AlertDialog, which tells it apart from the framework
        // AlertDialog used for the context menu and from the ProgressDialog.
        assertTrue(dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing());
        TextView text = dialog.findViewById(textId);
        // A hidden section gives null, so assertEquals(null, ...) checks that the section is
        // hidden.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    private static void idle() {
        // Running the main looper delivers the lookup's result, which dismisses the progress
        // dialog and shows the info dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // A row's context menu has that row's title and actions; ringtone only with telephony.
    @Test
    public void rowMenuOffersTrackActionsAndRingtoneOnlyWithTelephony() {
        Audio472980 activity = AppHost.launch().get();
        ListView menu = longPress(activity, 1);
        assertEquals("Second track", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound",
                "Share track"), titles(menu));

        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // With no phone type, a fresh long press builds the menu without "Set as ringtone".
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(Arrays.asList("Track info", "Set as notification sound", "Set as alarm sound", "Share track"),
                titles(longPress(activity, 1)));
    }

    // Share track sends that row's "listening to" text; a live stream's text has its URL.
    @Test
    public void shareTrackSendsThatTracksText() {
        Audio472980 activity = AppHost.launch().get();
        choose(activity, 1, "Share track");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Second track", sent.getStringExtra(Intent.EXTRA_TEXT));

        choose(activity, 3, "Share track");
        // The live stream's share text carries its URL after the title.
        assertEquals("Listening to Live stream http://localhost:8090/stream",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    // An asset track's info: the progress dialog, then the tags read from its file.
    @Test
    public void assetTrackInfoShowsItsTags() {
        Audio472980 activity = AppHost.launch().get();
        ProgressDialog progress = trackInfo(activity, 0);
        assertEquals("Getting track info…", shadowOf(progress).getMessage().toString());
        idle();
        assertFalse(progress.isShowing());
        assertEquals("First track", info(R.id.title_text));
        assertEquals("Placeholder Artist", info(R.id.artist_text));
        assertEquals("Placeholder Album", info(R.id.album_text));
        assertEquals("Ambient", info(R.id.year_text));
        // The status section is hidden for an asset track.
        assertEquals(null, info(R.id.shoutcast_text));
        assertEquals("A short silent track shipped with the app.", info(R.id.description_text));
    }

    // A live stream's info is its server's status page, read over HTTP.
    @Test
    public void liveStreamInfoShowsItsStatusPage() throws IOException {
        serveStatusPage();
        Audio472980 activity = AppHost.launch().get();
        ProgressDialog progress = trackInfo(activity, 3);
        idle();
        assertFalse(progress.isShowing());
        // One request reached the server for one lookup.
        assertEquals(1, hits);
        // The stream title and the song title from the status page are joined by a blank line.
        assertEquals("Live stream\n\nSong title", info(R.id.title_text));
        assertEquals(STREAM_STATUS, info(R.id.shoutcast_text));
        assertEquals(null, info(R.id.artist_text));
    }

    // Errors: a lookup that fails shows what is known and leaves no progress dialog; a stream
    // that failed is not asked again.
    @Test
    public void failedLookupsShowWhatIsKnown() throws IOException {
        Audio472980 activity = AppHost.launch().get();
        // No server is running, so this lookup fails and the dialog shows only the stream title.
        ProgressDialog progress = trackInfo(activity, 3);
        idle();
        assertFalse(progress.isShowing());
        assertEquals("Live stream", info(R.id.title_text));
        assertEquals(null, info(R.id.shoutcast_text));

        serveStatusPage();
        progress = trackInfo(activity, 3);
        idle();
        assertFalse(progress.isShowing());
        // The server is up now, yet it gets no request: a stream whose lookup failed is not asked
        // again.
        assertEquals(0, hits);
        assertEquals("Live stream", info(R.id.title_text));

        // An asset that cannot be opened: the shown playlist's item names a missing file.
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        ((PlaylistAdapter) recycler.getAdapter()).playlist.getItem(1).url = "missing.mp3";
        // Row 1 now names a file that cannot be opened, so only its title is shown.
        progress = trackInfo(activity, 1);
        idle();
        assertFalse(progress.isShowing());
        assertEquals("Second track", info(R.id.title_text));
        assertEquals(null, info(R.id.artist_text));
    }

    // Cancelling the progress dialog cancels the lookup: no request, no info dialog.
    @Test
    public void cancellingProgressCancelsLookup() throws IOException {
        serveStatusPage();
        Audio472980 activity = AppHost.launch().get();
        Queue<Runnable> lookups = new ArrayDeque<>();
        // Queued instead of run, the lookup is still pending when the dialog is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        ProgressDialog progress = trackInfo(activity, 3);
        progress.cancel();
        idle();
        // The queued work runs only after the cancel has been handled on the main looper.
        while (!lookups.isEmpty())
            lookups.remove().run();
        idle();
        assertFalse(progress.isShowing());
        // The latest dialog is still the progress dialog, so no info dialog was created after the
        // cancel.
        assertSame(progress, ShadowDialog.getLatestDialog());
        // No request reached the server, so the cancel stopped the lookup before its fetch.
        assertEquals(0, hits);
    }

    // A rotation during an asset track's lookup and one with the info dialog up keep the
    // dialogs' state.
    @Test
    public void dialogStateSurvivesRotation() {
        ActivityController<Audio472980> controller = AppHost.launch();
        Queue<Runnable> lookups = new ArrayDeque<>();
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        trackInfo(controller.get(), 0);
        // The activity is destroyed and rebuilt while the lookup is still queued.
        controller.recreate();
        AppHost.settle();
        // The rebuilt screen shows the progress dialog again.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        // Running the lookup after the rotation must deliver its tags to the new activity's info
        // dialog.
        while (!lookups.isEmpty())
            lookups.remove().run();
        idle();
        assertEquals("Placeholder Artist", info(R.id.artist_text));

        // A second rotation with the info dialog up must bring it back with the same sections.
        controller.recreate();
        AppHost.settle();
        assertEquals("First track", info(R.id.title_text));
        assertEquals("Placeholder Artist", info(R.id.artist_text));
        assertEquals("Ambient", info(R.id.year_text));
    }
}
