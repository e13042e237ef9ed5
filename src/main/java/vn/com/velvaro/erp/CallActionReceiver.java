package vn.com.velvaro.erp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the decline action of the call notification and of the call screen. */
public final class CallActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"decline".equals(intent.getAction())) return;
        NativeNotifications.decline(context.getApplicationContext(), intent.getStringExtra("call_id"));
    }
}
