/*
 * Launch entry point: onCreate sends the user to this package's overlay-permission screen when
 * drawing over other apps is not allowed, and each resume shows the single shared spirit.
 */
package com.zentetra.zhiban;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

/**
 * 启动入口：没有悬浮窗权限就打开系统授权页；每次回到前台都让精灵出现。
 */
public class MainActivity extends Activity {

    // 整个应用只有一个精灵，用 application context 创建
    static SpiritOverlay spirit;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        if (!SpiritOverlay.hasPermission(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // Created on the first resume; later resumes reuse it, so show() is called repeatedly on
        // one instance.
        if (spirit == null) spirit = new SpiritOverlay(getApplicationContext());
        spirit.show();
    }
}
