/*
 * Bridges a UrlMetadataTask download back to Audio472980: a result is shown through showTrackInfo
 * with the AudioItem held since construction, while some errors record the failing URL in
 * lastBadHtml.
 */
package com.ellador.lagudianpiesesha;

final class UrlTrackInfoCallback implements UrlMetadataTask.DownloadListener {
    final Audio472980 audio;
    final AudioItem item;

    UrlTrackInfoCallback(Audio472980 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo trackResult) {
        audio.showTrackInfo(item, trackResult);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 store the URL; other errors leave lastBadHtml
        // unchanged.
        if (errorCode == -3 || errorCode == -1) {
            audio.lastBadHtml = url;
        }
    }
}
