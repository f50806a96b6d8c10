package com.ellador.lagudianpiesesha;

/**
 * A stand-in for the ad service, which is not part of this app: the screen calls it where ads
 * would be prepared, and it loads and shows none.
 */
final class AdHelper {
    private AdHelper() {
    }

    static void prepareContentAd() {
    }

    static void onRestart() {
    }
}
