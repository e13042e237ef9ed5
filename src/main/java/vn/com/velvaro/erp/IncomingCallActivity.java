/*
 * Shows an incoming call screen over the lockscreen with answer and decline buttons. The call id
 * from the intent is looked up in NativeStore, and the screen only appears if the stored call
 * exists, passes NativeNotifications.sameBinding, is not cancelled and has not expired. Answering
 * calls cancelCall and opens the room, declining broadcasts to CallActionReceiver, and a timer
 * ends the call at its expiry. A weak static reference to the shown instance lets close() dismiss
 * it from other code, and onNewIntent rebuilds the screen when a different call arrives.
 */
package vn.com.velvaro.erp;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/** Full-screen incoming call screen shown over the lockscreen. */
public final class IncomingCallActivity extends Activity {
    /**
     * Weak so this static never keeps a finished activity alive; it is set only after the checks
     * in onCreate pass.
     */
    private static WeakReference<IncomingCallActivity> current = new WeakReference<>(null);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String call = "";

    /**
     * An empty callId closes whatever call screen is shown, otherwise only the screen for that id
     * closes; finish goes through runOnUiThread so close can be called from a background thread.
     */
    static void close(String callId) {
        IncomingCallActivity active = current.get();
        if (active != null && (callId.isEmpty() || callId.equals(active.call))) {
            active.runOnUiThread(active::finish);
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        call = getIntent().getStringExtra("call_id");
        JSONObject data = NativeNotifications.validId(call) ? NativeStore.call(this, call) : null;
        // Any failed check finishes before current is set. expires_at is in seconds and is
        // multiplied by 1000 to compare with milliseconds, and a missing value counts as 0, so the
        // call is treated as expired.
        if (data == null || !NativeNotifications.sameBinding(this, data) ||
            NativeStore.cancelled(this, call) || data.optDouble("expires_at", 0) * 1000 <= System.currentTimeMillis()) {
            finish();
            return;
        }
        current = new WeakReference<>(this);
        // API 27 and later use the activity methods; older versions set the equivalent window
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(36, 72, 36, 72);
        root.setBackgroundColor(Color.rgb(8, 30, 25));

        TextView name = new TextView(this);
        name.setText(data.optString("caller_name", "CFC ERP"));
        name.setTextColor(Color.WHITE);
        name.setTextSize(32);
        name.setGravity(Gravity.CENTER);
        root.addView(name);

        TextView subtitle = new TextView(this);
        subtitle.setText("video".equals(data.optString("call_kind")) ? "Cuộc gọi video đến" : "Cuộc gọi thoại đến");
        subtitle.setTextColor(Color.rgb(207, 228, 217));
        subtitle.setTextSize(22);
        subtitle.setPadding(0, 32, 0, 64);
        root.addView(subtitle);

        Button answer = new Button(this);
        answer.setText("Trả lời");
        answer.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(44, 180, 108)));
        answer.setTextColor(Color.WHITE);
        // The room is only opened when the stored room id is valid, but the screen finishes in
        // both cases.
        answer.setOnClickListener(v -> {
            String room = data.optString("room_id");
            if (NativeNotifications.validId(room)) {
                NativeNotifications.cancelCall(this, call);
                startActivity(NativeNotifications.openIntent(this, room, call, "answer"));
            }
            finish();
        });
        root.addView(answer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 80));

        Button decline = new Button(this);
        decline.setText("Từ chối");
        decline.setTextColor(Color.WHITE);
        decline.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(195, 52, 64)));
        decline.setOnClickListener(v -> {
            // Decline is handed to CallActionReceiver with the call id rather than handled in this
            // activity.
            sendBroadcast(new Intent(this, CallActionReceiver.class).setAction("decline").putExtra("call_id", call));
            finish();
        });
        LinearLayout.LayoutParams declineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 80);
        declineParams.topMargin = 24;
        root.addView(decline, declineParams);
        setContentView(root);

        // Example: expires_at 1000.5 s and a clock of 1000000 ms give 500 ms, which is raised to
        // the 1000 ms floor; an expiry already past also waits 1 s before the call is ended and
        // the screen closes.
        long remaining = (long) (data.optDouble("expires_at", 0) * 1000) - System.currentTimeMillis();
        handler.postDelayed(() -> {
            NativeStore.endCall(this, call);
            finish();
        }, Math.max(1000, remaining));
    }

    @Override
    protected void onDestroy() {
        // Removes the pending expiry timer so it cannot end the call after this screen is gone.
        handler.removeCallbacksAndMessages(null);
        // A newer instance may already be current, so the reference is cleared only when it still
        // points at this one.
        if (current.get() == this) current.clear();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The same call id leaves the screen unchanged; recreate runs onCreate again against the
        // new intent, including every check.
        if (intent != null && !call.equals(intent.getStringExtra("call_id"))) {
            /* A different call replaces this screen's content. */
            setIntent(intent);
            recreate();
        }
    }
}
