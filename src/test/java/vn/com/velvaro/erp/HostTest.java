package vn.com.velvaro.erp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import vn.com.velvaro.erp.host.AndroidKeyStoreProvider;
import vn.com.velvaro.erp.host.Portal;

/** Sets up the host as the app finds it on a device, and drives what Android and FCM drive. */
public abstract class HostTest {
    static final String ACCOUNT = "acc-1";
    Application app;
    Portal portal;

    @Before
    public void setUpHost() throws Exception {
        AndroidKeyStoreProvider.install();
        portal = Portal.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The app's static call and page state outlives a test in this JVM; a device starts clean.
        NativeNotifications.cancelAll(app);
        NativeNotifications.context(false, false, "");
    }

    /** Launches the chat screen, and starts its page as the WebView engine would. */
    static MainActivity chat(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView web = webView(activity);
        shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        return activity;
    }

    static WebView webView(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Calls the page's CfcAndroid bridge as the page's JavaScript does. */
    static void js(MainActivity activity, String name, Object... args) throws Exception {
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("CfcAndroid");
        for (Method method : bridge.getClass().getMethods()) {
            if (!method.getName().equals(name)) continue;
            method.setAccessible(true);
            method.invoke(bridge, args);
            return;
        }
        throw new NoSuchMethodException(name);
    }

    /** Waits for the next answer that the app passes back to the page, and returns its JSON. */
    static JSONObject pageResult(MainActivity activity) throws Exception {
        WebView web = webView(activity);
        await(() -> shadowOf(web).getLastEvaluatedJavascript() != null);
        String script = shadowOf(web).getLastEvaluatedJavascript();
        web.evaluateJavascript(null, null);
        return new JSONObject(script.substring(script.indexOf("cfcNativePush(") + 14, script.length() - 1));
    }

    /** Logs the account in on the web, then enables push from the chat page. */
    MainActivity enablePush() throws Exception {
        Portal.Session session = portal.login(ACCOUNT, "Lan");
        CookieManager.getInstance().setCookie(NativeApi.ORIGIN, "erp_auth=" + session.cookie);
        MainActivity activity = chat(new Intent(Intent.ACTION_MAIN));
        js(activity, "configurePush", session.csrf, ACCOUNT);
        JSONObject result = pageResult(activity);
        if (!result.optBoolean("enabled")) throw new AssertionError(result.toString());
        return activity;
    }

    /** Hands a push to the app's FCM service, as FCM delivers it. */
    void push(Map<String, String> data) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet()) bundle.putString(entry.getKey(), entry.getValue());
        Robolectric.buildService(FcmService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
    }

    /** A main-frame navigation, as the WebView reports it to its client. */
    static WebResourceRequest request(Uri url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return url; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Runs the main looper until the condition holds, while the app's IO thread works. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
