package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves. It only records that the
 * app initialized it; it loads and shows no ads.
 */
public final class MobileAds {
    private static String sAppId;

    /**
     * This stub only stores the id; the real SDK starts its ad services here.
     */
    public static void initialize(Context context, String appId) {
        sAppId = appId;
    }

    private MobileAds() {
    }
}
