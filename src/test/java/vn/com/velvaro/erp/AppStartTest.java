package vn.com.velvaro.erp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends HostTest {
    @Test
    public void appStartCreatesChannelsAndSchedulesTheUpdateJob() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof CfcApplication);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel(NativeNotifications.MESSAGES));
        assertNotNull(manager.getNotificationChannel(NativeNotifications.CALLS));
        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(UpdateJobService.class.getName(), jobs.get(0).getService().getClassName());
        assertTrue(jobs.get(0).isPeriodic());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, jobs.get(0).getNetworkType());
    }

    @Test
    public void chatScreenLoadsTheChatAppAndHandsForeignLinksToTheSystem() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        WebView web = webView(activity);
        assertEquals("https://portal.example/mobile/chat-app", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());

        Uri foreign = Uri.parse("https://elsewhere.example/mobile/chat-app");
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(foreign)));
        assertEquals("https://portal.example/mobile/chat-app", shadowOf(web).getLastLoadedUrl());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(foreign, started.getData());
        assertTrue(!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
            request(Uri.parse("https://portal.example/use/chat/api/attachments/7"))));
    }

    @Test
    public void theBridgeAnswersOnlyChatPages() throws Exception {
        MainActivity activity = chat(new Intent(Intent.ACTION_MAIN));
        WebView web = webView(activity);
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://portal.example/use/chat/api/attachments/7", null);
        js(activity, "webCall", true);
        assertFalse(AppUpdater.callActive);
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://portal.example/use/mobile/chat", null);
        js(activity, "webCall", true);
        assertTrue(AppUpdater.callActive);
    }
}
