/*
 * Shows a draggable floating window over other apps, with a looping sprite animation, a text
 * bubble and a chain of short raw audio clips played as speech. show builds the views, places the
 * window at a remembered or bottom-right position, installs the touch handler and starts the
 * greeting. Each sequence goes through playSeq, which sets the bubble text, starts the talking
 * frame loop and chains playNext calls, one MediaPlayer per clip. At the end it switches to idle
 * frames, or stops and runs a callback, which the farewell uses to call hide. View, timer and
 * player work runs on the main thread via runOnUi, and the attached flag makes steps queued after
 * hide return early.
 */
package com.zentetra.zhiban;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 「精灵」悬浮助手：在任意页面都显示一个可拖动的像素小机器人，
 * 用帧动画循环播放，并逐段播放预置音频（wake_*）作为语音。
 * 点它（短按、未拖动）广播打开主界面；拖动只是移动位置并记住。
 *
 * 实现要点：
 * - WindowManager 悬浮窗，默认贴右下，可拖动；
 * - 帧动画：说话用 d1~d4，空闲用 t1/g1/s1/k1/i1/h1，
 *   轮流切换 ImageView.setImageResource，形成循环；
 * - 播放策略：对每段音频创建 MediaPlayer，播完接着播下一段；
 *   全部播完后回到空闲动画，或停下动画并执行回调；
 * - 需要悬浮窗权限（SYSTEM_ALERT_WINDOW）。
 */
public class SpiritOverlay {

    private static final String TAG = "ZhiBanOverlay";
    private static final String PREFS = "zhiban_overlay";
    private static final String K_SEEN = "ov_seen";
    /**
     * K_X and K_Y hold the window's top-left pixel offset, saved whenever a touch ends; the -1
     * read default means nothing has been saved yet.
     */
    private static final String K_X = "ov_x";
    private static final String K_Y = "ov_y";

    private final Context ctx;
    /**
     * Used both to move work onto the UI thread and to schedule animation frames, so
     * removeCallbacks on it cancels pending frames.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private FrameLayout root;
    private ImageView ava;
    private TextView bubble;
    /**
     * At most one player exists at a time; stopPlay releases it before the next clip and on hide.
     */
    private MediaPlayer player;
    private WindowManager wm;

    private static final int[] FRAME_WALK = {
        R.drawable.spirit_c1, R.drawable.spirit_c2,
        R.drawable.spirit_c1, R.drawable.spirit_c2
    };
    /**
     * Talk loop used by playSeq at 260 ms per frame, so one four-frame cycle takes 1040 ms.
     */
    private static final int[] FRAME_TALK = {
        R.drawable.spirit_d1, R.drawable.spirit_d2,
        R.drawable.spirit_d3, R.drawable.spirit_d4
    };
    private static final int[] FRAME_WALK_BACK = {
        R.drawable.spirit_w1, R.drawable.spirit_w2, R.drawable.spirit_w3, R.drawable.spirit_w4
    };
    /**
     * Idle loop shown at 600 ms per frame after a sequence ends without a callback, a 3.6 s cycle;
     * its first frame is also the initial image in show.
     */
    private static final int[] FRAME_IDLE = {
        R.drawable.spirit_t1, R.drawable.spirit_g1, R.drawable.spirit_s1,
        R.drawable.spirit_k1, R.drawable.spirit_i1, R.drawable.spirit_h1
    };
    /**
     * State of the single running frame loop; curFrames is null when no loop runs, and the tick
     * checks it so a tick already dequeued still stops.
     */
    private int[] curFrames;
    private int frameIdx = 0;
    private Runnable frameTimer;

    /**
     * True only between a successful addView and hide, or until show fails; public calls and
     * queued UI steps check it.
     */
    private boolean attached = false;

    // === 预设序列 ===
    // 唤醒：wake_here + wake_hello_help
    private static final int[] SEQ_HELLO = { R.raw.wake_here, R.raw.wake_hello_help };
    // 提示：可以问我昨天通话情况、今天天气
    private static final int[] SEQ_HINT   = { R.raw.wake_hint_two };
    // 告别：没什么需要 再喊我
    private static final int[] SEQ_BYE    = { R.raw.wake_bye_first };

    public SpiritOverlay(Context ctx) {
        this.ctx = ctx;
        this.wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
    }

    /** 是否有悬浮窗权限（没有就无法显示） */
    public static boolean hasPermission(Context ctx) {
        return Settings.canDrawOverlays(ctx);
    }

    public boolean isShowing() { return attached; }

    /** 显示精灵并自动说“我在呢” */
    public void show() {
        // Repeated calls while showing are ignored, so one window and one greeting exist at a
        // time.
        if (attached) return;
        try {
            // Without a window service or overlay permission nothing is created and attached stays
            // false.
            if (wm == null || !hasPermission(ctx)) return;

            // 根布局
            root = new FrameLayout(ctx);
            root.setBackgroundColor(Color.TRANSPARENT); // 透明

            // 气泡文字
            bubble = new TextView(ctx);
            bubble.setTextColor(0xFF3C2A20);
            bubble.setTextSize(13);
            bubble.setBackgroundColor(0xF2FFFDF8); // 暖色气泡
            bubble.setPadding(dp(10), dp(6), dp(10), dp(6));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            bubble.setLayoutParams(lp);
            root.addView(bubble);

            // 精灵头像（像素）
            ava = new ImageView(ctx);
            ava.setImageResource(FRAME_IDLE[0]);
            FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(dp(96), dp(108));
            // Both children share one frame that sizes to its largest child, so long bubble text
            // can widen the window.
            ip.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            ava.setLayoutParams(ip);
            root.addView(ava);

            // 窗口参数
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            // NOT_FOCUSABLE leaves key input to the app behind while touches on the window still
            // arrive; NO_LIMITS lets the window extend past screen bounds.
            WindowManager.LayoutParams wlp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    type,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            // TOP|START makes wlp.x and wlp.y plain pixel offsets from the top-left, matching the
            // saved and clamped values.
            wlp.gravity = Gravity.TOP | Gravity.START;

            // 记忆上次位置，否则贴右下
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            int sw = getDisplayWidth();
            int sh = getDisplayHeight();
            // A fixed 150x170 dp size is assumed because the real size is unknown before layout.
            // At density 2.0 on a 1080x2340 screen: w=300, h=340, defX=1080-300-16=764,
            // defY=2340-340-80=1920.
            int w = dp(150), h = dp(170);
            int defX = Math.max(0, sw - w - dp(8));
            int defY = Math.max(0, sh - h - dp(40));
            int x = sp.getInt(K_X, -1);
            int y = sp.getInt(K_Y, -1);
            // If either coordinate is missing both fall back to defaults; the clamps below pull
            // positions saved on a different screen size back into range.
            if (x < 0 || y < 0) { x = defX; y = defY; }
            x = clamp(x, 0, Math.max(0, sw - w));
            y = clamp(y, 0, Math.max(0, sh - h));
            wlp.x = x; wlp.y = y;

            wm.addView(root, wlp);
            // Set only after addView succeeds, because the drag handler and playSeq depend on it.
            attached = true;

            // 拖动
            attachDrag(wlp);

            // 出现时先问安
            playSeq(SEQ_HELLO, bubbleText(0));
        } catch (Exception e) {
            Log.w(TAG, "show failed: " + e);
            attached = false;
        }
    }

    /** 提示：可以问昨天的通话和今天的天气 */
    public void sayHint() {
        if (!attached) return;
        playSeq(SEQ_HINT, bubbleText(1));
    }

    /** 告别：说完再见后隐藏 */
    public void sayByeAndLeave() {
        if (!attached) return;
        // The callback runs on the main thread after the last clip and after the frame loop stops;
        // hide then releases the player and removes the window.
        playSeq(SEQ_BYE, bubbleText(2), () -> hide());
    }

    /** 隐藏并停动画 */
    public void hide() {
        // Stops timers and the player even when not showing; only removes the view when attached.
        // Nulling the views makes later queued steps return early.
        stopAnim();
        stopPlay();
        if (attached && root != null) {
            try { wm.removeViewImmediate(root); } catch (Exception ignored) {}
        }
        attached = false;
        root = null; ava = null; bubble = null;
    }

    // ---------------- 内部 ----------------

    private String bubbleText(int idx) {
        // Index 0 is the greeting, 1 the hint, and any other value the farewell.
        switch (idx) {
            case 0: return "我在呢";
            case 1: return "你可以问我昨天与老人的通话情况，也可以问我今天的天气情况。";
            default: return "你如果没有什么需要的话，那小智就先走了，有事再叫我。";
        }
    }

    /** 播放一串音频，并同步帧动画与气泡文字 */
    private void playSeq(int[] seq, String tip) {
        playSeq(seq, tip, null);
    }

    private void playSeq(int[] seq, String tip, Runnable onFin) {
        // Order matters: bubble text, then talk loop, then clip 0.
        runOnUi(() -> {
            if (bubble != null) bubble.setText(tip);
            startAnim(FRAME_TALK, 260); // 说话帧动画
            playNext(seq, 0, onFin);
        });
    }

    /**
     * Each clip's completion or failure schedules idx+1, and idx reaching seq.length ends the
     * sequence. SEQ_HELLO runs idx 0, 1, then 2 equals the length and the idle loop starts.
     */
    private void playNext(int[] seq, int idx, Runnable onFin) {
        runOnUi(() -> {
            // If hide ran between clips the chain stops here and onFin never runs.
            if (!attached) return;
            if (idx >= seq.length) {
                // 全播完
                if (onFin != null) {
                    stopAnim();            // 先停动画，再执行回调
                    onFin.run();
                } else {
                    startAnim(FRAME_IDLE, 600);
                }
                return;
            }
            // 停掉上一段
            stopPlay();
            try {
                player = new MediaPlayer();
                player.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
                // 把 raw 资源复制到缓存目录的临时文件，再按路径播放
                File tmp = File.createTempFile("zhiban", ".wav", ctx.getCacheDir());
                try (InputStream in = ctx.getResources().openRawResource(seq[idx]);
                     FileOutputStream out = new FileOutputStream(tmp)) {
                    // Copies in 8 KB chunks until read returns -1 at end of stream, or 0.
                    byte[] buf = new byte[8192]; int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    out.flush(); out.close(); in.close();
                    // setDataSource opens the file itself, so the copy can go right after
                    player.setDataSource(tmp.getAbsolutePath());
                } finally {
                    // Runs whether or not copying succeeded, so every clip's temp file is deleted
                    // before prepare.
                    tmp.delete();
                }
                // playNext re-enters through runOnUi, so the next clip always starts on the main
                // thread.
                player.setOnCompletionListener(p -> playNext(seq, idx + 1, onFin));
                // prepare is synchronous and blocks the main thread until the clip is ready.
                player.prepare();
                player.start();
            } catch (Exception e) {
                Log.w(TAG, "play failed: " + e);
                // 失败就跳到下一段，别卡死
                playNext(seq, idx + 1, onFin);
            }
        });
    }

    private void stopPlay() {
        if (player != null) {
            // stop only when playing, since stop in some states throws IllegalStateException;
            // separate guards let release still run.
            try { if (player.isPlaying()) player.stop(); } catch (Exception ignored) {}
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
    }

    // 帧动画：按顺序切换资源，每帧显示 intervalMs 毫秒，循环播放
    private void startAnim(final int[] seq, final long intervalMs) {
        // Replaces any running loop; the first frame appears at once and the next after
        // intervalMs.
        runOnUi(() -> {
            if (!attached || ava == null) return;
            stopTimer();
            curFrames = seq;
            frameIdx = 0;
            ava.setImageResource(seq[0]);
            frameTimer = new Runnable() {
                @Override public void run() {
                    if (!attached || ava == null || curFrames == null) return;
                    // The index wraps with modulo, so a four-frame loop shows 0,1,2,3,0.
                    frameIdx = (frameIdx + 1) % curFrames.length;
                    ava.setImageResource(curFrames[frameIdx]);
                    // The tick reschedules itself; removing it from the handler breaks the chain.
                    main.postDelayed(this, intervalMs);
                }
            };
            main.postDelayed(frameTimer, intervalMs);
        });
    }

    private void stopTimer() {
        if (frameTimer != null) main.removeCallbacks(frameTimer);
        frameTimer = null;
        // Clearing curFrames stops a tick already running, which removeCallbacks cannot reach.
        curFrames = null;
    }

    private void stopAnim() { stopTimer(); }

    /** 拖动 + 点击弹出 */
    private void attachDrag(final WindowManager.LayoutParams wlp) {
        // Milliseconds; a longer press counts as no tap even without movement.
        final long tapThreshold = 400;
        root.setOnTouchListener(new View.OnTouchListener() {
            float downX, downY;
            long downT;
            int startX, startY;
            boolean moved;
            @Override public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Raw screen coordinates are used because the window moves under the
                        // finger, so view-relative coordinates would shift.
                        startX = wlp.x; startY = wlp.y;
                        downX = e.getRawX(); downY = e.getRawY();
                        downT = System.currentTimeMillis(); moved = false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        int nx = startX + Math.round(e.getRawX() - downX);
                        int ny = startY + Math.round(e.getRawY() - downY);
                        // Any step of more than 3 px from the current position marks the gesture
                        // as a drag, and it stays marked until the next down.
                        if (Math.abs(nx - wlp.x) > 3 || Math.abs(ny - wlp.y) > 3) moved = true;
                        wlp.x = clamp(nx, 0, Math.max(0, getDisplayWidth() - getViewWidth(v)));
                        wlp.y = clamp(ny, 0, Math.max(0, getDisplayHeight() - getViewHeight(v)));
                        try { wm.updateViewLayout(root, wlp); } catch (Exception ignored) {}
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        long dt = System.currentTimeMillis() - downT;
                        // 记住位置
                        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                           .edit().putInt(K_X, wlp.x).putInt(K_Y, wlp.y).apply();
                        // A 200 ms press without a drag opens the main screen; a 500 ms press only
                        // saves the position.
                        if (!moved && dt < tapThreshold) {
                            // 短按点击：唤起主界面
                            try {
                                Intent open = new Intent("com.zentetra.zhiban.OPEN");
                                // Limiting the broadcast to this package means only this app's
                                // receivers get it.
                                open.setPackage(ctx.getPackageName());
                                ctx.sendBroadcast(open);
                            } catch (Exception ignored) {}
                        }
                        return true;
                }
                // Other actions, such as extra pointers, are not consumed.
                return false;
            }
        });
    }

    /**
     * Width and height are 0 before layout, so the same 150x170 dp fallback as show is used.
     */
    private int getViewWidth(View v) { int w = v.getWidth(); return w > 0 ? w : dp(150); }
    private int getViewHeight(View v) { int h = v.getHeight(); return h > 0 ? h : dp(170); }

    private void runOnUi(Runnable r) {
        // On the main thread the work runs inline and at once; otherwise it is queued behind
        // earlier posts.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else main.post(r);
    }

    /**
     * Truncates toward zero; 96 dp at density 2.75 gives 264 px.
     */
    private int dp(int v) { return (int) (v * ctx.getResources().getDisplayMetrics().density); }
    private int getDisplayWidth() { return ctx.getResources().getDisplayMetrics().widthPixels; }
    private int getDisplayHeight() { return ctx.getResources().getDisplayMetrics().heightPixels; }
    /**
     * Callers pass hi through Math.max(0, …), so lo never exceeds hi.
     */
    private static int clamp(int v, int lo, int hi) { return v < lo ? lo : (v > hi ? hi : v); }
}
