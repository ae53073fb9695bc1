/*
 * Static coordinator for banner and interstitial ads, driven by activity lifecycle callbacks and
 * by the public show methods. It keeps shared state: the current interstitial helper, whether that
 * helper initialized, the tracked activity, a not-ready counter, and the delayed-loading and
 * personalized-ads flags. showBannerAd rolls a number from 0 to 99 against per-network cutoffs to
 * pick a banner network, adjusts the layout and then hands off to that network. Interstitial
 * helpers come from InterstitialNetworkSelector.selectNext and are initialized on activity create
 * or start. They are shown only after a timestamp stored in SharedPreferences has passed.
 */
package com.mivorio.dev693396.app725108;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.ads.MobileAds;

import java.util.Random;

public final class AdManager {
    /**
     * When true, onActivityCreated and onActivityStarted return at once, and showBannerAd only
     * adjusts the layout. The stop, pause, resume and destroy handlers still run regardless.
     */
    private static boolean sDelayedAdLoadingEnabled = false;
    private static boolean sPersonalizedAdsEnabled = true;

    private static BannerNetworkSelector mAdNetworkSelector = new BannerNetworkSelector();

    private static EventTracker mEventTracker = new EventTracker();

    private static InterstitialNetworkSelector mInterstitialNetworkSelector = new InterstitialNetworkSelector();
    /**
     * Counts isReady() false results in showInterstitialAd. Only selectNextInterstitialNetwork
     * resets it, so a successful show does not clear it.
     */
    private static int mNotReadyCounter = 0;

    private static LifecycleHelper sLifecycleHelper = new LifecycleHelper();

    /**
     * showInterstitialAd needs this helper to be non-null and mInterstitialInitialized to be true
     * before it will try to show anything.
     */
    private static InterstitialHelperBase mInterstitialHelper;
    private static boolean mInterstitialInitialized = false;
    private static boolean mAdsEnabled;
    /**
     * The activity the interstitial was last initialized for. The lifecycle handlers compare
     * against it by reference.
     */
    private static Activity mActivity;
    private static AdConfig mAdConfig = new AdConfig();

    /**
     * Drops the current helper and takes the next one from the selector, which may be null.
     * mInterstitialInitialized is left false, so the caller must still run initializeInterstitial
     * on the new helper.
     */
    static void selectNextInterstitialNetwork() {
        if (mInterstitialHelper != null) {
            mInterstitialHelper.release();
            mInterstitialHelper = null;
        }

        mNotReadyCounter = 0;
        mInterstitialInitialized = false;

        mInterstitialHelper = InterstitialNetworkSelector.selectNext();

        // Make sure this helper is still allowed to show ads.
        if (mInterstitialHelper != null && !mInterstitialHelper.shouldShowAds()) {
            // The helper is discarded, so callers then see a null helper and log that no network
            // is available.
            Log.e("AdManager", "Um, interstitial helper's shouldShowAds() returned false. WTF?");
            mInterstitialInitialized = false;
            mInterstitialHelper = null;
        }
    }

    /**
     * Records the activity and initializes an interstitial for it. Nothing is recorded while
     * delayed loading is on.
     */
    static void onActivityCreated(Activity activity) {
        // Don't attempt to load/show ads if we're delaying ad loading.
        if (sDelayedAdLoadingEnabled) {
            return;
        }

        mActivity = activity;
        initializeInterstitial(activity);
    }

    /**
     * Initializes the interstitial selector, lifecycle helper, banner selector and event tracker
     * in that order, then the Mobile Ads SDK.
     */
    static void initializeAds(Context context) {
        // Initialize all networks, etc., here.
        InterstitialNetworkSelector.initialize();
        LifecycleHelper.initialize();
        BannerNetworkSelector.initialize();
        EventTracker.initialize();

        // Initialize the Mobile Ads SDK.
        String appId = "ca-app-pub-0000000000000000~0000000000";
        if (!"".equals(appId)) {
            MobileAds.initialize(context, appId);
        }
    }

    /**
     * The banner selector is told about the change only when the interstitial selector reports no
     * available network. The interstitial selector is always told.
     */
    static void setPersonalizedAdsEnabled(boolean personalizedAdsEnabled) {
        sPersonalizedAdsEnabled = personalizedAdsEnabled;

        if (!InterstitialNetworkSelector.hasAvailableNetwork()) {
            BannerNetworkSelector.onPersonalizedAdsChanged();
        }

        InterstitialNetworkSelector.onPersonalizedAdsChanged();
    }

    @SuppressWarnings({"unused", "WeakerAccess"})
    public static boolean showBannerAd(Activity activity, ViewGroup adContainer) {
        BannerNetworkSelector.ensureInitialized();
        final int adStyle = AdStyles.DEFAULT.style;

        // Don't attempt to load/show ads if we're delaying ad loading.
        if (sDelayedAdLoadingEnabled) {

            // Apply layout changes even if ads are not shown.
            applyBannerLayout(activity);
            return false;
        }

        BannerNetworkSelector.ensureInitialized();
        BannerNetworkSelector adNetworkSelector = mAdNetworkSelector;
        boolean result = false;
        BannerHelperBase adNetwork = null;

        if (BannerNetworkSelector.selectionEnabled) {
            // Gives a value from 0 to 99. The chain below picks the first enabled network whose
            // cutoff is above the roll. For example, with a roll of 42, a first cutoff of 30 and a
            // second cutoff of 60, the second network is created. The first network also requires
            // firstSuppressed to be false.
            final int roll = new Random().nextInt(100);
            BannerNetworkSelector.updateCutoffs();
            if (BannerNetworkSelector.firstEnabled && !BannerNetworkSelector.firstSuppressed
                    && roll < BannerNetworkSelector.firstCutoff)
                adNetwork = BannerNetworkSelector.createFirst();
            else if (BannerNetworkSelector.secondEnabled && roll < BannerNetworkSelector.secondCutoff)
                adNetwork = BannerNetworkSelector.createSecond();
            else if (BannerNetworkSelector.thirdEnabled && roll < BannerNetworkSelector.thirdCutoff)
                adNetwork = BannerNetworkSelector.createThird();
            else if (BannerNetworkSelector.fourthEnabled && roll < BannerNetworkSelector.fourthCutoff)
                adNetwork = BannerNetworkSelector.createFourth();
            else if (BannerNetworkSelector.fifthEnabled && roll < BannerNetworkSelector.fifthCutoff)
                adNetwork = BannerNetworkSelector.createFifth();
            else if (BannerNetworkSelector.sixthEnabled && roll < BannerNetworkSelector.sixthCutoff)
                adNetwork = BannerNetworkSelector.createSixth();
            else if (BannerNetworkSelector.seventhEnabled && roll < BannerNetworkSelector.seventhCutoff)
                adNetwork = BannerNetworkSelector.createSeventh();
            else if (BannerNetworkSelector.eighthEnabled && roll < BannerNetworkSelector.eighthCutoff)
                adNetwork = BannerNetworkSelector.createEighth();
            else if (BannerNetworkSelector.ninthEnabled && roll < BannerNetworkSelector.ninthCutoff)
                adNetwork = BannerNetworkSelector.createNinth();
            else if (BannerNetworkSelector.tenthEnabled && roll < BannerNetworkSelector.tenthCutoff)
                adNetwork = BannerNetworkSelector.createTenth();
            else if (BannerNetworkSelector.eleventhEnabled && roll < BannerNetworkSelector.eleventhCutoff)
                adNetwork = BannerNetworkSelector.createEleventh();

            if (adNetwork != null) {
                // Each newly picked network is linked back to the selector and starts unloaded,
                // with the selector's retry count reset to 0.
                adNetwork.adNetworkSelector = adNetworkSelector;
                adNetwork.adLoaded = false;
                BannerNetworkSelector.retryCount = 0;
            }
        }

        // The layout is applied before showBanner so the container and divider are already visible
        // when the banner is attached.
        if (adNetwork != null) {

            // If we get this far, then we're ready to add the banner ad.
            applyBannerLayout(activity);

            result = adNetwork.showBanner(activity, adContainer, adStyle);
        }
        return result;
    }

    @SuppressWarnings({"unused", "WeakerAccess"})
    public static boolean showInterstitialAd(Activity activity, Runnable callback) {
        boolean result = false;

        if (mInterstitialHelper == null || !mInterstitialInitialized) {
            Log.w("AdManager", "showInterstitialAd called without any ad network " +
                    "selected, calling initializeInterstitial() to select one and initialize it...");
            // This may select and initialize a helper on demand. If it still fails, the else
            // branch logs an error and the callback runs below.
            initializeInterstitial(activity);
        }

        if (mInterstitialHelper != null && mInterstitialInitialized) {
            long currentTime = System.currentTimeMillis();
            SharedPreferences prefs = activity.getSharedPreferences(
                    "com.mivorio.dev693396.app725108.interstitial", Context.MODE_PRIVATE);
            long interstitialAdExpiration = prefs.getLong("interstitialAdExpiration", -1);

            // Within the 4-minute window after a show, nothing happens and the method returns
            // false. For example, with an expiration stored at now + 240000 ms, a call 120000 ms
            // later does not show an ad.
            if (currentTime > interstitialAdExpiration) {
                if (mInterstitialHelper.isReady()) {
                    prefs = activity.getSharedPreferences(
                            "com.mivorio.dev693396.app725108.interstitial", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();

                    // 4 * 60 * 1000 = 240000 ms, so the next interstitial cannot show for four
                    // minutes.
                    editor.putLong("interstitialAdExpiration", System.currentTimeMillis() + 4 * 60 * 1000);
                    editor.apply();

                    // nextInt(3) returns 0 to 2, so the stored count is 2, 3 or 4.
                    int eventCount = 2 + new Random().nextInt(3);

                    prefs = activity.getSharedPreferences(
                            "com.mivorio.dev693396.app725108.interstitial", Context.MODE_PRIVATE);
                    editor = prefs.edit();

                    editor.putInt("interstitialAdEventCount", eventCount);
                    editor.apply();

                    result = mInterstitialHelper.showInterstitial(activity, callback);
                    // The callback is cleared once it is handed to the helper, so the fallback
                    // below never runs it a second time, even when showInterstitial returns false.
                    callback = null;
                } else {
                    mNotReadyCounter++;
                    // The switch happens on the fourth not-ready result, when the counter goes
                    // from 3 to 4.
                    if (mNotReadyCounter > 3) {
                        Log.w("AdManager", "Too many not readies in a row, switching to another ad network.");
                        selectNextInterstitialNetwork();
                    }
                }
            }
        } else {
            Log.e("AdManager", "Can't show interstitial ad, mInterstitialHelper is null!");
        }

        // Runs the callback at once when no ad was handed the callback, such as during the
        // cooldown, on a not-ready result or with no helper.
        if (!result && callback != null) {
            callback.run();
        }
        return result;
    }

    @SuppressWarnings({"unused", "WeakerAccess"})
    public static void hideInterstitialAd() {
    }

    /**
     * Forwards the start to the tracker and banner selector. It reinitializes the interstitial
     * when the activity differs from the tracked one or the helper is not initialized, then
     * resumes the helper's host if it was stopped.
     */
    static void onActivityStarted(Activity activity) {
        // Don't attempt to load/show ads if we're delaying ad loading.
        if (sDelayedAdLoadingEnabled) {
            return;
        }

        EventTracker.onActivityStarted();
        BannerNetworkSelector.onActivityStarted();

        if (activity != mActivity || !mInterstitialInitialized) {
            mActivity = activity;
            initializeInterstitial(activity);
        }

        if (activity != mActivity && !mInterstitialInitialized) {
            mActivity = activity;
            initializeInterstitial(activity);
        }

        // Only the tracked activity resumes a stopped helper. sStopped is static on
        // InterstitialHelperBase.
        if (mActivity == activity && mInterstitialHelper != null && InterstitialHelperBase.sStopped) {
            InterstitialHelperBase.onHostStarted();
        }
    }

    @SuppressWarnings("unused")
    public static void setDelayedAdLoadingEnabled(boolean delayedAdLoadingEnabled) {
        sDelayedAdLoadingEnabled = delayedAdLoadingEnabled;
    }

    static void onDelayedAdLoadingToggled(boolean delayedAdLoadingEnabled) {
        if (delayedAdLoadingEnabled) {
            BannerNetworkSelector.onDelayedAdLoadingEnabled();
            InterstitialNetworkSelector.onDelayedAdLoadingEnabled();
        }
    }

    /**
     * Not gated by delayed loading. The helper's host is stopped only when this is the tracked
     * activity.
     */
    static void onActivityStopped(Activity activity) {
        EventTracker.onActivityStopped();
        BannerNetworkSelector.onActivityStopped();

        if (mActivity == activity && mInterstitialHelper != null) {
            InterstitialHelperBase.onHostStopped();
        }
    }

    static boolean isAdsEnabled() {
        return true;
    }

    static void onActivityPaused(Activity activity) {
        EventTracker.onActivityPaused(activity);
        BannerNetworkSelector.onActivityPaused(activity);
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean isPersonalizedAdsEnabled() {
        return sPersonalizedAdsEnabled;
    }

    static void onActivityResumed(Activity activity) {
        EventTracker.onActivityResumed(activity);
        BannerNetworkSelector.onActivityResumed(activity);
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean isDelayedAdLoadingEnabled() {
        return sDelayedAdLoadingEnabled;
    }

    /**
     * The helper is destroyed but kept, and mActivity is set to null. The next onActivityStarted
     * then sees a different activity and reinitializes.
     */
    static void onActivityDestroyed(Activity activity) {
        EventTracker.onActivityDestroyed(activity);
        BannerNetworkSelector.onActivityDestroyed(activity);

        if (mActivity == activity) {
            if (mInterstitialHelper != null) {
                mInterstitialHelper.onDestroy();
            }

            mActivity = null;
        }
    }

    /**
     * Drops the helper entirely. The next onActivityStarted or showInterstitialAd selects a new
     * one through initializeInterstitial.
     */
    static void onActivityBackPressed(Activity activity) {
        // Release the current interstitial helper.
        if (mInterstitialHelper != null) {
            mInterstitialHelper.release();
            mInterstitialHelper = null;
            mInterstitialInitialized = false;
        }
    }

    /**
     * Does nothing unless at least one banner network is enabled. It then shows the banner
     * container and divider, and adds a scrim behind the banner when the theme has a background
     * image.
     */
    private static void applyBannerLayout(Activity activity) {
        if (activity != null) {

            final boolean anyNetworksEnabled = (mAdNetworkSelector != null && BannerNetworkSelector.getEnabledCount() > 0);

            if (anyNetworksEnabled) {
                // Use a taller banner area on tall screens.
                LinearLayout contentAdLayout = activity.findViewById(R.id.contentAdLayout);
                if (contentAdLayout != null) {
                    DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
                    if (displayMetrics != null) {
                        // Screens taller than 720 dp get a 90 dp banner area with 16 dp top
                        // padding.
                        int screenHeightDp = Math.round(displayMetrics.heightPixels / displayMetrics.density);

                        if (screenHeightDp > 720) {
                            ViewGroup.LayoutParams layoutParams = contentAdLayout.getLayoutParams();
                            layoutParams.height = Math.round(90 * displayMetrics.density);

                            contentAdLayout.setLayoutParams(layoutParams);

                            FrameLayout bannerAdStaticContainer = activity.findViewById(R.id.bannerAdStaticContainer);
                            if (bannerAdStaticContainer != null) {
                                bannerAdStaticContainer.setPadding(0, Math.round(16 * displayMetrics.density), 0, 0);
                            }
                        }
                    }
                }

                FrameLayout bannerAdStaticContainer = activity.findViewById(R.id.bannerAdStaticContainer);

                if (bannerAdStaticContainer != null) {
                    bannerAdStaticContainer.setVisibility(View.VISIBLE);
                }

                View bannerDivider = activity.findViewById(R.id.bannerDivider);

                if (bannerDivider != null) {
                    bannerDivider.setVisibility(View.VISIBLE);
                }

                String backgroundUrl = ThemeAttributes.getStringAttribute(activity, R.attr.activity_background_image_url);

                int backgroundDrawable = ThemeAttributes.getResourceIdAttribute(activity, R.attr.activity_background_image_drawable);

                // A scrim is used when the theme gives a non-empty background URL or a non-zero
                // drawable resource id.
                if (((backgroundUrl != null && !backgroundUrl.isEmpty()) || (backgroundDrawable != 0))) {
                    View bannerScrim = activity.findViewById(R.id.bannerScrim);

                    if (bannerScrim != null) {
                        Drawable background = ScrimFactory.createScrim();

                        bannerScrim.setBackground(background);
                        bannerScrim.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * The flag is cleared first, so any path that does not reach the assignment below leaves the
     * helper marked uninitialized.
     */
    private static void initializeInterstitial(Activity activity) {
        mInterstitialInitialized = false;

        if (mInterstitialHelper == null) {
            Log.w("AdManager", "initializeInterstitial called without any ad network selected, calling selectNextInterstitialNetwork()...");
            selectNextInterstitialNetwork();
        }

        if (mInterstitialHelper != null) {
            long currentTime = System.currentTimeMillis();
            SharedPreferences prefs = activity.getSharedPreferences(
                    "com.mivorio.dev693396.app725108.interstitial", Context.MODE_PRIVATE);
            long interstitialAdExpiration = prefs.getLong("interstitialAdExpiration", -1);
            long timeUntilExpiration = interstitialAdExpiration - currentTime;

            // 5 * 60 * 1000 = 300000 ms. For example, a show one minute ago leaves 180000 ms,
            // which is under the limit, so the helper is initialized. A never-set expiration of -1
            // gives a negative value and also passes.
            boolean isPastMiddleOfAdPeriod = (timeUntilExpiration < 5 * 60 * 1000);

            if (isPastMiddleOfAdPeriod) {
                boolean success = mInterstitialHelper.initializeInterstitial(activity);

                if (!success) {
                    Log.w("AdManager", "Initialize failed, calling selectNextInterstitialNetwork");

                    // Select a different network and try again!
                    selectNextInterstitialNetwork();
                    if (mInterstitialHelper != null) {
                        success = mInterstitialHelper.initializeInterstitial(activity);

                        if (!success) {
                            Log.e("AdManager", "Second initialize failed, giving up.");
                        }
                    }
                }
                mInterstitialInitialized = success;
            }
        } else {
            Log.e("AdManager", "No ad network to initialize");
        }
    }
}
