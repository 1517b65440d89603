/*
 * Stand-in for the app's back end, which can't be had here: one HTTP server on port 80 of the address the app's
 * hosts resolve to (stubs/hosts: 127.0.0.1) answering every host the app calls (api, tts-api, ota, push .example),
 * routed by path, and the same routes over HTTPS on port 443 with the certificate of ota.example in stubs/tls.p12
 * (which the tests trust: surefire's javax.net.ssl.trustStore). Its state is seeded from stubs/server-data.json and kept in memory; every answer is derived from
 * the request and that state. Tests start it in-process with StandInServer.get(); alone it runs with
 *   mvn -q test-compile exec:java -Dexec.mainClass=standin.StandInServer -Djdk.net.hosts.file=stubs/hosts
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    public static final Gson GSON = new Gson();
    /** Shared with the app: com.common.Config.APP_SECRET signs every request. */
    static final String APP_SECRET = "YOUR_APP_SECRET";
    private static StandInServer instance;

    /** The state: the seed data file, changed in place by the requests. */
    public final JsonObject state;
    /** Access token -> [account id, expiry in ms]; flush token -> account id. Only issued tokens are accepted. */
    final Map<String, Object[]> accessTokens = new ConcurrentHashMap<>();
    final Map<String, String> flushTokens = new ConcurrentHashMap<>();
    /** Told the account id whose bound devices changed (bound, unbound, renamed, status). */
    public final List<Consumer<String>> deviceListeners = new CopyOnWriteArrayList<>();
    private final Map<String, Route> routes = new HashMap<>();
    private final HttpServer http;

    public interface Route {
        /** Answers the request with a body (JSON text unless the route writes bytes itself). */
        Object answer(Request request) throws Exception;
    }

    /** One HTTP request: its path, form fields, and for reportJsonStr requests its tcl and data. */
    public static class Request {
        public String path;
        public Map<String, String> headers = new HashMap<>();
        public byte[] body;
        public Map<String, String> form = new HashMap<>();
        public JsonObject tcl = new JsonObject();
        public JsonObject data = new JsonObject();
        public HttpExchange exchange;

        public String get(String key) {
            JsonElement e = data.get(key);
            return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }
    }

    /** A refusal, answered as {err, errorCode, returnCode, message} so that every bean of the app reads it. */
    public static class Refused extends Exception {
        final int code;

        public Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static synchronized StandInServer get() {
        if (instance == null) {
            try {
                instance = new StandInServer(new File("stubs/server-data.json"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    public static void main(String[] args) {
        get();
        System.out.println("stand-in server on " + get().http.getAddress());
    }

    private StandInServer(File seed) throws Exception {
        state = JsonParser.parseString(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject();
        new UserRoutes(this);
        new OtaRoutes(this);
        new PushRoutes(this);
        new AddDeviceRoutes(this);
        new TtsRoutes(this);
        new MediaRoutes(this);
        new DeviceRoutes(this);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("api.example"), 80), 50);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::handle);
        http.start();
        char[] password = "standin".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/tls.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("ota.example"), 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.setExecutor(http.getExecutor());
        https.createContext("/", this::handle);
        https.start();
    }

    public void route(String path, Route route) {
        routes.put(path, route);
    }

    private void handle(HttpExchange exchange) {
        try {
            Request request = read(exchange);
            Route route = routes.get(request.path);
            Object answer;
            int status = 200;
            if (route == null) {
                status = 404;
                answer = "{}";
            } else {
                try {
                    answer = route.answer(request);
                } catch (Refused r) {
                    JsonObject o = new JsonObject();
                    o.addProperty("err", r.code);
                    o.addProperty("errorCode", r.code);
                    o.addProperty("returnCode", String.format("%04d", r.code));
                    o.addProperty("message", r.getMessage());
                    answer = o.toString();
                }
            }
            if (answer == null) {
                return; // the route wrote its own answer
            }
            byte[] bytes = answer instanceof byte[] ? (byte[]) answer
                    : answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type",
                    answer instanceof byte[] ? "application/octet-stream" : "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    private static Request read(HttpExchange exchange) throws Exception {
        Request r = new Request();
        r.exchange = exchange;
        r.path = exchange.getRequestURI().getPath();
        for (Map.Entry<String, java.util.List<String>> h : exchange.getRequestHeaders().entrySet()) {
            r.headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        r.body = buffer.toByteArray();
        String type = r.headers.getOrDefault("content-type", "");
        if (type.startsWith("application/x-www-form-urlencoded")) {
            for (String pair : new String(r.body, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    r.form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        String report = r.form.get("reportJsonStr");
        if (report != null) {
            JsonObject o = JsonParser.parseString(report).getAsJsonObject();
            if (o.has("tcl")) {
                r.tcl = o.getAsJsonObject("tcl");
            }
            if (o.has("data")) {
                r.data = o.getAsJsonObject("data");
            }
        }
        return r;
    }

    /** Checks the tcl signature: MD5 of appKey + timestamp + the given values in order + the app secret. */
    public void checkSignature(Request r, String... values) throws Refused {
        StringBuilder sb = new StringBuilder();
        sb.append(r.tcl.has("appKey") ? r.tcl.get("appKey").getAsString() : "")
                .append(r.tcl.has("timestamp") ? r.tcl.get("timestamp").getAsString() : "");
        for (String v : values) {
            sb.append(v == null ? "" : v);
        }
        String expected = md5(sb.append(APP_SECRET).toString().getBytes(StandardCharsets.UTF_8));
        if (!r.tcl.has("signature") || !expected.equals(r.tcl.get("signature").getAsString())) {
            throw new Refused(403, "signature mismatch");
        }
    }

    /** Checks the signature over the data values in the order sent, as HttpUtils signs them. */
    public void checkDataSignature(Request r) throws Refused {
        String[] values = new String[r.data.size()];
        int i = 0;
        for (String key : r.data.keySet()) {
            values[i++] = r.get(key);
        }
        checkSignature(r, values);
    }

    /** The account of a valid access token; refuses an unknown or expired one. */
    public JsonObject account(String accessToken) throws Refused {
        Object[] issued = accessToken == null ? null : accessTokens.get(accessToken);
        if (issued == null || (Long) issued[1] < System.currentTimeMillis()) {
            throw new Refused(401, "access token invalid or expired");
        }
        return find("accounts", "id", (String) issued[0]);
    }

    /** The account of the request's access token, which must also be its karAccount. */
    public JsonObject account(Request r) throws Refused {
        JsonObject account = account(r.get("accessToken"));
        if (!account.get("id").getAsString().equals(r.get("karAccount"))) {
            throw new Refused(401, "account does not match the token");
        }
        return account;
    }

    /** The devices the account is bound to (each device lists its owners' account ids). */
    public List<JsonObject> devicesOf(String accountId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : state.getAsJsonArray("devices")) {
            JsonObject device = e.getAsJsonObject();
            for (JsonElement owner : device.getAsJsonArray("owners")) {
                if (owner.getAsString().equals(accountId)) {
                    list.add(device);
                }
            }
        }
        return list;
    }

    public void devicesChanged(String accountId) {
        for (Consumer<String> listener : deviceListeners) {
            listener.accept(accountId);
        }
    }

    /** The answer {returnCode "0000", message, result} of a request done. */
    public static String ok(JsonElement result) {
        JsonObject answer = new JsonObject();
        answer.addProperty("returnCode", "0000");
        answer.addProperty("message", "ok");
        answer.add("result", result);
        return answer.toString();
    }

    /** The element of the state array whose key equals value, or null. */
    public JsonObject find(String array, String key, String value) {
        for (JsonElement e : state.getAsJsonArray(array)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(key) && o.get(key).getAsString().equals(value)) {
                return o;
            }
        }
        return null;
    }

    public static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
