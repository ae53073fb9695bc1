package com.mivorio.dev693396.app725108;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A banner ad network: shows its banner in the container it is given.
 */
abstract class BannerHelperBase {
    BannerNetworkSelector adNetworkSelector;
    /**
     * Package-visible so the selector and the networks in this package can set and read them.
     */
    boolean adLoaded;

    public abstract boolean showBanner(Activity activity, ViewGroup adContainer, int adStyle);

    protected abstract boolean shouldShowAds();

    protected abstract int getNetworkType();

    protected abstract boolean attachAdView(Activity activity, View adView);
}
