package com.ellador.lagudianpiesesha;

/**
 * What is known of a track beyond its playlist entry: a live stream's status page, or a file's
 * tags. empty() is the one shared instance that stands for nothing known.
 */
class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo();

    int onlineStatus;
    int currentListeners;
    int listenerLimit;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String artist = "";
    String album = "";
    String genre = "";
    String description = "";

    static TrackInfo empty() {
        return EMPTY;
    }

    String getDescription() {
        return description;
    }
}
