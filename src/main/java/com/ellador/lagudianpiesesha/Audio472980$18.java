package com.ellador.lagudianpiesesha;

/**
 * Shows the track with no looked-up info; unlike Audio472980$17, access$5500 runs before the track
 * fields are filled.
 */
final class Audio472980$18 implements Runnable {
    final Audio472980 audio;
    final AudioItem item;

    Audio472980$18(Audio472980 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio472980.access$5300(audio);
        Audio472980.access$5500(audio);
        audio.trackTitle = item.title;
        // Artist, album and genre are empty strings, never null.
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackGenre = "";
        audio.trackNotes = "";
        audio.trackDescription = item.description;
        Audio472980.access$5100(audio);
        audio.showTrackInfo = true;
        audio.showDialog(2);
    }
}
