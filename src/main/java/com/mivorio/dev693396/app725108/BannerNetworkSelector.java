/*
 * Keeps eleven banner network slots as static on/off flags and roll cutoffs, and hands out a new
 * banner network for a slot on request. ensureInitialized runs initialize once, which zeroes
 * retryCount and recomputes the cutoffs. Only the first slot's cutoff is ever set. Every create
 * method returns a fresh NoOpBannerNetwork1, and the lifecycle and ad-setting hooks do nothing.
 */
package com.mivorio.dev693396.app725108;

import android.app.Activity;

/**
 * The banner network slots. Each enabled slot takes the share of rolls (0 to 99) up to its
 * cutoff. The app's only banner network is its NoOp one, in the first slot, which takes every roll.
 */
final class BannerNetworkSelector {
    static boolean selectionEnabled = true;
    static int retryCount = 0;
    /**
     * Set only by initialize, so ensureInitialized does the set-up just once unless initialize is
     * called directly.
     */
    private static boolean initialized = false;

    /**
     * Only the first slot starts enabled; the other ten flags default to false, so getEnabledCount
     * returns 1 until a flag changes.
     */
    static boolean firstEnabled = true, firstSuppressed = false;
    static boolean secondEnabled, thirdEnabled, fourthEnabled, fifthEnabled, sixthEnabled,
            seventhEnabled, eighthEnabled, ninthEnabled, tenthEnabled, eleventhEnabled;
    /**
     * Nothing here sets any cutoff but firstCutoff, so the other ten stay 0.
     */
    static int firstCutoff, secondCutoff, thirdCutoff, fourthCutoff, fifthCutoff, sixthCutoff,
            seventhCutoff, eighthCutoff, ninthCutoff, tenthCutoff, eleventhCutoff;

    static void initialize() {
        retryCount = 0;
        updateCutoffs();
        initialized = true;
    }

    static void ensureInitialized() {
        if (!initialized) {
            initialize();
        }
    }

    /** Only the first slot has a network, so it takes all 100 rolls. */
    static void updateCutoffs() {
        // With the first slot disabled its cutoff is 0, so no roll from 0 to 99 falls under it.
        firstCutoff = firstEnabled ? 100 : 0;
    }

    static int getEnabledCount() {
        int count = 0;
        for (boolean enabled : new boolean[]{firstEnabled, secondEnabled, thirdEnabled, fourthEnabled,
                fifthEnabled, sixthEnabled, seventhEnabled, eighthEnabled, ninthEnabled, tenthEnabled,
                eleventhEnabled}) {
            if (enabled) {
                count++;
            }
        }
        return count;
    }

    /**
     * Each call builds a new instance, so two calls never share an adLoaded flag.
     */
    static BannerHelperBase createFirst() {
        return new NoOpBannerNetwork1();
    }

    static BannerHelperBase createSecond() {
        return new NoOpBannerNetwork1();
    }

    static BannerHelperBase createThird() {
        return new NoOpBannerNetwork1();
    }

    static BannerHelperBase createFourth() {
        return new NoOpBannerNetwork1();
    }

    static BannerHelperBase createFifth() {
        return new NoOpBannerNetwork1();
    }

    static BannerHelperBase createSixth() {
        return new NoOpBannerNetwork1();
    }

    static BannerHelperBase createSeventh() {
        return new NoOpBannerNetwork1();
    }

    static BannerHelperBase createEighth() {
        return new NoOpBannerNetwork1();
    }

    static BannerHelperBase createNinth() {
        return new NoOpBannerNetwork1();
    }

    static BannerHelperBase createTenth() {
        return new NoOpBannerNetwork1();
    }

    static BannerHelperBase createEleventh() {
        return new NoOpBannerNetwork1();
    }

    static void onPersonalizedAdsChanged() {
    }

    static void onDelayedAdLoadingEnabled() {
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
