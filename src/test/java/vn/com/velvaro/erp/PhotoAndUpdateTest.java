/*
 * Drives the app under Robolectric through two features: a camera photo taken through the web
 * page's file chooser and served back by the app's photos content provider, and the self-update
 * job, which fetches an APK that the test portal offers and hands it to the package installer. The
 * update tests reset InstallerSessionShadow's static fields before each test. Each one runs the
 * job to completion with runUpdateJob, then plays the installer's reply with installerAnswers,
 * which needs a committed session to exist. The app, the portal and the helpers chat, webView and
 * await come from HostTest.
 */
package vn.com.velvaro.erp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobParameters;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowJobService;

import vn.com.velvaro.erp.host.Portal;

@RunWith(RobolectricTestRunner.class)
public class PhotoAndUpdateTest extends HostTest {
    /**
     * Only these bytes and their SHA-256 are compared by the tests; their content is arbitrary.
     */
    private static final byte[] APK = "an update's APK".getBytes(StandardCharsets.UTF_8);

    /**
     * The shadow keeps its fields in statics, which outlive a test, so they are cleared here;
     * without this, the null checks in updateRules could see an earlier test's session.
     */
    @Before
    public void setUpInstaller() {
        InstallerSessionShadow.written = null;
        InstallerSessionShadow.committed = null;
    }

    @Test
    public void receiptPhotoFromTheCameraReachesThePage() throws Exception {
        MainActivity activity = chat(new Intent(Intent.ACTION_MAIN));
        WebView web = webView(activity);
        AtomicReference<Uri[]> picked = new AtomicReference<>();
        ValueCallback<Uri[]> callback = picked::set;
        // The chooser accepts images with capture enabled, so the app is expected to take the
        // request (true) and offer a camera intent next to the chooser.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return true; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        }));
        // The chooser's first initial intent must be the camera capture; its EXTRA_OUTPUT is a
        // content URI on the app's photos authority, carrying a write grant so the camera app can
        // fill it.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals("content://vn.com.velvaro.erp.photos/" + photo.getLastPathSegment(), photo.toString());
        assertTrue((camera.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        // The URI's last path segment names a file under the cache's photos folder, which holds no
        // bytes before the camera writes.
        assertEquals(0, new File(app.getCacheDir(), "photos/" + photo.getLastPathSegment()).length());

        // Plays the camera: four bytes go in through the provider, then RESULT_OK comes back with
        // null data, so the page must receive the EXTRA_OUTPUT URI itself.
        try (OutputStream output = app.getContentResolver().openOutputStream(photo, "w")) {
            output.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, picked.get());
        // The provider's query reports the file name as _display_name and 4 as _size, matching the
        // bytes written above.
        try (Cursor cursor = app.getContentResolver().query(photo, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(photo.getLastPathSegment(), cursor.getString(cursor.getColumnIndexOrThrow("_display_name")));
            assertEquals(4, cursor.getLong(cursor.getColumnIndexOrThrow("_size")));
        }
    }

    @Test
    public void photoProviderRefusesOtherFiles() throws Exception {
        File secret = new File(app.getCacheDir(), "secret.jpg");
        Files.write(secret.toPath(), new byte[]{1});
        File photos = new File(app.getCacheDir(), "photos");
        photos.mkdirs();
        Files.createSymbolicLink(new File(photos, "receipt-link.jpg").toPath(), secret.toPath());
        Files.write(new File(photos, "other.jpg").toPath(), new byte[]{1});
        // Three names must be refused: a plain file in photos, a symlink in photos that points at
        // a cache file outside it, and a name with a folder part. Each must give a null cursor and
        // a FileNotFoundException on open.
        for (String name : new String[]{"other.jpg", "receipt-link.jpg", "photos/receipt-link.jpg"}) {
            Uri uri = Uri.parse("content://vn.com.velvaro.erp.photos/" + name);
            assertNull(name, app.getContentResolver().query(uri, null, null, null, null));
            try {
                app.getContentResolver().openInputStream(uri).close();
                fail(name);
            } catch (FileNotFoundException expected) {}
        }
    }

    /**
     * Lower-case hex of the digest, two characters per byte and 64 in all, in the form passed to
     * portal.offer.
     */
    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", item));
        return hex.toString();
    }

    /**
     * The test expects the job to download to this file; its presence shows whether the job kept
     * or deleted the download.
     */
    private File download() {
        return new File(app.getCacheDir(), "update.apk");
    }

    /** Runs the update job as JobScheduler does, until the app finishes it. */
    private void runUpdateJob() throws Exception {
        // Returning true from onStartJob means the work goes on after the call returns, so the
        // test waits until jobFinished is called; a request to reschedule counts as a failure.
        UpdateJobService service = Robolectric.buildService(UpdateJobService.class).create().get();
        assertTrue(service.onStartJob(new JobParameters(null, null, 4201, new PersistableBundle(), new Bundle(),
            null, 0, false, false, false, null, null, null)));
        ShadowJobService shadow = shadowOf(service);
        await(shadow::getIsJobFinished);
        assertFalse(shadow.getIsRescheduleNeeded());
    }

    /** Answers the committed session as the package installer does. */
    private void installerAnswers(Intent result) throws Exception {
        // The installer's result goes out as the fill-in intent of the committed IntentSender, so
        // committed must be set by an earlier job; idling the main looper lets the app's receiver
        // run before the test checks.
        InstallerSessionShadow.committed.sendIntent(app, 0, result, null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void selfUpdateInstallsTheCheckedDownload() throws Exception {
        // First round: with the correct hash the whole APK is written into the session and kept on
        // disk until the installer answers, and a success reply deletes the download.
        portal.offer(121, Portal.APK, sha256(APK), APK);
        runUpdateJob();
        assertArrayEquals(APK, InstallerSessionShadow.written.toByteArray());
        assertArrayEquals(APK, Files.readAllBytes(download().toPath()));
        installerAnswers(new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertFalse(download().exists());

        // Second round: a pending-user-action reply must start the installer's confirmation intent
        // from the application context, hence FLAG_ACTIVITY_NEW_TASK, and keep the download while
        // the user decides; a later failure reply deletes it.
        runUpdateJob();
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        installerAnswers(new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(download().exists());
        installerAnswers(new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE));
        assertFalse(download().exists());
    }

    /**
     * The cases run in sequence without resetting the shadow, so each later null check also relies
     * on the earlier cases having left it null.
     */
    @Test
    public void updateRules() throws Exception {
        // Nothing is fetched while a call is active.
        portal.offer(121, Portal.APK, sha256(APK), APK);
        // The flag is cleared straight after the run so that it cannot hold back the later cases.
        AppUpdater.setCallActive(true);
        runUpdateJob();
        AppUpdater.setCallActive(false);
        assertNull(InstallerSessionShadow.written);

        // A wrong SHA-256 leaves no download and commits nothing.
        portal.offer(121, Portal.APK, sha256(new byte[]{1}), APK);
        // Because written is still null at the end of the test, the mismatched download also never
        // reached an install session.
        runUpdateJob();
        assertFalse(download().exists());
        assertNull(InstallerSessionShadow.committed);

        // An APK off the portal, or a version that is not newer, is not even fetched.
        portal.offer(121, "https://elsewhere.example/app.apk", sha256(APK), APK);
        runUpdateJob();
        // Both offers are judged by the asserts below: neither may open a session or leave a file.
        portal.offer(120, Portal.APK, sha256(APK), APK);
        runUpdateJob();
        assertNull(InstallerSessionShadow.written);
        assertFalse(download().exists());
    }
}
