package com.mivorio.dev693396.app725108;

import android.app.Activity;

/**
 * Ad event hooks for the activity lifecycle. No analytics network is joined to the app, so there
 * is nothing to report to.
 */
final class EventTracker {
    /**
     * Empty hooks, kept so the activities can call them on each lifecycle event.
     */
    static void initialize() {
    }

    static void onActivityStarted() {
    }

    static void onActivityStopped() {
    }

    static void onActivityPaused(Activity activity) {
    }

    static void onActivityResumed(Activity activity) {
    }

    static void onActivityDestroyed(Activity activity) {
    }
}
