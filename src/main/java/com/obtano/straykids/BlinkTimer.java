/*
 * Drives one self-reposting Handler chain on the main looper: start posts tick, each tick runs the
 * task and then reposts itself, and stop ends the chain.
 */
package com.obtano.straykids;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop().
 */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /** Does nothing while already running, so the task is never scheduled twice. */
    public void start() {
        if (!running) {
            running = true;
            // The first run comes a full 500 ms after start, not at once.
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        // Dropping the queued tick matters: without it, calling stop and then start would leave
        // two chains running.
        handler.removeCallbacks(tick);
    }
}
