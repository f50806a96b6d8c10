/*
 * Turns the tags read for one AudioItem into the track-info dialog on the Audio472980 screen. It
 * fills the screen's track fields from the item and the TrackInfo, clears the load and pending
 * state, and then shows the dialog.
 */
package com.ellador.lagudianpiesesha;

final class LocalTrackInfoCallback implements TrackInfoCallback {
    final Audio472980 audio;
    final AudioItem item;

    LocalTrackInfoCallback(Audio472980 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed, not only dismissed, so it is built again the next time it is shown.
        audio.removeDialog(3);
        // Clearing loadTask marks the tag load as finished on the screen.
        audio.loadTask = null;
        audio.trackTitle = item.title;
        // A null trackInfo leaves artist, album and genre as empty strings, never null.
        if (trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            // trackYear takes the genre tag.
            audio.trackYear = trackInfo.genre;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.infoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        // showingTrackInfo is set before dialog 2 is shown.
        audio.showDialog(2);
    }
}
