/*
 * Repeats a task on a Handler at a fixed interval until the running flag is cleared.
 */
package com.ellador.lagudianpiesesha;

import android.os.Handler;

/**
 * Runs a task every interval milliseconds while running is set. The owner starts it by posting
 * runnable on handler and setting running, and stops it by removing runnable and clearing running.
 */
final class BlinkTimer {
    /**
     * The Handler is bound to the looper of the thread that builds the timer, so the task runs on
     * that thread.
     */
    final Handler handler = new Handler();
    final long interval = 500;
    boolean running;
    final Runnable runnable;

    BlinkTimer(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                // The flag is read after the task has run, so clearing running, even from inside
                // the task, ends the chain after the current run.
                if (running)
                    handler.postDelayed(this, interval);
            }
        };
    }
}
