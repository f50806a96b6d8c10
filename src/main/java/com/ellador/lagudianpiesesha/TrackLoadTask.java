package com.ellador.lagudianpiesesha;

import android.os.AsyncTask;

/**
 * The common type of the tasks that look up a track's info, so the screen can cancel whichever
 * one runs.
 */
abstract class TrackLoadTask<Params> extends AsyncTask<Params, Void, TrackInfo> {
}
