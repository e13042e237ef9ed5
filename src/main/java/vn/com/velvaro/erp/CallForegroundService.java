package vn.com.velvaro.erp;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/** Foreground service that keeps an active call running while the app is in the background. */
public final class CallForegroundService extends Service {
    private static final String CHANNEL = "cfc-chat-active-call-v1";
    /**
     * These fields mirror the last accepted start request so update() can skip repeat starts;
     * stop(), a rejected start and onDestroy() reset the flags.
     */
    private static volatile boolean running;
    private static volatile int runningTypes;
    private static volatile String runningRoom;

    @Override public IBinder onBind(Intent intent) { return null; }

    static void update(Context context, boolean enabled, boolean active, String roomId, boolean needsMicrophone, boolean needsCamera) {
        if (!enabled) {
            stop(context);
            return;
        }
        if (!active || !NativeNotifications.validId(roomId)) return;
        // startForeground only takes a type mask from API 29, so older versions keep 0 here.
        int types = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK : 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Add microphone/camera types only when requested and the permission is granted.
            if (needsMicrophone && context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            }
            if (needsCamera && context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
            }
        }
        // Only the same room with an identical type mask is skipped. A new room, or a changed mask
        // such as camera granted mid-call, starts again so the notification and types follow it.
        if (running && types == runningTypes && roomId.equals(runningRoom)) return; // Already running as asked.
        try {
            context.startForegroundService(
                new Intent(context, CallForegroundService.class)
                    .putExtra("room_id", roomId)
                    .putExtra("types", types)
            );
            running = true;
            runningTypes = types;
            runningRoom = roomId;
        } catch (RuntimeException ignored) {
            // Android may reject the foreground service start.
            running = false;
        }
    }

    /**
     * The flags are cleared before stopping so the next update() always starts the service again.
     */
    static void stop(Context context) {
        running = false;
        runningTypes = 0;
        context.stopService(new Intent(context, CallForegroundService.class));
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String roomId = intent == null ? "" : intent.getStringExtra("room_id");
        // Without a usable room id the service stops instead of posting a notification.
        if (!NativeNotifications.validId(roomId)) { stopSelf(); return START_NOT_STICKY; }
        NotificationManager manager = getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(
            CHANNEL, "Cuộc gọi đang diễn ra", NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Duy trì âm thanh cuộc gọi ERP khi bạn ra màn hình chính");
        channel.setSound(null, null);
        manager.createNotificationChannel(channel);
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent with request code
        // 140, so the tap opens the current room.
        PendingIntent open = PendingIntent.getActivity(this, 140, NativeNotifications.openIntent(this, roomId, "", "open"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Đang trong cuộc gọi ERP")
            .setContentText("Chạm để quay lại cuộc gọi")
            .setCategory(Notification.CATEGORY_CALL)
            .setOngoing(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setContentIntent(open)
            .build();
        // A rejected startForeground stops the service rather than leaving it running without a
        // notification.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(
                    140,
                    notification,
                    intent.getIntExtra("types", ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
                );
            } else startForeground(140, notification);
        } catch (RuntimeException ignored) {
            // Do not crash if the foreground start is rejected.
            running = false;
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        running = false;
        runningTypes = 0;
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
