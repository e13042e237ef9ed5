/*
 * Decides which URLs the app treats as its own chat pages or allowed in-app navigation. trusted
 * requires HTTPS to portal.example with no user info and the default port, path turns any URL with
 * an encoded or literal separator or dot trick into an empty path, and page and navigation compare
 * that path against fixed routes.
 */
package vn.com.velvaro.erp;

import android.net.Uri;

import java.util.Locale;

final class ChatNavigation {
    private ChatNavigation() {}

    static boolean trusted(Uri uri) {
        return uri != null && "https".equalsIgnoreCase(uri.getScheme()) && "portal.example".equalsIgnoreCase(uri.getHost()) && uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    private static String path(Uri uri) {
        if (!trusted(uri)) return "";
        String encoded = uri.getEncodedPath();
        if (encoded == null || encoded.contains("\\")) return "";
        String value = encoded.toLowerCase(Locale.ROOT);
        // Encoded slash, backslash and dot are refused because getPath decodes them, so %2e%2e
        // would only become .. after the check; every rejection returns an empty path, which
        // matches no allowed route.
        if (value.contains("%2f") || value.contains("%5c") || value.contains("%2e")) return "";
        String path = uri.getPath();
        return path == null || path.contains("..") ? "" : path;
    }

    static boolean page(Uri uri) {
        String path = path(uri);
        // Each route is accepted with and without the /use prefix; for example
        // /use/mobile/chat-app/ matches, while /mobile/chat-app/settings does not.
        for (String base : new String[]{"/mobile/chat-app", "/use/mobile/chat-app"}) {
            if (path.equals(base) || path.equals(base + "/") || path.equals(base + "/login") || path.equals(base + "/logout")) return true;
        }
        return path.equals("/mobile/chat") || path.equals("/use/mobile/chat");
    }

    /* Allowed in-app navigation: chat pages, attachments and the app download page. */
    static boolean navigation(Uri uri) {
        if (page(uri)) return true;
        String path = path(uri);
        return path.startsWith("/use/chat/api/attachments/") || path.startsWith("/chat/api/attachments/")
            || path.equals("/mobile/chat-app/download") || path.equals("/use/mobile/chat-app/download");
    }
}
