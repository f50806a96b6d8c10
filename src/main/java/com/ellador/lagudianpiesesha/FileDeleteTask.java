/*
 * Deletes a batch of files on AsyncTask's worker thread and reports one combined success flag to a
 * listener.
 */
package com.ellador.lagudianpiesesha;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread; the result is true when every file is gone.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteResultListener {
        void onResult(boolean success);
    }

    private final DeleteResultListener listener;

    FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that was already absent counts as deleted. The &= keeps trying the remaining
            // paths after a failure, and an empty path list gives true.
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // AsyncTask calls this on the main thread, so the listener may touch views.
        listener.onResult(success);
    }
}
