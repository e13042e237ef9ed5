/*
 * Self-update from the ERP portal. A periodic job asks the portal for the newest build; a higher
 * version code with an APK on the portal is downloaded into the cache, checked against its SHA-256
 * and handed to PackageInstaller, whose result reaches UpdateInstallReceiver. Nothing is checked
 * while a call is active.
 */
package vn.com.velvaro.erp;

import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

final class AppUpdater {
    private static final int JOB = 4201;
    private static final long PERIOD = 6 * 60 * 60_000L;
    private static final String RESULT = "vn.com.velvaro.erp.UPDATE_RESULT";
    static volatile boolean callActive = false;

    private AppUpdater() {}

    /** Keeps one periodic job that needs a network; a pending one is left as it is. */
    static void schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler.getPendingJob(JOB) != null) return;
        scheduler.schedule(new JobInfo.Builder(JOB, new ComponentName(context, UpdateJobService.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(PERIOD)
            .build());
    }

    static void setCallActive(boolean active) {
        callActive = active;
    }

    /** Runs on CfcApplication.IO; done always runs at the end. */
    static void check(Context context, Runnable done) {
        CfcApplication.IO.execute(() -> {
            try {
                if (!callActive) install(context);
            } catch (Exception exception) {
                failed(context);
            } finally {
                done.run();
            }
        });
    }

    private static void install(Context context) throws Exception {
        HttpURLConnection connection = open(NativeApi.ORIGIN + "/use/mobile/chat-app/download", "application/json");
        JSONObject offer;
        try (InputStream input = connection.getInputStream()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            copy(input, output, null);
            offer = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
        } finally {
            connection.disconnect();
        }
        long installed = context.getPackageManager()
            .getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        Uri apk = Uri.parse(offer.optString("apk_url"));
        if (offer.optLong("version_code", 0) <= installed || !ChatNavigation.trusted(apk)) return;
        File file = file(context);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        connection = open(apk.toString(), "application/vnd.android.package-archive");
        try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(file)) {
            copy(input, output, digest);
        } finally {
            connection.disconnect();
        }
        if (!hex(digest.digest()).equalsIgnoreCase(offer.optString("sha256"))) throw new SecurityException("sha256");
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
            new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(context.getPackageName());
        try (PackageInstaller.Session session = installer.openSession(installer.createSession(params))) {
            try (InputStream input = new FileInputStream(file);
                 OutputStream output = session.openWrite("base.apk", 0, file.length())) {
                copy(input, output, null);
                session.fsync(output);
            }
            // The installer fills in the status extras, so the broadcast intent stays mutable.
            session.commit(PendingIntent.getBroadcast(context, 0,
                new Intent(context, UpdateInstallReceiver.class).setAction(RESULT),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
        }
    }

    /** Redirects are not followed and anything but 200 fails. */
    private static HttpURLConnection open(String url, String accept) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(30_000);
        connection.setRequestProperty("Accept", accept);
        connection.setRequestProperty("User-Agent", "CFC-ERP-Android/1.2.0 CFC-Chat-Android/1.2.0");
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("Update unavailable");
        }
        return connection;
    }

    private static void copy(InputStream input, OutputStream output, MessageDigest digest) throws IOException {
        byte[] buffer = new byte[8192];
        for (int read; (read = input.read(buffer)) != -1;) {
            output.write(buffer, 0, read);
            if (digest != null) digest.update(buffer, 0, read);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder();
        for (byte item : bytes) value.append(String.format("%02x", item));
        return value.toString();
    }

    private static File file(Context context) {
        return new File(context.getCacheDir(), "update.apk");
    }

    /** The installed update no longer needs its download. */
    static void clear(Context context) {
        file(context).delete();
    }

    /** The download is dropped; the next scheduled check tries again. */
    static void failed(Context context) {
        clear(context);
    }

    /** Starts the installer's confirmation screen. */
    static void consent(Context context, Intent intent) {
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
