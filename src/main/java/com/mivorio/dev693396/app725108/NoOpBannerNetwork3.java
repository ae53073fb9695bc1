/*
 * Banner helper that never displays anything. showBanner, attachAdView and shouldShowAds all
 * return false, and its type is AdNetworkTypes.DISABLED, so AdManager.showBannerAd returns false
 * whenever it picks this network.
 */
package com.mivorio.dev693396.app725108;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

@SuppressWarnings("EmptyMethod")
public final class NoOpBannerNetwork3 extends BannerHelperBase {

    @Override
    public final boolean showBanner(Activity activity, ViewGroup adContainer, int adStyle) {
        return false;
    }

    @Override
    protected final boolean shouldShowAds() {
        return false;
    }

    @SuppressWarnings("SameReturnValue")
    @Override
    protected final int getNetworkType() {
        return AdNetworkTypes.DISABLED;
    }

    @Override
    protected final boolean attachAdView(Activity activity, View adView) {
        return false;
    }
}
