/*
 * Handles the open broadcast by starting MainActivity, adding the new-task flag because a
 * receiver's context is not an activity.
 */
package com.zentetra.zhiban;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** 收到点精灵的广播 com.zentetra.zhiban.OPEN：把主界面带到前台 */
public class OpenReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        ctx.startActivity(new Intent(ctx, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
