/*
 * Repeats a task on the main looper every 500 ms between start and stop. The tick runnable runs
 * the task and then re-posts itself, so the chain keeps going only while running is true. stop
 * clears the flag and removes any pending tick, which ends the chain.
 */
package com.valvoria.school;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second until stopped, e.g. to blink the time of a
 * paused track.
 */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500L;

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

    /**
     * Starts the ticks; a running timer is left as it is.
     */
    public void start() {
        if (!running) {
            running = true;
            // The first run comes one interval after start, not at once; a second start while
            // running posts nothing, so ticks are never doubled.
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
