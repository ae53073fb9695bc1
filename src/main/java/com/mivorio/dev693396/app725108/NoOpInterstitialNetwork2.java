/*
 * Interstitial helper that does nothing. shouldShowAds returns false, so
 * AdManager.selectNextInterstitialNetwork discards it right after selection. Its initialize, hide
 * and ready checks also return false, and release does nothing.
 */
package com.mivorio.dev693396.app725108;

import android.app.Activity;

@SuppressWarnings({"EmptyMethod"})
public final class NoOpInterstitialNetwork2 extends InterstitialHelperBase {

    @Override
    protected final boolean shouldShowAds() {
        return false;
    }

    @Override
    protected final int getNetworkType() {
        return AdNetworkTypes.DISABLED;
    }

    @SuppressWarnings("SameReturnValue")
    @Override
    protected final boolean initializeInterstitial(Activity activity) {
        return false;
    }

    @Override
    protected final boolean hideInterstitial(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isReady() {
        return false;
    }

    @Override
    protected final void release() {
    }
}
