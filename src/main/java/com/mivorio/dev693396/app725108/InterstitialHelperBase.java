package com.mivorio.dev693396.app725108;

import android.app.Activity;

/**
 * An interstitial ad network. One helper is shared by all activities, so the host's stopped state
 * is kept here.
 */
abstract class InterstitialHelperBase {
    /**
     * Static, so one screen's stop is seen by every helper; only onHostStarted and onHostStopped
     * change it.
     */
    static boolean sStopped = false;

    protected abstract boolean shouldShowAds();

    protected abstract int getNetworkType();

    protected abstract boolean initializeInterstitial(Activity activity);

    protected abstract boolean hideInterstitial(Activity activity);

    protected abstract boolean isReady();

    protected abstract void release();

    /**
     * Shows the loaded ad. A network without a loaded ad shows nothing and runs the callback at
     * once, so the caller's next step is never lost.
     */
    boolean showInterstitial(Activity activity, Runnable callback) {
        // The callback runs on the caller's thread before this returns false.
        if (callback != null) {
            callback.run();
        }
        return false;
    }

    void onDestroy() {
        // Destroying the helper frees the network's resources through release().
        release();
    }

    static void onHostStarted() {
        sStopped = false;
    }

    static void onHostStopped() {
        sStopped = true;
    }
}
