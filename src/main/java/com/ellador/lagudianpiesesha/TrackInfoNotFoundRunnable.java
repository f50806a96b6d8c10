/*
 * Closes dialog 3 on the given Audio472980 and shows a long toast saying the track info could not
 * be obtained.
 */
package com.ellador.lagudianpiesesha;

import android.widget.Toast;

final class TrackInfoNotFoundRunnable implements Runnable {
    final Audio472980 audio;

    TrackInfoNotFoundRunnable(Audio472980 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
