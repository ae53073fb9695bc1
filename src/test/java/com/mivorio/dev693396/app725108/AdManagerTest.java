/*
 * Robolectric tests of AdManager's banner and interstitial logic. AdManager keeps its interstitial
 * state in static fields, so the tests read and replace those fields through reflection. They
 * install ReadyNetwork, a fake network whose readiness and show count the test controls, then
 * check show counts, callback runs, the stored expiry and when the helper is dropped. After each
 * test the fields are reset so no state reaches the next one.
 */
package com.mivorio.dev693396.app725108;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The fields are static and outlive each test instance, so a fake helper, the initialised flag
     * or a partial not-ready count left by one test would change the outcome of the next.
     */
    @After
    public void reset() throws Exception {
        set("mInterstitialHelper", null);
        set("mInterstitialInitialized", false);
        set("mNotReadyCounter", 0);
    }

    @Test
    public void bannerGoesToTheNoOpNetworkAndShowsNoAd() {
        // The banner container starts GONE so the test can see the banner step make it visible
        // even though no ad view is added to it.
        LinearLayout content = new LinearLayout(activity);
        content.setId(R.id.contentAdLayout);
        FrameLayout banner = new FrameLayout(activity);
        banner.setId(R.id.bannerAdStaticContainer);
        banner.setVisibility(View.GONE);
        content.addView(banner);
        activity.setContentView(content);

        assertFalse(AdManager.showBannerAd(activity, content));
        // The layout step ran before the NoOp network was asked for its banner.
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(0, banner.getChildCount());
    }

    @Test
    public void interstitialWithTheNoOpNetworkRunsTheCallback() throws Exception {
        AdManager.initializeAds(activity);
        // The counter sits in a one-element array because a lambda may only capture effectively
        // final locals; the callback must still run exactly once although no ad is shown.
        int[] runs = {0};
        assertFalse(AdManager.showInterstitialAd(activity, () -> runs[0]++));
        assertEquals(1, runs[0]);
        // The NoOp network does not show ads, so it is dropped.
        assertNull(get("mInterstitialHelper"));
    }

    @Test
    public void interstitialIsShownOnceThenExpiresForFourMinutes() throws Exception {
        // Installing the fake with the initialised flag already true skips initializeAds, so the
        // fake is the network asked to show.
        ReadyNetwork network = new ReadyNetwork();
        set("mInterstitialHelper", network);
        set("mInterstitialInitialized", true);
        int[] runs = {0};

        AdManager.showInterstitialAd(activity, () -> runs[0]++);
        assertEquals(1, network.shown);
        assertEquals(1, runs[0]);
        // The expiry is stored as an absolute time in milliseconds; asking for more than three
        // minutes left, rather than exactly four, leaves slack for the time spent between showing
        // and reading it.
        long expiration = activity.getSharedPreferences("com.mivorio.dev693396.app725108.interstitial",
                Context.MODE_PRIVATE).getLong("interstitialAdExpiration", -1);
        assertTrue(expiration - System.currentTimeMillis() > 3 * 60 * 1000);

        // Within the expiry nothing is shown, but the callback still runs.
        AdManager.showInterstitialAd(activity, () -> runs[0]++);
        assertEquals(1, network.shown);
        assertEquals(2, runs[0]);
    }

    @Test
    public void fourNotReadiesInARowSwitchNetwork() throws Exception {
        ReadyNetwork network = new ReadyNetwork();
        network.ready = false;
        set("mInterstitialHelper", network);
        set("mInterstitialInitialized", true);

        // Three not-ready answers in a row keep the same helper; the fourth makes AdManager
        // release it and clear the field.
        for (int i = 0; i < 3; i++) {
            AdManager.showInterstitialAd(activity, null);
            assertEquals(network, get("mInterstitialHelper"));
        }
        AdManager.showInterstitialAd(activity, null);
        assertTrue(network.released);
        assertNull(get("mInterstitialHelper"));
    }

    /**
     * The field is static, so Field.get and Field.set take null as the instance; setAccessible
     * opens fields that are not public.
     */
    private static Object get(String name) throws Exception {
        Field field = AdManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void set(String name, Object value) throws Exception {
        Field field = AdManager.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * The fake always wants ads, always initialises, never hides, and runs the callback at once
     * inside showInterstitial as if the ad closed straight away; ready lets a test refuse
     * readiness and released records the release.
     */
    private static class ReadyNetwork extends InterstitialHelperBase {
        boolean ready = true;
        boolean released;
        int shown;

        @Override
        protected boolean shouldShowAds() {
            return true;
        }

        @Override
        protected int getNetworkType() {
            return 1;
        }

        @Override
        protected boolean initializeInterstitial(Activity activity) {
            return true;
        }

        @Override
        protected boolean hideInterstitial(Activity activity) {
            return false;
        }

        @Override
        protected boolean isReady() {
            return ready;
        }

        @Override
        protected void release() {
            released = true;
        }

        @Override
        boolean showInterstitial(Activity activity, Runnable callback) {
            shown++;
            callback.run();
            return true;
        }
    }
}
