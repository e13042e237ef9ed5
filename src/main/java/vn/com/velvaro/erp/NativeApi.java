/*
 * Sends the app's native HTTP requests to the ERP origin using the WebView's cookies. request
 * accepts only the push registration path, its /state path and per-call decline paths, sends a
 * JSON body with a CSRF token for non-GET methods, and returns the parsed JSON of a 200 response.
 * It throws SecurityException for a path outside that list, a session cookie that changes during
 * the call, or a 401/403 answer, and IOException for other statuses, wrong content types or bodies
 * over 256 KiB. Reading the body stops at a 5-second deadline counted from the start of the call.
 */
package vn.com.velvaro.erp;

import android.content.Context;
import android.os.SystemClock;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

final class NativeApi {
    static final String ORIGIN = "https://portal.example";
    static final String PUSH = "/use/chat/api/push/android";

    private NativeApi() {}

    /** Sends an allowlisted request to the ERP origin with the WebView session cookies. */
    static JSONObject request(Context context, String path, String method, JSONObject body, String csrf) throws Exception {
        // Example: /use/chat/api/calls/abc_1/decline passes, while an id containing a dot or
        // slash, or longer than 100 characters, is refused before any connection is opened.
        if (!path.equals(PUSH) && !path.equals(PUSH + "/state") && !path.matches("/use/chat/api/calls/[A-Za-z0-9_-]{1,100}/decline")) throw new SecurityException();
        // elapsedRealtime is monotonic, so changing the wall clock does not move the deadline used
        // in the read loop.
        long deadline = SystemClock.elapsedRealtime() + 5000;
        URL url = new URL(ORIGIN + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // A 3xx response is not followed; it fails the HTTP_OK check below instead.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(2200);
        connection.setReadTimeout(2500);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "CFC-ERP-Android/1.2.0 CFC-Chat-Android/1.2.0");
        connection.setRequestProperty("X-CFC-Android-Package", "vn.com.velvaro.erp");
        // The stored identity is read before the call so that a 401/403 clears it only if it still
        // has the same account and device ids.
        JSONObject before = NativeStore.read(context);
        String cookie = CookieManager.getInstance().getCookie(url.toString());
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        if (!"GET".equals(method)) {
            // Non-GET requests need a CSRF token of 1 to 512 characters; a null body is sent as an
            // empty JSON object, with its exact byte length declared up front.
            if (csrf == null || csrf.isEmpty() || csrf.length() > 512) throw new SecurityException();
            connection.setRequestProperty("X-CSRF-Token", csrf);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            byte[] bytes = (body == null ? "{}" : body.toString()).getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
        }
        try {
            int code = connection.getResponseCode();
            // Cookies are read again after the response, and if erp_auth or cfc_chat_device
            // changed while the request ran, the result is discarded; a cookie missing on both
            // sides compares as equal empty strings.
            String afterCookie = CookieManager.getInstance().getCookie(url.toString());
            if (!cookie(cookie, "erp_auth").equals(cookie(afterCookie, "erp_auth")) ||
                !cookie(cookie, "cfc_chat_device").equals(cookie(afterCookie, "cfc_chat_device"))) {
                throw new SecurityException("session_changed");
            }
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
                // Identity is cleared only when NativeStore.matches still holds for the account
                // and device ids read before the request.
                if (NativeStore.matches(context, before.optString("account_id"), before.optString("device_id"))) NativeStore.clearIdentity(context);
                throw new SecurityException("session");
            }
            // Any other status, or a content type without application/json, becomes IOException;
            // the check is a case-insensitive substring, so application/json; charset=utf-8
            // passes.
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("ERP request unavailable");
            String type = connection.getContentType();
            if (type == null || !type.toLowerCase(Locale.ROOT).contains("application/json")) throw new IOException("Unexpected response");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[4096]; int read;
                while (true) {
                    long remaining = deadline - SystemClock.elapsedRealtime();
                    if (remaining <= 0) throw new SocketTimeoutException();
                    // Shrink the read timeout so the whole request stays within the deadline.
                    connection.setReadTimeout((int) Math.min(2500, remaining));
                    if ((read = input.read(buffer)) == -1) break;
                    // The cap is 262144 bytes and is checked before each chunk is written, so a
                    // read that would cross it fails the whole request.
                    if (output.size() + read > 256 * 1024) throw new IOException("Response too large");
                    output.write(buffer, 0, read);
                }
            }
            // A body that is not a JSON object makes this constructor throw out of request.
            JSONObject response = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
                // Only the device cookie is copied into the WebView cookie store.
                for (String value : header.getValue()) if (value.startsWith("cfc_chat_device=")) CookieManager.getInstance().setCookie(url.toString(), value);
            }
            // The connection is disconnected in finally, whether the request returns or throws.
            CookieManager.getInstance().flush();
            return response;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns the value of the named cookie from a header such as erp_auth=x; cfc_chat_device=y,
     * giving y for cfc_chat_device, or an empty string when the header is null or the name is
     * absent.
     */
    private static String cookie(String value, String name) {
        if (value == null) return "";
        for (String part : value.split(";")) {
            String trimmed = part.trim();
            if (trimmed.startsWith(name + "=")) return trimmed.substring(name.length() + 1);
        }
        return "";
    }
}
