/*
 * Resolves the launcher activity by querying MAIN/LAUNCHER in the app's own package and
 * instantiating the first match by class name. It registers bound services before building that
 * activity, so its bindService calls get real binders. After the looper drains, it walks the decor
 * view for visible text and draws the decor view into a bitmap.
 */
package com.mivorio.dev693396.app725108;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as Android would, under Robolectric: the manifest's launcher activity is
 * created, started and resumed. Prints the screen's visible text and saves the window to
 * target/screen.png. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) throws if the manifest declares no launcher activity; with several, the first
        // match is used.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // Must come before buildActivity, because the activity binds its services during setup.
        hostServices();
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        // Runs callbacks the activity posted while starting, such as service connections, before
        // anything is read.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();

        View window = activity.getWindow().getDecorView();
        print(window);
        // The decor view's size comes from the layout done during setup; a zero width or height
        // would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if target
        // does not exist.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The host's part: the services that the screen binds are created and handed to it. */
    static AudioService hostServices() {
        Application app = RuntimeEnvironment.getApplication();
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        // AudioService is registered under an intent carrying ACTION_START, so only a bind request
        // that matches this intent receives the binder.
        host(audio, new Intent(AudioService.ACTION_START, null, app, AudioService.class));
        host(Robolectric.buildService(AudioCacheService.class).create().get(), new Intent(app, AudioCacheService.class));
        return audio;
    }

    private static void host(Service service, Intent intent) {
        // onBind is called directly, and its binder is what later bindService calls for this
        // intent receive.
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.onBind(intent));
    }

    private static void print(View view) {
        // A view that is not VISIBLE hides its whole subtree, so its children are skipped too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Text is printed depth-first in child order, and empty text views are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
