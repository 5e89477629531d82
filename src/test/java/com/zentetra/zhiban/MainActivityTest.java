/*
 * Robolectric tests of the launch flow. With permission, setup shows exactly one helper window,
 * even across pause and resume. Without permission, the activity asks for it and adds no overlay.
 * A tap on the helper ends with MainActivity started as a new task. Overlay windows are read
 * through SpiritOverlayTest's static helpers.
 */
package com.zentetra.zhiban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    final Application app = RuntimeEnvironment.getApplication();
    final WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);

    @Before public void setUp() {
        MainActivity.spirit = null; // the app's one helper outlives a test in the same sandbox
    }

    @Test public void launchShowsOneHelper() {
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("我在呢", SpiritOverlayTest.bubble(wm));

        // Pause then resume runs onResume again on the same static instance, which must not add a
        // second window.
        c.pause().resume();
        assertEquals(1, SpiritOverlayTest.views(wm).size());
    }

    @Test public void launchWithoutPermissionAsksForIt() {
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // onCreate asks through startActivity; the shadow records that intent instead of opening
        // settings.
        Intent ask = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        assertEquals("package:" + app.getPackageName(), ask.getDataString());
        assertTrue(SpiritOverlayTest.views(wm).isEmpty());
    }

    @Test public void tapOnHelperBringsMainActivityBack() {
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        SpiritOverlayTest.tap(SpiritOverlayTest.root(wm));
        // The open broadcast goes through the main looper, so it is drained before checking what
        // was started.
        shadowOf(Looper.getMainLooper()).idle();

        // OpenReceiver starts the activity from its own context rather than an activity, so the
        // start is looked up on the application.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
