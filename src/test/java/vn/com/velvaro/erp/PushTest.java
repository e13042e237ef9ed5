/*
 * Checks push registration from two sides: what the app keeps in NativeStore, and which token the
 * portal holds for the account, read back with portal.token. Page calls go in through js, and
 * their answers come back through pageResult; enablePush, chat, await and ACCOUNT come from
 * HostTest.
 */
package vn.com.velvaro.erp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.webkit.CookieManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import vn.com.velvaro.erp.host.Portal;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends HostTest {
    @Test
    public void enablePushRegistersThisDevicesTokenWithThePortal() throws Exception {
        enablePush();
        JSONObject store = NativeStore.read(app);
        assertEquals(ACCOUNT, store.getString("account_id"));
        assertTrue(store.getBoolean("enabled"));
        assertEquals(store.getString("token"), portal.token(ACCOUNT));
    }

    /**
     * After disablePush the page gets enabled false for the same account, the portal drops the
     * registration, and the store keeps push_opt_out so that the choice persists.
     */
    @Test
    public void disablePushDropsTheRegistrationAndKeepsTheOptOut() throws Exception {
        MainActivity activity = enablePush();
        js(activity, "disablePush");
        JSONObject result = pageResult(activity);
        assertFalse(result.getBoolean("enabled"));
        assertEquals(ACCOUNT, result.getString("accountId"));
        assertNull(portal.token(ACCOUNT));
        assertTrue(NativeStore.read(app).getBoolean("push_opt_out"));
    }

    @Test
    public void logoutClearsTheIdentityAndTheRegistration() throws Exception {
        MainActivity activity = enablePush();
        String token = NativeStore.read(app).getString("token");
        // The portal's unregistering finishes after js returns, so it is awaited. Afterwards
        // account_id is gone from the store but the device's token stays.
        js(activity, "logout");
        await(() -> portal.token(ACCOUNT) == null);
        JSONObject store = NativeStore.read(app);
        assertFalse(store.has("account_id"));
        assertEquals(token, store.getString("token"));
    }

    @Test
    public void aNewTokenIsStoredAndRegistered() throws Exception {
        enablePush();
        // Calling onNewToken directly plays FCM's token rotation; the app must register the new
        // token with the portal, which the test awaits, and also store it.
        Robolectric.buildService(FcmService.class).create().get().onNewToken("token-rotated");
        await(() -> "token-rotated".equals(portal.token(ACCOUNT)));
        assertEquals("token-rotated", NativeStore.read(app).getString("token"));
    }

    @Test
    public void sessionRules() throws Exception {
        // A session for another account is refused before anything is stored.
        Portal.Session other = portal.login("acc-2", "Minh");
        // The cookie belongs to acc-2 while the page asks for ACCOUNT, so the answer must be
        // session_unavailable.
        CookieManager.getInstance().setCookie(NativeApi.ORIGIN, "erp_auth=" + other.cookie);
        MainActivity activity = chat(new Intent(Intent.ACTION_MAIN));
        js(activity, "configurePush", other.csrf, ACCOUNT);
        assertEquals("session_unavailable", pageResult(activity).getString("reason"));
        assertFalse(NativeStore.read(app).has("account_id"));

        // A 401 for the bound account clears its identity.
        enablePush();
        // The portal has no session for this cookie value, so the state request gets a 401.
        CookieManager.getInstance().setCookie(NativeApi.ORIGIN, "erp_auth=expired");
        try {
            NativeApi.request(app, NativeApi.PUSH + "/state", "GET", null, null);
            fail();
        } catch (SecurityException expected) {}
        assertFalse(NativeStore.read(app).has("account_id"));
    }

    @Test
    public void optOutWinsOverThePortalsState() throws Exception {
        MainActivity activity = enablePush();
        js(activity, "disablePush");
        pageResult(activity);
        // The stored CSRF token and the matching account are sent, so only the opt-out can refuse
        // this call; it must answer notifications_disabled and leave the portal without a token.
        js(activity, "configurePush", NativeStore.read(app).getString("csrf"), ACCOUNT);
        JSONObject result = pageResult(activity);
        assertFalse(result.getBoolean("enabled"));
        assertEquals("notifications_disabled", result.getString("reason"));
        assertNull(portal.token(ACCOUNT));
    }

    @Test
    public void nativeApiRefusesBeforeConnecting() throws Exception {
        enablePush();
        // One request goes to a path outside the push routes with a CSRF token, and one is a push
        // POST without a token; NativeApi must throw SecurityException for both.
        String[][] refused = {{"/use/chat/api/rooms", "GET", "csrf"}, {NativeApi.PUSH, "POST", null}};
        for (String[] request : refused) {
            try {
                NativeApi.request(app, request[0], request[1], new JSONObject(), request[2]);
                fail(request[0]);
            } catch (SecurityException expected) {}
        }
        // Had the POST reached the portal, its 403 would have cleared the identity.
        assertEquals(ACCOUNT, NativeStore.read(app).getString("account_id"));
        // The registration made by enablePush is still there, so neither request changed the
        // portal's state.
        assertTrue(portal.token(ACCOUNT) != null);
    }
}
