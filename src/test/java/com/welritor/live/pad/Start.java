package com.welritor.live.pad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start, not a test: Robolectric plays the device. Run by `mvn -q test -Dtest=Start`, it opens
 * the activity of the launch intent that the manifest declares, lets the main looper run past the
 * splash, follows the intent that it starts, writes each screen to target/splash.png and
 * target/main.png, and prints each activity and the URL that the WebView loaded.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        ShadowChoreographer.setPaused(true);
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = open(launch);
        for (int ms = 0; ms < 1200; ms += 40) ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS);
        shot(splash, "target/splash.png");
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        Activity main = open(shadowOf(splash).getNextStartedActivity());
        shot(main, "target/main.png");
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(0);
        System.out.println("loaded " + shadowOf(web).getLastLoadedUrl());
    }

    private static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); // one frame lays the screen out
        System.out.println("opened " + type.getName());
        return activity;
    }

    private static void shot(Activity activity, String file) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file);
    }
}
