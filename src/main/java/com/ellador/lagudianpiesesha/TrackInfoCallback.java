package com.ellador.lagudianpiesesha;

/**
 * Hears a local or asset track's tags; info is null when they could not be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
