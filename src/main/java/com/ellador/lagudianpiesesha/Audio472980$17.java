package com.ellador.lagudianpiesesha;

final class Audio472980$17 implements TrackInfoCallback {
    final Audio472980 audio;
    final AudioItem item;

    Audio472980$17(Audio472980 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed, not only dismissed, so it is built again the next time it is shown.
        audio.removeDialog(3);
        Audio472980.access$5300(audio);
        audio.trackTitle = item.title;
        // A null trackInfo leaves artist, album and genre as empty strings, never null.
        if (trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackGenre = trackInfo.genre;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
        }
        audio.trackNotes = "";
        audio.trackDescription = item.description;
        Audio472980.access$5100(audio);
        audio.showTrackInfo = true;
        Audio472980.access$5500(audio);
        // showTrackInfo is set before dialog 2 is shown.
        audio.showDialog(2);
    }
}
