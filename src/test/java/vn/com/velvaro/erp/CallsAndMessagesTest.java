package vn.com.velvaro.erp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CallsAndMessagesTest extends HostTest {
    private MainActivity chat;

    @Before
    public void setUpRoom() throws Exception {
        chat = enablePush();
        portal.login("acc-2", "Minh");
        portal.room("r1", "Kho", ACCOUNT, "acc-2");
    }

    private Notification posted(String tag) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(tag, 0);
    }

    /** The call screen opened from the call notification's full-screen intent. */
    private IncomingCallActivity callScreen(String call) {
        Intent intent = shadowOf(posted("call:" + call).fullScreenIntent).getSavedIntent();
        assertEquals(IncomingCallActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(IncomingCallActivity.class, intent).setup().get();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                View found = find(((ViewGroup) view).getChildAt(index), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private String ring() {
        Map<String, String> push = portal.call("r1", "acc-2", "voice", 60).get(0);
        push(push);
        return push.get("call_id");
    }

    @Test
    public void messagePushShowsTheRoomOnceUntilReadAndNotWhileItIsOpen() throws Exception {
        Map<String, String> push = portal.message("r1", "acc-2", "Hàng đã về").get(0);
        push(push);
        Notification shown = posted("message:r1");
        assertEquals("Minh · Kho", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hàng đã về", shown.extras.getString(Notification.EXTRA_TEXT));

        app.getSystemService(NotificationManager.class).cancelAll();
        push(push);
        assertNull(posted("message:r1"));

        push(portal.message("r1", "acc-2", "Kiểm kê").get(0));
        assertNotNull(posted("message:r1"));
        push(portal.read("r1", ACCOUNT).get(0));
        assertNull(posted("message:r1"));

        js(chat, "context", true, true, "r1");
        push(portal.message("r1", "acc-2", "Đang mở").get(0));
        assertNull(posted("message:r1"));
    }

    @Test
    public void incomingCallRingsWithTheCallScreenUntilCancelled() throws Exception {
        String call = ring();
        IncomingCallActivity screen = callScreen(call);
        assertNotNull(find(screen.getWindow().getDecorView(), "Minh"));
        assertTrue(AppUpdater.callActive);

        push(portal.cancel(call).get(0));
        assertNull(posted("call:" + call));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void answerOpensTheCallsRoomOnlyWithItsNonce() throws Exception {
        String call = ring();
        IncomingCallActivity screen = callScreen(call);
        find(screen.getWindow().getDecorView(), "Trả lời").performClick();
        Intent answer = shadowOf(screen).getNextStartedActivity();
        MainActivity activity = chat(answer);
        assertEquals("https://portal.example/mobile/chat-app?room_id=r1&call_id=" + call + "&call_action=answer",
            shadowOf(webView(activity)).getLastLoadedUrl());
        assertNull(NativeStore.call(app, call));
        assertNull(posted("call:" + call));
        assertTrue(AppUpdater.callActive);

        String other = ring();
        activity = chat(NativeNotifications.openIntent(app, "r1", other, "answer").putExtra("native_nonce", "forged"));
        assertEquals("https://portal.example/mobile/chat-app?room_id=r1&call_id=" + other + "&call_action=open",
            shadowOf(webView(activity)).getLastLoadedUrl());
        assertNotNull(NativeStore.call(app, other));
    }

    @Test
    public void declineFromTheScreenAndFromTheNotificationReachesThePortal() throws Exception {
        String call = ring();
        find(callScreen(call).getWindow().getDecorView(), "Từ chối").performClick();
        await(() -> ACCOUNT.equals(portal.declinedBy(call)));
        assertNull(posted("call:" + call));

        String second = ring();
        PendingIntent decline = posted("call:" + second).extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class);
        decline.send();
        await(() -> ACCOUNT.equals(portal.declinedBy(second)));
        assertNull(posted("call:" + second));
    }

    @Test
    public void webCallKeepsTheCallServiceInTheForegroundUntilItEnds() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        js(chat, "webCall", true);
        js(chat, "callService", true, true, "r1", true, false);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(CallForegroundService.class.getName(), start.getComponent().getClassName());
        ServiceController<CallForegroundService> service = Robolectric.buildService(CallForegroundService.class, start).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
            service.get().getForegroundServiceType());
        assertTrue(AppUpdater.callActive);
        js(chat, "callService", true, true, "r2", true, false);
        assertEquals("r2", shadowOf(app).getNextStartedService().getStringExtra("room_id"));

        js(chat, "callService", false, false, "r1", false, false);
        js(chat, "webCall", false);
        assertEquals(CallForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(AppUpdater.callActive);
    }

    /** A page's request for the microphone, from the given origin. */
    private static PermissionRequest media(String origin, List<String> granted) {
        return new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE}; }
            @Override public void grant(String[] resources) { granted.addAll(Arrays.asList(resources)); }
            @Override public void deny() { granted.add("denied"); }
        };
    }

    @Test
    public void microphoneGoesOnlyToThePortalOnceAndroidGrantsIt() {
        List<String> granted = new ArrayList<>();
        WebChromeClient chrome = shadowOf(webView(chat)).getWebChromeClient();
        chrome.onPermissionRequest(media("https://elsewhere.example", granted));
        assertEquals(Arrays.asList("denied"), granted);

        granted.clear();
        chrome.onPermissionRequest(media("https://portal.example", granted));
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
            shadowOf(chat).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        chat.onRequestPermissionsResult(shadowOf(chat).getLastRequestedPermission().requestCode,
            new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{0});
        assertEquals(Arrays.asList(PermissionRequest.RESOURCE_AUDIO_CAPTURE), granted);
    }

    @Test
    public void pushRules() throws Exception {
        // A push for another device of the account is ignored.
        Map<String, String> push = portal.message("r1", "acc-2", "Khác").get(0);
        push.put("device_id", "dev-other");
        push(push);
        assertNull(posted("message:r1"));

        // A message the account has already read elsewhere is not shown.
        push = portal.message("r1", "acc-2", "Đã đọc").get(0);
        portal.read("r1", ACCOUNT);
        push(push);
        assertNull(posted("message:r1"));

        // An expired call, and one the portal no longer lists, are refused.
        push = portal.call("r1", "acc-2", "voice", -5).get(0);
        push(push);
        assertNull(posted("call:" + push.get("call_id")));
        push = portal.call("r1", "acc-2", "voice", 60).get(0);
        portal.cancel(push.get("call_id"));
        push(push);
        assertNull(posted("call:" + push.get("call_id")));
        assertFalse(AppUpdater.callActive);
    }
}
