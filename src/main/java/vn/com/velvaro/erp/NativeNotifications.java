/*
 * Turns push data for chat messages and incoming calls into system notifications, and keeps posted
 * notifications in step with read and call state fetched from the server. Pushes enter through
 * receive. It checks the account/device binding held by NativeStore, fetches fresh server state,
 * runs synchronize, then hands off to showMessage or showCall. The static volatile fields hold the
 * app's foreground/chat context and the inputs to the call guard, and they are shared across
 * threads. Every change to those inputs ends in updateCallGuard, so AppUpdater.setCallActive
 * always gets the combined value. channels must run before anything is posted on the two channel
 * ids.
 */
package vn.com.velvaro.erp;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeNotifications {
  /**
   * Channel ids are used both when the channels are created and when notifications are built.
   * Android fixes a channel's sound and vibration when it is first created, so a new id makes a
   * separate channel.
   */
  static final String MESSAGES = "cfc-chat-messages-v1";
  static final String CALLS = "cfc-chat-calls-v1";
  /**
   * Set by context and background. receive reads it to hold back a message notification for the
   * room the user has open.
   */
  private static volatile boolean foreground = false;
  private static volatile boolean inChat = false;
  private static volatile String currentRoom = "";
  private static volatile boolean webCallActive = false;
  /**
   * Epoch millis until which an answer in progress counts as an active call; 0 means there is
   * none.
   */
  private static volatile long answeringUntil = 0;
  /**
   * Size of the stored "calls" object. It is recomputed from the store after each change that adds
   * or removes a call.
   */
  private static volatile int pendingCalls = 0;

  private NativeNotifications() {}

  /**
   * Accepts 1 to 100 ASCII letters, digits, underscores or hyphens; null, empty and longer values
   * fail. Ids go into notification tags, intent actions, URIs and API paths, and this pattern
   * keeps ":", "/" and "." out of them.
   */
  static boolean validId(String value) {
    return value != null && value.matches("[A-Za-z0-9_-]{1,100}");
  }

  /**
   * A null or invalid room is stored as "", which never equals a valid room id, so no room counts
   * as open.
   */
  static void context(boolean visible, boolean chat, String room) {
    foreground = visible;
    inChat = chat;
    currentRoom = validId(room) ? room : "";
  }

  static void background() {
    foreground = false;
  }

  /**
   * Starting a web call clears the answer window, because webCallActive now holds the guard up by
   * itself.
   */
  static void webCall(boolean active) {
    webCallActive = active;
    if (active) answeringUntil = 0;
    updateCallGuard();
  }

  /**
   * Opens a 30 s window and posts a recheck for when it ends, so the guard drops without any other
   * trigger. If answering runs again first, the earlier recheck finds the later deadline still
   * ahead and leaves the guard on.
   */
  static void answering() {
    answeringUntil = System.currentTimeMillis() + 30_000;
    updateCallGuard();
    new Handler(Looper.getMainLooper()).postDelayed(NativeNotifications::updateCallGuard, 30_000);
  }

  /**
   * True while a web call runs, any call is stored as pending, or the answer window is open.
   * Example: with answeringUntil = now + 5000 and no other source, it stays true for 5 s.
   */
  private static void updateCallGuard() {
    AppUpdater.setCallActive(webCallActive || hasPendingCall() || answeringUntil > System.currentTimeMillis());
  }

  private static boolean hasPendingCall() {
    return pendingCalls > 0;
  }

  /**
   * Below API 33 this runtime permission does not exist, so only the app-level notification switch
   * is checked.
   */
  static boolean granted(Context context) {
    return (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        == PackageManager.PERMISSION_GRANTED)
        && manager(context).areNotificationsEnabled();
  }

  /**
   * Below API 34 full-screen intents need no grant.
   */
  static boolean fullScreenGranted(Context context) {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || manager(context).canUseFullScreenIntent();
  }

  private static NotificationManager manager(Context context) {
    return context.getSystemService(NotificationManager.class);
  }

  /**
   * Recreating an existing channel only updates its name and description, so repeat calls do no
   * harm.
   */
  static void channels(Context context) {
    NotificationChannel messages = new NotificationChannel(
        MESSAGES, "Tin nhắn Chat", NotificationManager.IMPORTANCE_HIGH);
    messages.setDescription("Tin nhắn mới từ phòng Chat khác hoặc khi ứng dụng đang đóng");
    messages.enableVibration(true);
    messages.setShowBadge(true);
    messages.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    NotificationChannel calls = new NotificationChannel(
        CALLS, "Cuộc gọi Chat", NotificationManager.IMPORTANCE_HIGH);
    calls.setDescription("Chuông và màn hình cuộc gọi ERP đến");
    calls.enableVibration(true);
    // Wait 0 ms, vibrate 700 ms, pause 400 ms, vibrate 700 ms.
    calls.setVibrationPattern(new long[]{0, 700, 400, 700});
    calls.setSound(
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
        new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build());
    calls.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    manager(context).createNotificationChannel(messages);
    manager(context).createNotificationChannel(calls);
  }

  /**
   * Cancels only tags with the "message:" and "call:" prefixes used by showMessage and showCall,
   * so other notifications stay. The store's call map is then emptied and the counter reset. The
   * "read" and "ended_calls" entries survive.
   */
  static void cancelInbox(Context context) {
    for (StatusBarNotification notification : manager(context).getActiveNotifications()) {
      String tag = notification.getTag();
      if (tag != null && (tag.startsWith("message:") || tag.startsWith("call:")))
        manager(context).cancel(tag, notification.getId());
    }
    IncomingCallActivity.close("");
    NativeStore.put(context, "calls", new JSONObject());
    pendingCalls = 0;
    updateCallGuard();
  }

  /**
   * On top of cancelInbox, clears the web-call and answer inputs and stops the call service, so
   * the guard ends up false.
   */
  static void cancelAll(Context context) {
    cancelInbox(context);
    webCallActive = false;
    answeringUntil = 0;
    CallForegroundService.stop(context);
    updateCallGuard();
  }

  /**
   * Call notifications are always posted with id 0 under "call:<id>", which this matches. The
   * counter is recounted from the store rather than decremented, so it stays right even when the
   * call was never stored or was already removed.
   */
  static void cancelCall(Context context, String callId) {
    manager(context).cancel("call:" + callId, 0);
    IncomingCallActivity.close(callId);
    JSONObject calls = NativeStore.read(context).optJSONObject("calls");
    pendingCalls = calls == null ? 0 : calls.length();
    updateCallGuard();
  }

  /**
   * Returns 0 for a missing, empty or non-numeric message_id, and receive treats any id <= 0 as no
   * message.
   */
  private static long messageId(JSONObject message) {
    try {
      return Long.parseLong(message.optString("message_id", "0"));
    } catch (NumberFormatException exception) {
      return 0;
    }
  }

  /**
   * Linear search of the server state's rooms array by room_id. Returns null when the array or the
   * room is missing.
   */
  private static JSONObject room(JSONObject state, String id) {
    JSONArray rooms = state.optJSONArray("rooms");
    if (rooms == null) return null;
    for (int index = 0; index < rooms.length(); index++) {
      JSONObject item = rooms.optJSONObject(index);
      if (item != null && id.equals(item.optString("room_id"))) return item;
    }
    return null;
  }

  /**
   * Same search over the server's calls array, keyed by "id".
   */
  private static JSONObject pendingCall(JSONObject state, String id) {
    JSONArray calls = state.optJSONArray("calls");
    if (calls == null) return null;
    for (int index = 0; index < calls.length(); index++) {
      JSONObject item = calls.optJSONObject(index);
      if (item != null && id.equals(item.optString("id"))) return item;
    }
    return null;
  }

  /**
   * Both values must be non-empty and equal the stored binding.
   */
  static boolean sameBinding(Context context, JSONObject value) {
    return NativeStore.matches(context, value.optString("account_id"), value.optString("device_id"));
  }

  /**
   * For each valid room, raises the stored read mark to last_read_id. It then removes the room's
   * notification when unread_count is 0 or the last shown id is at or below the mark. Example:
   * shown 42, last_read_id 45 gives mark 45, so the notification is cancelled. Last, every stored
   * call the server no longer lists is ended.
   */
  static void synchronize(Context context, JSONObject state) {
    if (!sameBinding(context, state) || !state.optBoolean("enabled")) return;
    JSONArray rooms = state.optJSONArray("rooms");
    if (rooms != null) {
      for (int index = 0; index < rooms.length(); index++) {
        JSONObject item = rooms.optJSONObject(index);
        if (item == null) continue;
        String room = item.optString("room_id");
        if (!validId(room)) continue;
        long read = item.optLong("last_read_id", 0);
        NativeStore.markRead(context, room, read);
        // Read after markRead so the comparison uses the raised mark.
        JSONObject shown = NativeStore.read(context).optJSONObject("shown_messages");
        long shownId = shown == null ? 0 : shown.optLong(room, 0);
        if (item.optInt("unread_count", 0) == 0 || shownId <= NativeStore.readThrough(context, room))
          manager(context).cancel("message:" + room, 0);
      }
    }
    JSONObject calls = NativeStore.read(context).optJSONObject("calls");
    if (calls == null) return;
    ArrayList<String> ids = new ArrayList<>();
    for (Iterator<String> iterator = calls.keys(); iterator.hasNext();) ids.add(iterator.next());
    for (String id : ids) {
      if (pendingCall(state, id) == null) NativeStore.endCall(context, id);
    }
  }

  /**
   * Runs on CfcApplication.IO. Any failure is swallowed, which leaves local state unchanged.
   */
  static void refresh(Context context) {
    CfcApplication.IO.execute(() -> {
      try {
        JSONObject state = NativeApi.request(
            context, NativeApi.PUSH + "/state", "GET", null, null);
        synchronize(context, state);
      } catch (Exception ignored) {}
    });
  }

  /**
   * Checks run in order: binding, valid room, then kind. read_sync and call_cancel act only on
   * local state. message and incoming_call also need the permission, the stored enabled flag, and
   * server state that still matches the binding. The caller's thread waits on NativeApi.request.
   */
  static void receive(Context context, JSONObject data) {
    if (!sameBinding(context, data)) return;
    String kind = data.optString("kind");
    String room = data.optString("room_id");
    String call = data.optString("call_id");
    if (!validId(room)) return;
    if ("read_sync".equals(kind)) {
      NativeStore.markRead(context, room, data.optLong("last_read_id", 0));
      JSONObject shown = NativeStore.read(context).optJSONObject("shown_messages");
      // Also cancels when nothing was recorded as shown, since a missing entry reads as 0.
      if (shown == null || shown.optLong(room, 0) <= NativeStore.readThrough(context, room))
        manager(context).cancel("message:" + room, 0);
      return;
    }
    if ("call_cancel".equals(kind)) {
      if (validId(call)) NativeStore.endCall(context, call);
      return;
    }
    if (!("message".equals(kind) || "incoming_call".equals(kind)) || !granted(context)) return;
    if (!NativeStore.read(context).optBoolean("enabled")) return;
    // Any exception from the request or the JSON handling drops the push silently.
    try {
      JSONObject state = NativeApi.request(
          context, NativeApi.PUSH + "/state", "GET", null, null);
      if (!sameBinding(context, state) || !state.optBoolean("enabled")) return;
      synchronize(context, state);
      JSONObject roomState = room(state, room);
      if (roomState == null) return;
      if ("incoming_call".equals(kind)) {
        JSONObject pending = pendingCall(state, call);
        // expires_at is treated as epoch seconds. The call is rejected unless it expires within
        // the next 15 minutes, is not locally ended, and is still pending on the server for the
        // same room with an expiry ahead. Example: now+30 s passes; now+20 min, NaN or 0 fail.
        double expiresAt = data.optDouble("expires_at", 0);
        if (!validId(call) || pending == null || NativeStore.cancelled(context, call)
            || !Double.isFinite(expiresAt)
            || expiresAt * 1000 <= System.currentTimeMillis()
            || expiresAt * 1000 > System.currentTimeMillis() + 15 * 60_000
            || !room.equals(pending.optString("room_id"))
            || pending.optDouble("expires_at", 0) * 1000 <= System.currentTimeMillis()) return;
        // Names come from the server state, not the push, and are cleaned and cut to 120
        // characters.
        data.put("caller_name", text(pending, "created_by_name", "CFC ERP", 120));
        data.put("room_title", text(pending, "room_title", "Chat ERP", 120));
        showCall(context, data);
        return;
      }
      // A message is shown only if it is above the read mark, the room still has unread messages,
      // and it is newer than the last shown id. Example: mark 10, shown 12: id 12 is skipped, id
      // 13 is shown.
      long id = messageId(data);
      if (id <= 0 || id <= NativeStore.readThrough(context, room)
          || roomState.optInt("unread_count", 0) <= 0) return;
      JSONObject shown = NativeStore.read(context).optJSONObject("shown_messages");
      if (shown != null && id <= shown.optLong(room, 0)) return;
      if (foreground && inChat && room.equals(currentRoom)) return;
      showMessage(context, data, id);
    } catch (Exception ignored) {}
  }

  /**
   * The action embeds action, room and call. Android compares PendingIntents by action, not
   * extras, so intents for different rooms or calls stay separate even though request codes
   * repeat. The stored call's nonce is added when the call exists.
   */
  private static PendingIntent open(
      Context context, String room, String call, String action, int request) {
    Intent intent = new Intent(context, MainActivity.class)
        .setAction("vn.com.velvaro.erp.OPEN." + action + "." + room + "." + call)
        .putExtra("room_id", room).putExtra("call_id", call).putExtra("call_action", action)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_NEW_TASK);
    JSONObject pending = NativeStore.call(context, call);
    if (pending != null) intent.putExtra("native_nonce", pending.optString("native_nonce"));
    return PendingIntent.getActivity(
        context, request, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * Same extras as open, without a PendingIntent. native_nonce is always set, empty when the call
   * is not stored.
   */
  static Intent openIntent(Context context, String room, String call, String action) {
    JSONObject pending = NativeStore.call(context, call);
    return new Intent(context, MainActivity.class)
        .putExtra("room_id", room).putExtra("call_id", call).putExtra("call_action", action)
        .putExtra("native_nonce", pending == null ? "" : pending.optString("native_nonce"))
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_NEW_TASK);
  }

  private static String text(JSONObject source, String key, String fallback, int max) {
    String value = source.optString(key, fallback).replaceAll("[\\p{Cc}&&[^\\n\\t]]", "").trim();
    if (value.isEmpty()) return fallback;
    return value.substring(0, Math.min(value.length(), max));
  }

  @SuppressWarnings("deprecation")
  private static void showMessage(Context context, JSONObject data, long id) throws Exception {
    String room = data.getString("room_id");
    Notification.Builder builder = new Notification.Builder(context, MESSAGES)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(text(data, "title", "CFC ERP", 120))
        .setContentText(text(data, "body", "Bạn có tin nhắn mới.", 500))
        .setCategory(Notification.CATEGORY_MESSAGE)
        .setVisibility(Notification.VISIBILITY_PRIVATE)
        .setPublicVersion(new Notification.Builder(context, MESSAGES)
            .setSmallIcon(R.drawable.ic_notification).setContentTitle("CFC ERP")
            .setContentText("Bạn có tin nhắn mới.").build())
        .setContentIntent(open(context, room, "", "open", 0))
        .setAutoCancel(true).setOnlyAlertOnce(false)
        .setNumber(Math.max(1, data.optInt("unread", 1)));
    // The shown id is saved before posting; later pushes, read syncs and synchronize compare
    // against it. The fixed tag and id make each room's notification replace the last one.
    // The store's lock is held from read to write so a concurrent change is not overwritten.
    synchronized (NativeStore.class) {
      JSONObject store = NativeStore.read(context);
      JSONObject shown = store.optJSONObject("shown_messages");
      if (shown == null) shown = new JSONObject();
      shown.put(room, id);
      store.put("shown_messages", shown);
      NativeStore.write(context, store);
    }
    manager(context).notify("message:" + room, 0, builder.build());
  }

  @SuppressWarnings("deprecation")
  private static void showCall(Context context, JSONObject data) throws Exception {
    String call = data.getString("call_id");
    String room = data.getString("room_id");
    if (NativeStore.call(context, call) != null) return;
    if (NativeStore.cancelled(context, call)) return;
    data.put("native_nonce", UUID.randomUUID().toString());
    NativeStore.rememberCall(context, call, data);
    long ttl = Math.max(1_000, (long) (data.getDouble("expires_at") * 1000)
        - System.currentTimeMillis());
    JSONObject stored = NativeStore.read(context).optJSONObject("calls");
    pendingCalls = stored == null ? 0 : stored.length();
    updateCallGuard();
    new Handler(Looper.getMainLooper()).postDelayed(
        () -> NativeStore.endCall(context, call), ttl);
    // Fixed request codes are reused for every call; the per-call action, plus the data URI on the
    // decline intent, keeps them apart.
    PendingIntent full = PendingIntent.getActivity(
        context, 1, new Intent(context, IncomingCallActivity.class)
            .setAction("vn.com.velvaro.erp.INCOMING." + call).putExtra("call_id", call),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    PendingIntent reject = PendingIntent.getBroadcast(
        context, 2, new Intent(context, CallActionReceiver.class)
            .setAction("decline").putExtra("call_id", call)
            .setData(Uri.parse("cfc-erp://call/" + call)),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    PendingIntent answer = open(context, room, call, "answer", 3);
    Notification.Builder builder = new Notification.Builder(context, CALLS)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(text(data, "caller_name", "CFC ERP", 120))
        .setContentText("video".equals(data.optString("call_kind"))
            ? "Cuộc gọi video đến" : "Cuộc gọi thoại đến")
        .setCategory(Notification.CATEGORY_CALL).setVisibility(Notification.VISIBILITY_PRIVATE)
        .setOngoing(true).setAutoCancel(false).setContentIntent(full)
        .setTimeoutAfter(ttl).setOnlyAlertOnce(true);
    // CallStyle needs API 31; older versions get two plain actions with the same intents.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      builder.setStyle(Notification.CallStyle.forIncomingCall(
              new Person.Builder().setName(text(data, "caller_name", "CFC ERP", 120))
                  .setImportant(true).build(), reject, answer)
          .setIsVideo("video".equals(data.optString("call_kind"))));
    } else {
      builder.addAction(new Notification.Action.Builder(null, "Từ chối", reject).build());
      builder.addAction(new Notification.Action.Builder(null, "Trả lời", answer).build());
    }
    if (fullScreenGranted(context)) builder.setFullScreenIntent(full, true);
    Notification notification = builder.build();
    // Makes the channel sound repeat until the notification is cancelled or the shade is opened.
    notification.flags |= Notification.FLAG_INSISTENT;
    manager(context).notify("call:" + call, 0, notification);
  }

  static void decline(Context context, String call) {
    CfcApplication.IO.execute(() -> declineNow(context, call));
  }

  /**
   * The stored call and csrf are read before endCall removes the call. The local call is always
   * ended, but the server is told only when the stored call exists and its binding still matches.
   */
  static void declineNow(Context context, String call) {
    if (!validId(call)) return;
    JSONObject pending = NativeStore.call(context, call);
    JSONObject store = NativeStore.read(context);
    NativeStore.endCall(context, call);
    if (pending == null || !sameBinding(context, pending)) return;
    try {
      NativeApi.request(context, "/use/chat/api/calls/" + call + "/decline", "POST",
          new JSONObject(), store.optString("csrf"));
    } catch (Exception ignored) {}
  }
}
