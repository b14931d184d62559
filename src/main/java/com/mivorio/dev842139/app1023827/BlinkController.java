package com.mivorio.dev842139.app1023827;

import android.os.Handler;
import android.os.Looper;

/** Runs a toggle on the main thread every half second between start and stop. */
final class BlinkController {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable toggle;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            toggle.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkController(Runnable toggle) {
        this.toggle = toggle;
    }

    /** Restarts the blinking; calling it again while blinking keeps a single chain. */
    void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
