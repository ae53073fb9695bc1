package com.mivorio.dev693396.app725108;

/**
 * Hands out the interstitial networks in turn. The app's only interstitial network is its NoOp
 * one.
 */
final class InterstitialNetworkSelector {
    /**
     * Each call builds a new network, so callers never share one's state.
     */
    static InterstitialHelperBase selectNext() {
        return new NoOpInterstitialNetwork1();
    }

    static void initialize() {
    }

    /** True when the next network may show ads. */
    static boolean hasAvailableNetwork() {
        // Builds a throwaway network just to ask it.
        return selectNext().shouldShowAds();
    }

    static void onPersonalizedAdsChanged() {
    }

    static void onDelayedAdLoadingEnabled() {
    }
}
