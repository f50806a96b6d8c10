/*
 * Robolectric tests that drive the audio screen through its rows, buttons and menu, and check both
 * the widgets and the AudioService it plays through. Each test calls launch first, which stores
 * the activity controller, the activity and the service in fields that every other helper reads.
 * Each helper that acts on the screen or advances the clock ends with AppHost.settle, so
 * assertions run only after that. Rows are read by position in the RecyclerView, and the
 * expectations rest on the four resource tracks, whose second reports a length of 3000 ms.
 */
package com.ellador.lagudianpiesesha;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private ActivityController<Audio472980> controller;
    private Audio472980 activity;
    private AudioService service;

    /**
     * Must run before the other helpers, which read these three fields.
     */
    private void launch() {
        controller = AppHost.launch();
        activity = controller.get();
        service = AppHost.service(AudioService.class);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        AppHost.settle();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        AppHost.settle();
    }

    /**
     * getChildAt counts laid-out children, not adapter positions, so index matches a track only
     * while every row is on screen, as with the four tracks here; the cast assumes each row is a
     * TextView.
     */
    private TextView row(int index) {
        return (TextView) ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index);
    }

    /**
     * A null typeface counts as not bold, and the style must equal BOLD exactly, so a bold-italic
     * row would not count.
     */
    private boolean bold(int index) {
        Typeface typeface = row(index).getTypeface();
        return typeface != null && typeface.getStyle() == Typeface.BOLD;
    }

    private void tapRow(int index) {
        row(index).performClick();
        AppHost.settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Advances the main looper's clock by millis and runs every task that falls due in that span,
     * so the timed label and seek bar updates happen before settle.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        AppHost.settle();
    }

    /**
     * Returns the state's name when nothing plays, so a failed assertion shows a value such as
     * Paused or Stopped instead of reading a missing current item.
     */
    private String playing() {
        return service.isPlaying() ? service.getCurrentItem().title : service.getState().name();
    }

    // A row plays its track; title, buttons, seek bar and times follow the service.
    @Test
    public void tappingRowPlaysTrack() {
        launch();
        tapRow(1);
        assertEquals("Second track", playing());
        assertEquals("Listening to Second track", text(R.id.track_title));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        // The second track lasts 3000 ms, which the total label shows as 0:03.
        assertEquals(3000, seekBar.getMax());
        assertEquals("0:03", text(R.id.time_total));
        idle(1000);
        // Dividing by 1000 accepts any progress from 1000 to 1999 ms, so the check does not depend
        // on the exact tick after one second.
        assertEquals(1, seekBar.getProgress() / 1000);
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(bold(1));
    }

    // Pause blinks the time, play resumes where it was, the Stop menu item resets.
    @Test
    public void pausePlayAndStop() {
        launch();
        tapRow(0);
        idle(1000);
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        // Paused at t=1000, the label is hidden at t=1500 and shown again at t=2000, a 500 ms
        // blink.
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        idle(500);
        // At t=2500 the blink would have hidden the label again, so the VISIBLE check after play
        // shows that play restores it.
        click(R.id.play);
        assertEquals("First track", playing());
        // One second played before the pause, and the 1500 ms spent paused must not add to the
        // position.
        assertEquals(1, service.getPosition() / 1000);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    // Prev and next change the service's track, wrapping at either end.
    @Test
    public void prevAndNextChangeServiceTrack() {
        launch();
        tapRow(0);
        click(R.id.next);
        assertEquals("Second track", playing());
        assertEquals("Listening to Second track", text(R.id.track_title));
        // The first prev returns to First track; the second wraps to the last row, Live stream.
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Live stream", playing());
    }

    // With the service on another playlist only the screen's cursor moves.
    @Test
    public void prevAndNextWithoutServicePlaylist() {
        launch();
        Playlist other = new Playlist();
        other.id = "other";
        // The service now holds a playlist with a different id, so prev and next move only the
        // screen's cursor and leave other untouched.
        service.setPlaylist(other);
        // Two nexts land on row 1 and one prev on row 0, so the cursor starts before the first
        // row.
        click(R.id.next);
        click(R.id.next);
        assertTrue(bold(1));
        click(R.id.prev);
        assertTrue(bold(0));
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        // -1 shows that the cursor moves never set the other playlist's current index.
        assertEquals(-1, other.getCurrentIndex());
        // Play takes the service over to this playlist at its cursor.
        click(R.id.play);
        assertEquals("First track", playing());
    }

    // Before the playlist has arrived, prev and next say "No playlist".
    @Test
    public void prevAndNextWithoutPlaylist() {
        // Builds the activity directly instead of with AppHost.launch, and the click comes before
        // any settle, so no playlist has reached the screen yet.
        AppHost.prepare();
        controller = Robolectric.buildActivity(Audio472980.class).setup();
        activity = controller.get();
        click(R.id.prev);
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
    }

    // Dragging the seek bar seeks the service and moves the time label.
    @Test
    public void seekBarDragSeeks() {
        launch();
        tapRow(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, the path a drag takes; 2100 ms shows as
        // 0:02 because the seconds are cut off, not rounded.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2100, true);
        AppHost.settle();
        assertEquals(2100, service.getPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    // The indicator toggles shuffle with a toast, the menu sets it and shows it checked; the
    // mode is saved and the service plays the screen's shuffle order.
    @Test
    public void shuffle() {
        launch();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.showOverflowMenu();
        AppHost.settle();
        assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
        // Reads the adapter's playlist field to get the shuffle order the screen holds, a list of
        // row indexes.
        Playlist shown = ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
        int first = shown.shuffleOrder.get(0);
        // Starting at shuffleOrder[0], the three nexts must follow entries 1 to 3, so all four
        // tracks play in the screen's order.
        tapRow(first);
        for (int n = 1; n < 4; n++) {
            click(R.id.next);
            assertEquals(shown.getItem(shown.shuffleOrder.get(n)).title, playing());
        }
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        // The indicator has just turned shuffle off, so this menu item is what turns it back on
        // before the saved value is read.
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        // The mode is saved as its enum name under PLAYLIST_MODE in the AudioActivity preferences
        // file.
        assertEquals("SHUFFLE", activity.getSharedPreferences("com.ellador.lagudianpiesesha.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));
    }

    // The indicator cycles the repeat modes with toasts, the menu sets them; saved.
    @Test
    public void repeatModes() {
        launch();
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        // Three clicks step through ONE_TRACK, ALL_TRACKS and OFF, so the cycle begins from OFF
        // and returns to it; each step is also saved under REPEAT_MODE.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
            assertEquals(modes[i].name(), activity.getSharedPreferences("com.ellador.lagudianpiesesha.AudioActivity", 0)
                    .getString("REPEAT_MODE", null));
        }
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    // At a track's end ONE_TRACK plays it again, ALL_TRACKS wraps to the first, OFF goes
    // on to the next and stops after the last.
    @Test
    public void repeatAtTrackEnd() {
        launch();
        menu(R.id.repeat_mode_single);
        tapRow(1);
        // Idling 3100 ms passes the second track's 3000 ms end by 100 ms, so a replay shows up as
        // a position under 200 ms.
        idle(3100);
        assertEquals("Second track", playing());
        assertTrue(service.getPosition() < 200);
        menu(R.id.repeat_mode_all);
        // Row 3 is the last track, so with ALL_TRACKS its end wraps to the first.
        tapRow(3);
        idle(3100);
        assertEquals("First track", playing());
        menu(R.id.repeat_mode_off);
        // With OFF the first track's end moves on to the second; the last row's end then stops
        // playback.
        idle(3100);
        assertEquals("Second track", playing());
        tapRow(3);
        idle(3100);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    // Share sends the activity's title when nothing plays, the playing track otherwise.
    @Test
    public void share() {
        launch();
        menu(R.id.share);
        // getNextStartedActivity takes the intent off Robolectric's queue, so the second share
        // reads a fresh one.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Audio Playlist", sent.getStringExtra(Intent.EXTRA_TEXT));
        tapRow(3);
        menu(R.id.share);
        assertEquals("Listening to Live stream http://localhost:8090/stream",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    // Go to current track shows its toast.
    @Test
    public void goToCurrentTrack() {
        launch();
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    // A track that cannot be played stops playback and its message becomes the title.
    @Test
    public void trackThatFailsShowsError() {
        launch();
        // Makes Robolectric's media player throw an IOException when it is given row 2's URL, so
        // that track fails to play.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8090/remote_track.mp3"), new IOException());
        tapRow(2);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals("Unable to play Remote track", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }
}
