package com.mivorio.dev693396.app725108;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second until stopped; starting it again restarts it.
 */
class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                // The next tick is posted after the task returns, so a slow task stretches the gap
                // past 500 ms.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    void start() {
        // Clearing first keeps a second start from running two ticks at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
