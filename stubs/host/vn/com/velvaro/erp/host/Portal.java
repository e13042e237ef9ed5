/*
 * Stand-in for the ERP portal (https://portal.example), which cannot be had here: a small HTTPS
 * server on this machine that keeps sessions, devices, push registrations, rooms, calls and the
 * app's update, and answers the routes the app calls. The test JVM reaches it through settings
 * alone: a hosts file maps portal.example to this machine, and the trust store holds the
 * certificate the build makes. Plain methods let a test act as the portal's other users; each
 * returns the FCM data payloads the portal would send for it.
 */
package vn.com.velvaro.erp.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Portal {
    private static final Pattern DECLINE = Pattern.compile("/use/chat/api/calls/([A-Za-z0-9_-]{1,100})/decline");
    private static Portal running;

    /** erp_auth cookie value to its session. */
    private final Map<String, Session> sessions = new HashMap<>();
    /** cfc_chat_device cookie value to the device's registration, or null while none. */
    private final Map<String, Registration> devices = new HashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<String, Call> calls = new LinkedHashMap<>();
    private final Map<String, String> names = new HashMap<>();
    private long nextMessage = 100;
    private JSONObject update;
    private byte[] apk;

    public static final class Session {
        public final String account;
        public final String cookie;
        public final String csrf;

        Session(String account) {
            this.account = account;
            cookie = random();
            csrf = random();
        }
    }

    private static final class Registration {
        final String account;
        final String token;

        Registration(String account, String token) {
            this.account = account;
            this.token = token;
        }
    }

    private static final class Room {
        final String title;
        final List<String> members = new ArrayList<>();
        /** Message id to its sender, oldest first. */
        final Map<Long, String> messages = new LinkedHashMap<>();
        final Map<String, Long> read = new HashMap<>();

        Room(String title) {
            this.title = title;
        }

        long lastRead(String account) {
            return read.getOrDefault(account, 0L);
        }

        int unread(String account) {
            int count = 0;
            for (Map.Entry<Long, String> message : messages.entrySet()) {
                if (message.getKey() > lastRead(account) && !account.equals(message.getValue())) count++;
            }
            return count;
        }
    }

    private static final class Call {
        final String room;
        final String caller;
        final long expiresAt;
        boolean pending = true;
        String declinedBy;

        Call(String room, String caller, long expiresAt) {
            this.room = room;
            this.caller = caller;
            this.expiresAt = expiresAt;
        }
    }

    private Portal() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("portal.password").toCharArray();
        try (InputStream input = new FileInputStream(System.getProperty("portal.keystore"))) {
            keys.load(input, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
        factory.init(keys, password);
        // The client runs on Conscrypt, so the server does too.
        SSLContext tls = SSLContext.getInstance("TLS", "Conscrypt");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    /** The one running portal, started on first use and emptied for each test. */
    public static synchronized Portal start() throws Exception {
        if (running == null) running = new Portal();
        running.reset();
        return running;
    }

    private synchronized void reset() {
        sessions.clear();
        devices.clear();
        rooms.clear();
        calls.clear();
        names.clear();
        update = null;
        apk = null;
    }

    private static String random() {
        byte[] bytes = new byte[18];
        new SecureRandom().nextBytes(bytes);
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    // ---- What the portal's users do -------------------------------------------------------

    /** Logs an account in, as the web login does: its erp_auth cookie and CSRF token. */
    public synchronized Session login(String account, String name) {
        names.put(account, name);
        Session session = new Session(account);
        sessions.put(session.cookie, session);
        return session;
    }

    public synchronized void room(String id, String title, String... members) {
        Room room = new Room(title);
        for (String member : members) room.members.add(member);
        rooms.put(id, room);
    }

    /** Posts a message; the sender has read up to it, the others get a push on each device. */
    public synchronized List<Map<String, String>> message(String roomId, String from, String text) {
        Room room = rooms.get(roomId);
        long id = ++nextMessage;
        room.messages.put(id, from);
        room.read.put(from, id);
        List<Map<String, String>> pushes = others(roomId, from, "message");
        for (Map<String, String> push : pushes) {
            push.put("message_id", String.valueOf(id));
            push.put("title", names.getOrDefault(from, from) + " · " + room.title);
            push.put("body", text);
            push.put("unread", String.valueOf(room.unread(push.get("account_id"))));
        }
        return pushes;
    }

    /** Marks the room read for the account, as its other devices would, and syncs this one. */
    public synchronized List<Map<String, String>> read(String roomId, String account) {
        Room room = rooms.get(roomId);
        long last = nextMessage;
        room.read.put(account, last);
        List<Map<String, String>> pushes = pushes(account, "read_sync", roomId);
        for (Map<String, String> push : pushes) push.put("last_read_id", String.valueOf(last));
        return pushes;
    }

    /** Starts a call in the room that rings the other members for the given seconds. */
    public synchronized List<Map<String, String>> call(String roomId, String from, String kind, long seconds) {
        String id = "call-" + UUID.randomUUID();
        Call call = new Call(roomId, from, System.currentTimeMillis() / 1000 + seconds);
        calls.put(id, call);
        List<Map<String, String>> pushes = others(roomId, from, "incoming_call");
        for (Map<String, String> push : pushes) {
            push.put("call_id", id);
            push.put("call_kind", kind);
            push.put("expires_at", String.valueOf(call.expiresAt));
            push.put("title", names.getOrDefault(from, from));
        }
        return pushes;
    }

    /** The caller hangs up before anyone answers. */
    public synchronized List<Map<String, String>> cancel(String callId) {
        Call call = calls.get(callId);
        call.pending = false;
        List<Map<String, String>> pushes = others(call.room, call.caller, "call_cancel");
        for (Map<String, String> push : pushes) push.put("call_id", callId);
        return pushes;
    }

    /** The account that declined the call, or null. */
    public synchronized String declinedBy(String callId) {
        return calls.get(callId).declinedBy;
    }

    /** The token registered for one of the account's devices, or null. */
    public synchronized String token(String account) {
        for (Registration registration : devices.values()) {
            if (registration != null && registration.account.equals(account)) return registration.token;
        }
        return null;
    }

    /** Where the portal serves the APK it offers. */
    public static final String APK = "https://portal.example/use/mobile/chat-app/app.apk";

    /** Describes an update (version code, APK address and SHA-256) and serves these bytes at APK. */
    public synchronized void offer(long versionCode, String apkUrl, String sha256, byte[] bytes) throws Exception {
        update = new JSONObject().put("version_code", versionCode).put("apk_url", apkUrl).put("sha256", sha256);
        apk = bytes;
    }

    /** One push for each registered device of the room's members other than the given one. */
    private List<Map<String, String>> others(String room, String except, String kind) {
        List<Map<String, String>> pushes = new ArrayList<>();
        for (String member : rooms.get(room).members) {
            if (!member.equals(except)) pushes.addAll(pushes(member, kind, room));
        }
        return pushes;
    }

    private List<Map<String, String>> pushes(String account, String kind, String room) {
        List<Map<String, String>> pushes = new ArrayList<>();
        for (Map.Entry<String, Registration> device : devices.entrySet()) {
            if (device.getValue() == null || !device.getValue().account.equals(account)) continue;
            Map<String, String> push = new HashMap<>();
            push.put("account_id", account);
            push.put("device_id", device.getKey());
            push.put("kind", kind);
            push.put("room_id", room);
            pushes.add(push);
        }
        return pushes;
    }

    // ---- HTTP ---------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        try {
            synchronized (this) {
                route(exchange);
            }
        } catch (Exception exception) {
            send(exchange, 500, new JSONObject(java.util.Collections.singletonMap("error", String.valueOf(exception))));
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.equals("/use/mobile/chat-app/download") && method.equals("GET") && update != null
            && "application/json".equals(exchange.getRequestHeaders().getFirst("Accept"))) {
            send(exchange, 200, update);
            return;
        }
        if (path.equals("/use/mobile/chat-app/app.apk") && method.equals("GET") && apk != null) {
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            return;
        }
        Matcher decline = DECLINE.matcher(path);
        boolean push = path.equals("/use/chat/api/push/android");
        boolean state = path.equals("/use/chat/api/push/android/state");
        if (!push && !state && !decline.matches()) {
            send(exchange, 404, new JSONObject().put("error", "not_found"));
            return;
        }
        Session session = sessions.get(cookie(exchange, "erp_auth"));
        if (session == null) {
            send(exchange, 401, new JSONObject().put("error", "unauthenticated"));
            return;
        }
        if (!method.equals("GET") && !session.csrf.equals(exchange.getRequestHeaders().getFirst("X-CSRF-Token"))) {
            send(exchange, 403, new JSONObject().put("error", "csrf"));
            return;
        }
        JSONObject body = method.equals("GET") ? new JSONObject() : new JSONObject(read(exchange));
        if (decline.matches()) {
            Call call = calls.get(decline.group(1));
            if (call == null || !call.pending || !rooms.get(call.room).members.contains(session.account)) {
                send(exchange, 404, new JSONObject().put("error", "call_not_pending"));
                return;
            }
            call.pending = false;
            call.declinedBy = session.account;
            send(exchange, 200, new JSONObject().put("ok", true));
            return;
        }
        String device = cookie(exchange, "cfc_chat_device");
        if (device == null || !devices.containsKey(device)) {
            if (!method.equals("GET")) {
                send(exchange, 400, new JSONObject().put("error", "device_required"));
                return;
            }
            device = "dev-" + UUID.randomUUID();
            devices.put(device, null);
            exchange.getResponseHeaders().add("Set-Cookie", "cfc_chat_device=" + device + "; Path=/; Secure; HttpOnly");
        }
        if (state) {
            send(exchange, 200, state(session.account, device));
            return;
        }
        if (!method.equals("GET")) {
            if (!session.account.equals(body.optString("expected_account_id"))) {
                send(exchange, 409, new JSONObject().put("error", "account_mismatch"));
                return;
            }
            if (method.equals("POST") && !body.optString("token").isEmpty()) devices.put(device, new Registration(session.account, body.getString("token")));
            else if (method.equals("DELETE")) devices.put(device, null);
            else {
                send(exchange, 400, new JSONObject().put("error", "bad_request"));
                return;
            }
        }
        send(exchange, 200, registration(session.account, device));
    }

    private boolean enabled(String account, String device) {
        Registration registration = devices.get(device);
        return registration != null && registration.account.equals(account);
    }

    private JSONObject registration(String account, String device) throws Exception {
        return new JSONObject().put("account_id", account).put("device_id", device).put("configured", true)
            .put("enabled", enabled(account, device))
            .put("firebase", new JSONObject().put("application_id", "1:424242:android:cfcerp")
                .put("api_key", "portal-test-key").put("project_id", "cfc-erp-test").put("sender_id", "424242"));
    }

    private JSONObject state(String account, String device) throws Exception {
        JSONArray roomList = new JSONArray();
        JSONArray callList = new JSONArray();
        for (Map.Entry<String, Room> room : rooms.entrySet()) {
            if (!room.getValue().members.contains(account)) continue;
            roomList.put(new JSONObject().put("room_id", room.getKey())
                .put("last_read_id", room.getValue().lastRead(account))
                .put("unread_count", room.getValue().unread(account)));
        }
        for (Map.Entry<String, Call> entry : calls.entrySet()) {
            Call call = entry.getValue();
            if (!call.pending || call.caller.equals(account) || call.expiresAt <= System.currentTimeMillis() / 1000
                || !rooms.get(call.room).members.contains(account)) continue;
            callList.put(new JSONObject().put("id", entry.getKey()).put("room_id", call.room)
                .put("expires_at", call.expiresAt).put("created_by_name", names.getOrDefault(call.caller, call.caller))
                .put("room_title", rooms.get(call.room).title));
        }
        return new JSONObject().put("account_id", account).put("device_id", device)
            .put("enabled", enabled(account, device)).put("rooms", roomList).put("calls", callList);
    }

    private static String cookie(HttpExchange exchange, String name) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers == null) return null;
        for (String header : headers) {
            for (String part : header.split(";")) {
                String trimmed = part.trim();
                if (trimmed.startsWith(name + "=")) return trimmed.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static String read(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(output);
        return output.toString(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
