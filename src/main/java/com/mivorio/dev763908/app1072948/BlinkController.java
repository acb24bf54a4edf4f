package com.mivorio.dev763908.app1072948;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink step every half second on the main thread, from start until stop.
 */
final class BlinkController {

    /**
     * Wait between the end of one step and the start of the next, in milliseconds.
     */
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable step;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            // The step runs before the next run is posted, so if it throws, the loop ends.
            step.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkController(Runnable step) {
        this.step = step;
    }

    void start() {
        // Clears any pending run first, so a second start never sets two loops going.
        stop();
        // The first step runs at once rather than half a second later.
        handler.post(loop);
    }

    void stop() {
        handler.removeCallbacks(loop);
    }
}
