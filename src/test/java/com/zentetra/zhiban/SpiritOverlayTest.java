/*
 * Robolectric tests of SpiritOverlay as seen from outside: when its overlay window is added and
 * removed, which audio clips it plays and in what order, how drags move and persist it, how a tap
 * broadcasts the open action, and how the avatar frames cycle. Playback is observed by a
 * ShadowMediaPlayer info provider that matches cache files against the raw clips. Time only moves
 * when a test idles the main looper, so clip ends and frame timers fire at exact millisecond
 * points.
 */
package com.zentetra.zhiban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SpiritOverlayTest {

    /**
     * Every fake clip reports this length, so tests reach a clip's end by idling whole multiples
     * of it.
     */
    static final int CLIP_MS = 2000;
    /**
     * Raw resource names clipOf can recognise by content.
     */
    static final String[] CLIPS = { "wake_here", "wake_hello_help", "wake_hint_two", "wake_bye_first" };

    final Application app = RuntimeEnvironment.getApplication();
    final WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
    /**
     * Clip names in the order their media info was requested, filled by the provider set in setUp.
     */
    final List<String> played = new ArrayList<>();
    SpiritOverlay overlay;

    @Before public void setUp() {
        ShadowSettings.setCanDrawOverlays(true);
        // Every clip lasts CLIP_MS; which clip it is is told from the bytes copied for MediaPlayer.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            // The provider only receives a data source, so each cache file is turned into one and
            // compared to find which file is being played.
            for (File f : app.getCacheDir().listFiles()) {
                if (ds.equals(DataSource.toDataSource(f.getAbsolutePath()))) played.add(clipOf(f));
            }
            // The second argument is a preparation delay of 0, so playback can start without
            // waiting.
            return new ShadowMediaPlayer.MediaInfo(CLIP_MS, 0);
        });
        overlay = new SpiritOverlay(app);
    }

    String clipOf(File f) {
        try {
            // Compares the whole file byte for byte with each raw clip in CLIPS order; the first
            // equal one wins.
            byte[] bytes = Files.readAllBytes(f.toPath());
            for (String name : CLIPS) {
                // A missing name gives id 0, and openRawResource then throws, which the catch
                // turns into an AssertionError.
                int id = app.getResources().getIdentifier(name, "raw", app.getPackageName());
                try (InputStream in = app.getResources().openRawResource(id)) {
                    if (Arrays.equals(bytes, in.readAllBytes())) return name;
                }
            }
            // Content matching no clip is recorded by file name, so a wrong clip shows in the
            // failure message.
            return f.getName();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The overlay windows; an activity's own window is left out. */
    static List<View> views(WindowManager wm) {
        List<View> overlays = new ArrayList<>();
        for (View v : ((ShadowWindowManagerImpl) shadowOf(wm)).getViews()) {
            int type = ((WindowManager.LayoutParams) v.getLayoutParams()).type;
            // Only TYPE_APPLICATION_OVERLAY windows count, so a window an activity adds in the
            // same test is ignored.
            if (type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) overlays.add(v);
        }
        return overlays;
    }

    static ViewGroup root(WindowManager wm) {
        List<View> overlays = views(wm);
        // Fails unless exactly one overlay is up, so no helper can read from a stray second
        // window.
        assertEquals(1, overlays.size());
        return (ViewGroup) overlays.get(0);
    }

    static String bubble(WindowManager wm) {
        // Child 0 is expected to be the speech bubble and child 1 the avatar image.
        return ((TextView) root(wm).getChildAt(0)).getText().toString();
    }

    static WindowManager.LayoutParams params(WindowManager wm) {
        return (WindowManager.LayoutParams) root(wm).getLayoutParams();
    }

    int frame() {
        // The resource id the avatar's drawable was created from identifies the current animation
        // frame.
        return shadowOf(((ImageView) root(wm).getChildAt(1)).getDrawable()).getCreatedFromResId();
    }

    DisplayMetrics metrics() { return app.getResources().getDisplayMetrics(); }
    /**
     * Truncates like an int cast; e.g. 150 dp at density 1.5 is 225 px. Expected positions are
     * computed with this same truncation.
     */
    int dp(int v) { return (int) (v * metrics().density); }

    static void idle(long ms) {
        // Advances the main looper's clock and runs every delayed message due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        // Sent straight to the root view; obtain gives raw and local coordinates the same values,
        // so a listener using either sees these numbers.
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** DOWN at (100, 100), then MOVE and UP at (x, y). */
    static void drag(View v, float x, float y) {
        // A move from (100, 100) to (x, y) shifts by (x − 100, y − 100); e.g. (70, 50) gives (−30,
        // −50).
        touch(v, MotionEvent.ACTION_DOWN, 100, 100);
        touch(v, MotionEvent.ACTION_MOVE, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    static void tap(View v) {
        // Down and up at one point with no move, which must count as a tap, not a drag.
        touch(v, MotionEvent.ACTION_DOWN, 50, 50);
        touch(v, MotionEvent.ACTION_UP, 50, 50);
    }

    List<Intent> openBroadcasts() {
        List<Intent> open = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Other broadcasts may be recorded too, so only this action is kept.
            if ("com.zentetra.zhiban.OPEN".equals(i.getAction())) open.add(i);
        }
        return open;
    }

    @Test public void showGreetsAtBottomRightAndPlaysHelloClips() {
        overlay.show();

        assertTrue(overlay.isShowing());
        assertEquals("我在呢", bubble(wm));
        // With no saved position, x is width − 150 dp − 8 dp; e.g. a 320 px wide screen at density
        // 1 gives 162.
        assertEquals(metrics().widthPixels - dp(150) - dp(8), params(wm).x);
        assertEquals(metrics().heightPixels - dp(170) - dp(40), params(wm).y);

        // Two clip lengths cover both greeting clips, the second starting when the first ends.
        idle(2 * CLIP_MS);
        assertEquals(Arrays.asList("wake_here", "wake_hello_help"), played);

        overlay.show(); // already visible: no second view, no second greeting
        idle(CLIP_MS);
        assertEquals(1, views(wm).size());
        assertEquals(2, played.size());
    }

    @Test public void showWithoutPermissionAddsNothing() {
        ShadowSettings.setCanDrawOverlays(false);
        overlay.show();
        assertFalse(overlay.isShowing());
        assertTrue(views(wm).isEmpty());
    }

    @Test public void sayHintShowsHintAndPlaysItsClip() {
        overlay.sayHint(); // before show(): nothing
        assertTrue(played.isEmpty());

        overlay.show();
        // Lets the greeting finish so the hint's clip is the last one recorded.
        idle(2 * CLIP_MS);
        overlay.sayHint();
        assertEquals("你可以问我昨天与老人的通话情况，也可以问我今天的天气情况。", bubble(wm));
        assertEquals("wake_hint_two", played.get(played.size() - 1));
    }

    @Test public void sayByeLeavesOnlyAfterTheClipEnds() {
        overlay.show();
        idle(2 * CLIP_MS);
        overlay.sayByeAndLeave();
        assertEquals("你如果没有什么需要的话，那小智就先走了，有事再叫我。", bubble(wm));
        assertEquals("wake_bye_first", played.get(played.size() - 1));

        // At 1900 ms the window must still be there; 200 ms later, at 2100 ms, it must be gone.
        idle(CLIP_MS - 100);
        assertTrue(overlay.isShowing());
        assertEquals(1, views(wm).size());
        idle(200);
        assertFalse(overlay.isShowing());
        assertTrue(views(wm).isEmpty());
    }

    @Test public void hideRemovesAtOnceStopsPlaybackAndAllowsShowAgain() {
        overlay.show();
        // Hidden while the first greeting clip is still playing.
        overlay.hide();
        assertFalse(overlay.isShowing());
        assertTrue(views(wm).isEmpty());
        // Three clip lengths is well past when the second greeting clip would have been requested.
        idle(3 * CLIP_MS);
        assertEquals(Arrays.asList("wake_here"), played); // the greeting's chain stopped

        overlay.show();
        assertTrue(overlay.isShowing());
        assertEquals("我在呢", bubble(wm));
    }

    @Test public void dragMovesClampsAndIsRememberedWithoutOpening() {
        overlay.show();
        View root = root(wm);
        int x0 = params(wm).x, y0 = params(wm).y;

        // From (100, 100) to (70, 50): the window moves 30 px left and 50 px up.
        drag(root, 70, 50);
        assertEquals(x0 - 30, params(wm).x);
        assertEquals(y0 - 50, params(wm).y);

        // A far drag right and up is clamped to the right edge and to y = 0.
        drag(root, 5000, -5000);
        // The window is not laid out here, so the clamp uses the 150 dp stand-in width.
        assertEquals(metrics().widthPixels - dp(150), params(wm).x);
        assertEquals(0, params(wm).y);

        int x = params(wm).x, y = params(wm).y;
        // A -1 default makes a key that was never saved fail the check.
        SharedPreferences sp = app.getSharedPreferences("zhiban_overlay", Context.MODE_PRIVATE);
        assertEquals(x, sp.getInt("ov_x", -1));
        assertEquals(y, sp.getInt("ov_y", -1));
        // A drag must not also count as a tap.
        assertTrue(openBroadcasts().isEmpty());

        overlay.hide();
        // A fresh instance must start at the saved spot, so the position comes from preferences,
        // not the old object.
        new SpiritOverlay(app).show();
        assertEquals(x, params(wm).x);
        assertEquals(y, params(wm).y);
    }

    @Test public void tapBroadcastsOpenToThisPackage() {
        overlay.show();
        tap(root(wm));
        List<Intent> open = openBroadcasts();
        assertEquals(1, open.size());
        // The broadcast is limited to this package, so only this app's receiver gets it.
        assertEquals(app.getPackageName(), open.get(0).getPackage());
    }

    @Test public void framesCycleTalkingThenIdleAndStopOnHide() {
        overlay.show();
        int[] talk = { R.drawable.spirit_d1, R.drawable.spirit_d2, R.drawable.spirit_d3,
                R.drawable.spirit_d4, R.drawable.spirit_d1 };
        for (int i = 0; i < talk.length; i++) {
            // Talking frames step every 260 ms: d1 to d4, then back to d1 at 1040 ms.
            if (i > 0) idle(260);
            assertEquals("talk frame " + i, talk[i], frame());
        }

        // 4000 − 1040 = 2960 ms more brings the total to 4000 ms, the end of both greeting clips.
        idle(2 * CLIP_MS - 4 * 260); // the greeting's clips have ended
        int[] idleFrames = { R.drawable.spirit_t1, R.drawable.spirit_g1, R.drawable.spirit_s1,
                R.drawable.spirit_k1, R.drawable.spirit_i1, R.drawable.spirit_h1 };
        for (int i = 0; i < idleFrames.length; i++) {
            // Idle frames step every 600 ms in this fixed order.
            if (i > 0) idle(600);
            assertEquals("idle frame " + i, idleFrames[i], frame());
        }

        // Kept before hide, because root(wm) fails once the window is removed.
        ImageView ava = (ImageView) root(wm).getChildAt(1);
        overlay.hide();
        // 600 ms after hide the frame is still the last idle one, so the frame timer no longer
        // advances.
        idle(600);
        assertEquals(R.drawable.spirit_h1, shadowOf(ava.getDrawable()).getCreatedFromResId());
    }
}
