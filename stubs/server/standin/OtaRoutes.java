/*
 * Part of the stand-in back end (see StandInServer): app updates. check_update, over HTTPS only, answers with the
 * newest release of the "versions" section when its version code is above the app's; each file under stubs/ota is served at
 * /ota/<name>, with Range.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

/**
 * Registers check_update, which refuses a plain-HTTP request or a bad signature with 403, picks
 * the entry with the highest versionCode in the state's "versions", and reports it only when that
 * code is above the form's "version" field, with a download URL pointing at a route registered
 * here. Those /ota routes are made once, for the files listed in stubs/ota when the constructor
 * runs. An open-ended range such as "bytes=100-" runs to the file's last byte, and a start past
 * the end gets 416.
 */
class OtaRoutes {
    private static final File DIR = new File("stubs/ota");

    OtaRoutes(final StandInServer server) {
        server.route("/rest/v1/data/check_update", r -> {
            long start = System.currentTimeMillis();
            if (!(r.exchange instanceof HttpsExchange)) {
                throw new StandInServer.Refused(403, "update checks are answered over HTTPS only");
            }
            // The client's rule (uniotaserver SignatureUtil): MD5 of every other field, sorted, as k1=v1&k2=v2...
            Map<String, String> signed = new TreeMap<>(r.form);
            String signature = signed.remove("signature");
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : signed.entrySet()) {
                sb.append(sb.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
            }
            if (!StandInServer.md5(sb.toString().getBytes(StandardCharsets.UTF_8)).equals(signature)) {
                throw new StandInServer.Refused(403, "signature mismatch");
            }
            JsonObject newest = null;
            for (JsonElement e : server.state.getAsJsonArray("versions")) {
                JsonObject v = e.getAsJsonObject();
                if (newest == null || v.get("versionCode").getAsInt() > newest.get("versionCode").getAsInt()) {
                    newest = v;
                }
            }
            boolean newer = newest != null
                    && newest.get("versionCode").getAsInt() > Integer.parseInt(r.form.get("version"));
            JsonObject answer = new JsonObject();
            answer.addProperty("returnCode", newer ? "0001" : "0000");
            answer.addProperty("message", newer ? "a newer version" : "up to date");
            if (newer) {
                File file = new File(DIR, newest.get("file").getAsString());
                JsonObject result = new JsonObject();
                result.addProperty("downloadUrl", "http://ota.example/ota/" + file.getName());
                result.addProperty("fileSize", file.length());
                result.add("version", newest.get("versionName"));
                for (String key : new String[]{"md5", "releaseNote", "updateType"}) {
                    result.add(key, newest.get(key));
                }
                answer.add("result", result);
            }
            answer.addProperty("costTime", (int) (System.currentTimeMillis() - start));
            return answer.toString();
        });
        for (final File file : DIR.listFiles()) {
            server.route("/ota/" + file.getName(), r -> serve(r.exchange, r.headers.get("range"), file));
        }
    }

    /** The file, or for "Range: bytes=from-[to]" that part of it (206 with Content-Range). */
    private static Object serve(HttpExchange x, String range, File file) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        int from = 0, to = bytes.length - 1, status = 200;
        x.getResponseHeaders().set("Content-Type", "application/octet-stream");
        x.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null && range.startsWith("bytes=")) {
            String[] ends = range.substring(6).split("-", -1);
            from = Integer.parseInt(ends[0].trim());
            to = ends[1].trim().isEmpty() ? to : Math.min(to, Integer.parseInt(ends[1].trim()));
            if (from > to) {
                x.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                x.sendResponseHeaders(416, -1);
                return null;
            }
            x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
            status = 206;
        }
        x.sendResponseHeaders(status, to - from + 1);
        try (OutputStream out = x.getResponseBody()) {
            out.write(bytes, from, to - from + 1);
        }
        return null;
    }
}
