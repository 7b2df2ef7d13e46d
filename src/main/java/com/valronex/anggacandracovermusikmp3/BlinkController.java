/*
 * Drives a repeating callback on the main thread: start posts loop, loop runs tick and reposts
 * itself every 500 ms, and reset removes it from the handler.
 */
package com.valronex.anggacandracovermusikmp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every BLINK_INTERVAL_MS while started.
 */
public class BlinkController {

    private static final long BLINK_INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            // Reposting itself after each tick is what keeps the loop alive; removing it from the
            // handler is the only way it stops.
            tick.run();
            handler.postDelayed(this, BLINK_INTERVAL_MS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starts ticking. Calling it again restarts the interval; it never runs two loops.
     */
    public void start() {
        handler.removeCallbacks(loop);
        // The first tick comes one interval after start, not at once.
        handler.postDelayed(loop, BLINK_INTERVAL_MS);
    }

    /**
     * Stops ticking. The caller restores the blinking view itself.
     */
    public void reset() {
        handler.removeCallbacks(loop);
    }
}
