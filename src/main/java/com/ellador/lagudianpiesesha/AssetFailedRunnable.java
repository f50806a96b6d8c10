/*
 * Runs when a track's info cannot be looked up. It closes the loading dialog, clears the screen's
 * pending load state, and opens the info dialog with only the item's title and description filled
 * in.
 */
package com.ellador.lagudianpiesesha;

/**
 * Shows the track with no looked-up info; unlike LocalTrackInfoCallback, the pending item is
 * cleared before the track fields are filled.
 */
final class AssetFailedRunnable implements Runnable {
    final Audio472980 audio;
    final AudioItem item;

    AssetFailedRunnable(Audio472980 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.loadTask = null;
        audio.pendingItem = null;
        audio.trackTitle = item.title;
        // Artist, album and genre are empty strings, never null.
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        // The info view starts scrolled to the top.
        audio.infoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
