/*
 * Stand-in for the portal server https://beltenia.ru/, which can't be had here: a small HTTPS
 * server on 127.0.0.1:443 with only the endpoints that the app's code calls, keeping real state
 * (sessions, queued notifications, messages, news, the newest release). The JVM reaches it through
 * -Djdk.net.hosts.file and trusts its keytool certificate (prepare.sh makes both). Whoever starts
 * it seeds it: a test through the methods below, the start from stubs/seed.json.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PortalStub {
    private static final Pattern SESSION = Pattern.compile("(?:^|;\\s*)md_session=([0-9a-f]{64})(?=;|$)");
    private static PortalStub running;

    /** Session token to user name. */
    public final Map<String, String> sessions = new HashMap<>();
    /** Per user, the notifications not yet acknowledged, in order. */
    public final Map<String, List<JSONObject>> queues = new HashMap<>();
    /** The devices that told the portal their notifications are off, once per message. */
    public final List<String> disabled = new ArrayList<>();
    /** Sent messages: {from, dm, body}. */
    public final List<JSONObject> messages = new ArrayList<>();
    public JSONArray news = new JSONArray();
    /** {version_code, version_name, url}, or null when no release is published. */
    public JSONObject release;
    /** Files served by path, such as the release's. */
    public final Map<String, byte[]> files = new HashMap<>();
    private long nextId = 1;

    /** The one stand-in of this JVM, started on first use and emptied on every call. */
    public static synchronized PortalStub start() throws Exception {
        if (running == null) {
            running = new PortalStub();
            running.listen();
        }
        running.reset();
        return running;
    }

    public synchronized void reset() {
        sessions.clear(); queues.clear(); disabled.clear(); messages.clear(); files.clear();
        news = new JSONArray();
        release = null;
        nextId = 1;
    }

    /** Seeds from a JSON file: {sessions: {token: user}, queue: {user: [item]}, news: [..]}. */
    public synchronized void seed(String path) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        JSONObject users = data.optJSONObject("sessions");
        for (Iterator<String> i = users == null ? null : users.keys(); i != null && i.hasNext(); ) {
            String token = i.next();
            sessions.put(token, users.getString(token));
        }
        JSONObject queue = data.optJSONObject("queue");
        for (Iterator<String> i = queue == null ? null : queue.keys(); i != null && i.hasNext(); ) {
            String user = i.next();
            JSONArray items = queue.getJSONArray(user);
            for (int n = 0; n < items.length(); n++) notify(user, items.getJSONObject(n));
        }
        if (data.has("news")) news = data.getJSONArray("news");
    }

    /** Queues a notification for the user, giving it the next id. */
    public synchronized JSONObject notify(String user, JSONObject item) throws Exception {
        item.put("id", nextId++);
        queues.computeIfAbsent(user, u -> new ArrayList<>()).add(item);
        return item;
    }

    public synchronized List<JSONObject> queue(String user) {
        return new ArrayList<>(queues.getOrDefault(user, new ArrayList<>()));
    }

    private void listen() throws Exception {
        char[] password = "stubpass".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) { keys.load(in, password); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
        factory.init(keys, password);
        // Inside Robolectric Conscrypt comes first, and a SunJSSE server context fails there.
        SSLContext tls = SSLContext.getInstance("TLS", Security.getProvider("Conscrypt") != null ? "Conscrypt" : "SunJSSE");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange http) throws IOException {
        try {
            byte[] in = http.getRequestBody().readAllBytes();
            String path = http.getRequestURI().getPath(), method = http.getRequestMethod();
            synchronized (this) {
                if (method.equals("GET") && path.equals("/api/android/public-news")) {
                    answer(http, 200, news.toString().getBytes(StandardCharsets.UTF_8));
                } else if (method.equals("GET") && path.equals("/api/android/update")) {
                    answer(http, release == null ? 404 : 200, String.valueOf(release).getBytes(StandardCharsets.UTF_8));
                } else if (method.equals("GET") && files.containsKey(path)) {
                    answer(http, 200, files.get(path));
                } else if (method.equals("POST") && (path.startsWith("/api/android/push/") || path.equals("/api/messages"))) {
                    String user = sessions.get(session(http.getRequestHeaders().getFirst("Cookie")));
                    if (user == null) {
                        answer(http, 401, "{\"ok\":false}".getBytes(StandardCharsets.UTF_8));
                    } else {
                        JSONObject body = new JSONObject(new String(in, StandardCharsets.UTF_8));
                        answer(http, 200, api(path, user, body).toString().getBytes(StandardCharsets.UTF_8));
                    }
                } else {
                    answer(http, 404, new byte[0]);
                }
            }
        } catch (Exception e) {
            answer(http, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject api(String path, String user, JSONObject body) throws Exception {
        List<JSONObject> queue = queues.computeIfAbsent(user, u -> new ArrayList<>());
        switch (path) {
            case "/api/android/push/poll": {
                JSONArray items = new JSONArray();
                int unread = 0;
                for (JSONObject item : queue) {
                    items.put(item);
                    if ("dm".equals(item.optString("kind"))) unread++;
                }
                return new JSONObject().put("ok", true).put("items", items).put("dm_unread", unread);
            }
            case "/api/android/push/ack": {
                Set<Long> ids = new HashSet<>();
                JSONArray list = body.getJSONArray("ids");
                for (int i = 0; i < list.length(); i++) ids.add(list.getLong(i));
                int before = queue.size();
                queue.removeIf(item -> ids.contains(item.optLong("id")));
                return new JSONObject().put("ok", true).put("acked", before - queue.size());
            }
            case "/api/android/push/disable":
                disabled.add(body.getString("device"));
                return new JSONObject().put("ok", true);
            case "/api/messages": {
                JSONObject message = new JSONObject().put("id", nextId++).put("from", user)
                        .put("dm", body.getLong("dm")).put("body", body.getString("body"));
                messages.add(message);
                return new JSONObject().put("ok", true).put("id", message.getLong("id"));
            }
            default:
                throw new IllegalArgumentException("no such endpoint");
        }
    }

    private static String session(String cookie) {
        Matcher match = cookie == null ? null : SESSION.matcher(cookie);
        return match != null && match.find() ? match.group(1) : "";
    }

    private static void answer(HttpExchange http, int status, byte[] body) throws IOException {
        http.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        http.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = http.getResponseBody()) { out.write(body); }
    }
}
