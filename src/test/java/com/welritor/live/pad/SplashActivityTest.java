/*
 * Robolectric tests for the launcher entry point. The manifest must send both the launcher and the
 * leanback launch intents to SplashActivity, with the splash theme, app label, icon and TV banner.
 * The splash shows a six-child column whose progress bar and percentage label advance only as the
 * main looper clock moves. After a fixed delay it starts MainActivity and finishes, unless it was
 * destroyed first. Frames are paused before each test, so idleMainLooper alone sets the timing the
 * assertions count on.
 */
package com.welritor.live.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /** Frames follow the clock, so the splash's animations don't move time on by themselves. */
    @Before
    public void pauseFrames() {
        // This must run before any activity is built, or animations started during setup could run
        // frames outside the timed steps.
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void launcherOpensSplashThatCountsUpAndHandsOffToMain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        // The TV launcher resolves to the same splash component as the phone launcher.
        assertEquals(launch.getComponent(), pm.getLeanbackLaunchIntentForPackage(app.getPackageName()).getComponent());
        ActivityInfo info = pm.getActivityInfo(launch.getComponent(), 0);
        assertEquals(R.style.SplashTheme, info.getThemeResource());
        assertEquals(R.string.app_name, info.applicationInfo.labelRes);
        assertEquals(R.mipmap.ic_launcher, info.applicationInfo.icon);
        assertEquals(R.drawable.tv_banner, info.applicationInfo.banner);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(R.drawable.splash_bg, shadowOf(root.getBackground()).getCreatedFromResId());
        ViewGroup col = (ViewGroup) root.getChildAt(0);
        // Only children 0, 1, 2, 4 and 5 are checked by type or content. Child 3 only counts
        // toward the six.
        assertEquals(6, col.getChildCount());
        assertTrue(col.getChildAt(0) instanceof SplashActivity.RingView);
        assertEquals(R.drawable.logo_big, shadowOf(((ImageView) col.getChildAt(1)).getDrawable()).getCreatedFromResId());
        assertEquals(splash.getString(R.string.app_name), ((TextView) col.getChildAt(2)).getText().toString());
        ProgressBar bar = (ProgressBar) col.getChildAt(4);
        TextView pct = (TextView) col.getChildAt(5);

        // One 46 ms tick moves the label and bar to 4 percent.
        ShadowLooper.idleMainLooper(46, TimeUnit.MILLISECONDS);
        assertEquals("正在加载 4%", pct.getText().toString());
        assertEquals(4, bar.getProgress());
        // 24 more ticks make 25, or 1150 ms, by which point progress is 100, the ready text shows
        // and nothing has been started yet.
        for (int tick = 2; tick <= 25; tick++) ShadowLooper.idleMainLooper(46, TimeUnit.MILLISECONDS);
        assertEquals("准备就绪，正在进入…", pct.getText().toString());
        assertEquals(100, bar.getProgress());
        assertNull(shadowOf(splash).getNextStartedActivity());

        // 1320 − 46 × 25 = 170 ms more brings the clock to 1320 ms, by which time MainActivity has
        // been started and the splash is finishing.
        ShadowLooper.idleMainLooper(1320 - 46 * 25, TimeUnit.MILLISECONDS);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashDestroyedEarlyStartsNothing() {
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
        // Destroyed at 500 ms and then idled 2 s, well past the 1320 ms hand-off, yet nothing
        // starts, so destroy must cancel the pending hand-off.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        c.pause().stop().destroy();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }
}
