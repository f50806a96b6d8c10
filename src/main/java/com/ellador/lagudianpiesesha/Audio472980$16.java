package com.ellador.lagudianpiesesha;

/**
 * Passes a metadata result on to the activity.
 */
final class Audio472980$16 implements UrlMetadataTask.DownloadListener {
    final Audio472980 audio;
    final AudioItem item;

    Audio472980$16(Audio472980 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        Audio472980.access$3300(audio, item, trackResult);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only error codes -3 and -1 store the message; other errors leave trackErrorMessage
        // unchanged.
        if (errorCode == -3 || errorCode == -1) {
            audio.trackErrorMessage = message;
        }
    }
}
