/*
 * Checks the audio screen as first launched, with shuffle on and repeat off saved beforehand. It
 * verifies the toolbar title, one row per entry of the track titles array, idle controls reading
 * No track and 0:00, and indicator tints and icon that follow from the saved modes.
 */
package com.ellador.lagudianpiesesha;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenStartTest {
    /**
     * The start screen shows the toolbar title, a row per track of the resource arrays, the
     * controls with "No track" and 0:00, and the indicators coloured from the saved modes.
     */
    @Test
    public void startShowsPlaylistControlsAndSavedModes() {
        // Written before launch so the screen reads these modes when it starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.ellador.lagudianpiesesha.AudioActivity", Context.MODE_PRIVATE)
                .edit().putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "OFF").commit();
        Audio472980 activity = AppHost.launch().get();

        assertEquals("Audio Playlist", activity.getSupportActionBar().getTitle());
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        String[] titles = activity.getResources().getStringArray(R.array.Audio472980_track_titles);
        // Comparing against the resource array ties the row count and text to its entries rather
        // than to fixed titles.
        assertEquals(titles.length, recycler.getChildCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], ((TextView) recycler.getChildAt(i)).getText().toString());

        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
        assertFalse(((SeekBar) activity.findViewById(R.id.seekbar)).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        for (int id : new int[]{R.id.prev, R.id.next})
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());

        // The toolbar's title colour is the active one; an inactive indicator has half its alpha.
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        // SHUFFLE is on, so its tint is opaque white 0xffffffff; repeat is OFF, so the alpha drops
        // from 0xff to 0x7f, about half.
        assertEquals(new PorterDuffColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN), shuffle.getColorFilter());
        assertEquals(new PorterDuffColorFilter(0x7fffffff, PorterDuff.Mode.SRC_IN), repeat.getColorFilter());
        // With repeat OFF, the repeat indicator shows the ic_repeat_black_24dp drawable.
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }
}
