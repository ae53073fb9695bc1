package com.mivorio.dev693396.app725108;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: lays out the screen, sets up its toolbar and up navigation, and
 * tells the ad glue about the screen's lifecycle.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /**
     * Static: ads are set up once per process, by the first screen created, not once per screen.
     */
    private static boolean adsInitialized = false;

    /**
     * Finds whether a screen has a parent screen to go up to: the first class of its parent chain
     * that is another activity of this app.
     */
    static class ParentChecker {
        boolean isReachable(Activity activity, String style) {
            return findParent(activity) != null;
        }

        static String findParent(Activity activity) {
            // The cast means only screens of this class may be checked. Names are tried in array
            // order, and the screen's own class is skipped.
            for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
                if (!name.equals(activity.getClass().getName())) {
                    try {
                        // Resolves the name in this app's package; a name not declared there
                        // throws and the next name is tried.
                        activity.getPackageManager().getActivityInfo(new android.content.ComponentName(activity, name), 0);
                        return name;
                    } catch (PackageManager.NameNotFoundException e) {
                        // Not a screen of this app.
                    }
                }
            }
            // No declared parent: the screen has no up target.
            return null;
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    public String[] getParentClassNamesArray() {
        // By default a screen lists no parents, so findParent gives null.
        return new String[0];
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** True when the screen colours the window itself. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** The toolbar's colour and the colour of its controls, or -1 to take the theme's. */
    protected void onToolbarSwatchReady(int color, int actualColor) {
    }

    /** Runs when ads that were held back may load. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!adsInitialized) {
            adsInitialized = true;
            AdManager.initializeAds(getApplicationContext());
        }
        // The layout must be set before the toolbar lookup below, which finds R.id.toolbar in it.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            // A screen that enables the toolbar but has no R.id.toolbar view gets no support
            // action bar here.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // The up arrow shows only when isParentReachable() says so;
                    // onOptionsItemSelected checks the same flag.
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
        // Runs after the layout and toolbar are in place.
        AdManager.onActivityCreated(this);
    }

    /** The toolbar's colours go to the screen once it has built its views. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A screen that colours its window itself reports the swatch on its own; otherwise the
        // theme's primary colour is sent, with -1 for the control colour.
        if (isToolbarEnabled() && !getHandleCustomWindowColor()) {
            onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), -1);
        }
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            // Without an action bar the title goes to the window.
            setTitle(titleId);
        }
    }

    /** Ends a screen's options menu; a detail screen shares the base's items. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        // Ignores the inflater and the detail flag, so the base adds no items.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            String parent = ParentChecker.findParent(this);
            // CLEAR_TOP brings back a running parent and closes the screens above it rather than
            // stacking a new copy; this screen finishes too.
            startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AdManager.onActivityStarted(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdManager.onActivityResumed(this);
    }

    @Override
    protected void onPause() {
        // The ad glue hears of pause, stop and destroy before the framework handles them, and of
        // start and resume after.
        AdManager.onActivityPaused(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        AdManager.onActivityStopped(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        AdManager.onActivityDestroyed(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The ad glue sees the back press before the screen may finish.
        AdManager.onActivityBackPressed(this);
        super.onBackPressed();
    }
}
