/*
 * Part of the stand-in back end (see StandInServer): the TTS server of tts-api.example (custom voices per account
 * and robot, their tasks, recordings, audition audio, feedback), the voice set on each robot (api.example /tts/...)
 * and an oral evaluation service (tts-api.example/oral/evaluate) that scores lines by the recording's loudness.
 * Custom voice status: 0 recording, 1 merging (done once it has been asked for), 2 done, 3 failed, 4 system error.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class TtsRoutes {
    private static final String CUSTOM = "/csc/v1/ttsRealTimeCustom/";
    private static final Pattern NAME = Pattern.compile(" name=\"([^\"]*)\"");
    private final StandInServer server;
    private final JsonObject tts;
    /** Uploaded recordings: account/udid/modeCode/sentence number -> audio bytes. */
    private final Map<String, byte[]> recordings = new ConcurrentHashMap<>();

    TtsRoutes(final StandInServer server) {
        this.server = server;
        tts = server.state.getAsJsonObject("tts");
        server.route("/csc/v2/pronounce/getPronPersonList", r -> {
            device(r);
            JsonArray list = new JsonArray();
            for (JsonObject v : voices(r)) {
                if (status(v) > 0) {
                    list.add(v.deepCopy());
                    asked(v);
                }
            }
            JsonObject result = new JsonObject();
            result.add("pronList", list);
            return ok(result);
        });
        server.route("/csc/v1/pronounce/updatePronPerson", r -> {
            device(r, "karAccount", "name", "modeCode", "pitch", "speed", "volume", "type", "dAppkey", "udid");
            JsonObject v = voice(r);
            for (String key : new String[]{"name", "pitch", "speed", "volume"}) {
                if (r.get(key) != null) {
                    v.addProperty(key, r.get(key));
                }
            }
            return ok(null);
        });
        server.route(CUSTOM + "queryResourceStatus", r -> {
            device(r);
            JsonObject result = new JsonObject();
            result.add("total", tts.get("limit"));
            result.addProperty("used", voices(r).size());
            return ok(result);
        });
        server.route(CUSTOM + "addTask", r -> {
            device(r);
            if (voices(r).size() >= tts.get("limit").getAsInt()) {
                throw new StandInServer.Refused(2002, "定制声音已达上限");
            }
            int code = tts.get("nextModeCode").getAsInt();
            tts.addProperty("nextModeCode", code + 1);
            JsonObject v = new JsonObject();
            v.addProperty("account", r.get("karAccount"));
            v.addProperty("udid", r.get("udid"));
            v.addProperty("modeCode", String.valueOf(code));
            v.addProperty("name", "定制声音" + code);
            v.addProperty("status", 0);
            for (String key : new String[]{"pitch", "speed", "volume"}) {
                v.addProperty(key, 50);
            }
            v.add("recorded", new JsonArray());
            tts.getAsJsonArray("voices").add(v);
            JsonObject result = new JsonObject();
            result.add("modeCode", v.get("modeCode"));
            return ok(result);
        });
        server.route(CUSTOM + "uploadTTSResuorce", r -> {
            Map<String, byte[]> parts = parts(r);
            JsonObject report = JsonParser.parseString(text(parts.get("reportJsonStr"))).getAsJsonObject();
            r.tcl = report.getAsJsonObject("tcl");
            r.data = report.getAsJsonObject("data");
            device(r, "udid", "dAppkey", "karAccount", "modeCode", "num");
            JsonObject v = voice(r);
            byte[] audio = parts.get("file");
            if (status(v) != 0) {
                throw new StandInServer.Refused(2003, "合成已开始，不能再录音");
            } else if (!tts.getAsJsonObject("sentences").has(r.get("num"))) {
                throw new StandInServer.Refused(2005, "没有这一句");
            } else if (audio == null || audio.length == 0) {
                throw new StandInServer.Refused(2006, "录音为空");
            }
            recordings.put(key(v) + r.get("num"), audio);
            JsonArray recorded = v.getAsJsonArray("recorded");
            if (!recorded.contains(r.data.get("num"))) {
                recorded.add(r.get("num"));
            }
            return ok(null);
        });
        server.route(CUSTOM + "startTask", r -> {
            device(r, "udid", "dAppkey", "karAccount", "modeCode", "retry");
            JsonObject v = voice(r);
            boolean retry = "true".equals(r.get("retry"));
            if (retry ? status(v) < 3 : status(v) != 0) {
                throw new StandInServer.Refused(2003, retry ? "合成没有失败" : "合成已开始");
            }
            if (!retry && v.getAsJsonArray("recorded").size() < tts.getAsJsonObject("sentences").size()) {
                throw new StandInServer.Refused(2007, "录音未完成");
            }
            v.addProperty("status", 1);
            return ok(null);
        });
        server.route(CUSTOM + "cancelTask", r -> {
            device(r, "udid", "dAppkey", "karAccount", "modeCode");
            JsonObject v = voice(r);
            if (status(v) == 2) {
                throw new StandInServer.Refused(2003, "合成已完成");
            }
            remove(v);
            return ok(null);
        });
        server.route(CUSTOM + "queryTaskStatus", r -> {
            device(r, "udid", "dAppkey", "karAccount", "modeCode");
            JsonObject v = voice(r);
            JsonObject result = new JsonObject();
            result.add("modeCode", v.get("modeCode"));
            result.addProperty("status", String.valueOf(status(v)));
            asked(v);
            return ok(result);
        });
        server.route(CUSTOM + "queryResourceText", r -> {
            device(r);
            return ok(tts.getAsJsonObject("sentences"));
        });
        server.route(CUSTOM + "delTrainingModelCode", r -> {
            JsonObject device = device(r, "udid", "dAppkey", "karAccount", "modeCode");
            JsonObject v = voice(r);
            remove(v);
            if (v.get("modeCode").getAsString().equals(String.valueOf(device.get("ttsPronouncePersonId")))) {
                device.addProperty("ttsPronouncePersonId", 2);
                server.devicesChanged(r.get("karAccount"));
            }
            return ok(null);
        });
        server.route("/csc/v1/pronounce/queryComposeAudioParam", r -> {
            device(r, "udid", "dAppkey", "karAccount", "modeCode");
            JsonObject v = voice(r);
            JsonObject result = new JsonObject();
            for (String key : new String[]{"speed", "pitch", "volume"}) {
                result.addProperty(key, v.get(key).getAsInt());
            }
            return ok(result);
        });
        server.route("/csc/v1/pronounce/queryTrainingTextUrl", r -> {
            device(r, "udid", "dAppkey", "karAccount", "modeCode", "speed", "pitch", "volume", "type");
            if (status(voice(r)) != 2) {
                throw new StandInServer.Refused(2008, "声音还没有合成");
            }
            JsonObject answer = ok(null);
            answer.addProperty("result", tone(Integer.parseInt(r.get("speed")), Integer.parseInt(r.get("pitch")),
                    Integer.parseInt(r.get("volume"))));
            return answer;
        });
        server.route("/csc/v1/user/feedback", r -> {
            server.checkSignature(r, r.get("karAccount"), r.get("advise"), r.get("starNum"));
            int stars = Integer.parseInt(r.get("starNum"));
            if (server.find("accounts", "id", r.get("karAccount")) == null || stars < 1 || stars > 5) {
                throw new StandInServer.Refused(2009, "反馈无效");
            }
            tts.getAsJsonArray("feedback").add(r.data);
            return ok(null);
        });
        server.route("/oral/evaluate", r -> {
            Map<String, byte[]> parts = parts(r);
            byte[] voice = parts.get("voice");
            if (voice == null || r.headers.get("session-id") == null) {
                throw new StandInServer.Refused(400, "缺少录音");
            }
            return evaluate(text(parts.get("text")).split("[。！？.!?\\n]+"), voice);
        });
        server.route("/tts/pronList", r -> {
            server.checkDataSignature(r);
            JsonObject device = owned(r);
            JsonArray list = new JsonArray();
            for (JsonObject v : voices(r)) {
                if (status(v) == 2) {
                    list.add(v);
                }
            }
            JsonObject result = new JsonObject();
            result.add("ttsPronouncePersonId", device.get("ttsPronouncePersonId"));
            result.add("pronList", list);
            return ok(result);
        });
        server.route("/tts/setPron", r -> {
            server.checkDataSignature(r);
            JsonObject device = owned(r);
            String id = r.get("pronPersonId");
            if (!"1".equals(id) && !"2".equals(id) && status(voice(r, id)) != 2) {
                throw new StandInServer.Refused(2008, "声音还没有合成");
            }
            device.addProperty("ttsPronouncePersonId", Integer.parseInt(id));
            server.devicesChanged(r.get("karAccount"));
            return ok(null);
        });
    }

    /** Checks the signature over the given data keys in order (udid, dAppkey, karAccount by default). */
    private JsonObject device(StandInServer.Request r, String... signed) throws StandInServer.Refused {
        if (signed.length == 0) {
            signed = new String[]{"udid", "dAppkey", "karAccount"};
        }
        String[] values = new String[signed.length];
        for (int i = 0; i < signed.length; i++) {
            values[i] = r.get(signed[i]);
        }
        server.checkSignature(r, values);
        for (JsonObject d : server.devicesOf(String.valueOf(r.get("karAccount")))) {
            if (d.get("udid").getAsString().equals(r.get("udid"))
                    && d.get("dAppkey").getAsString().equals(r.get("dAppkey"))) {
                return d;
            }
        }
        throw new StandInServer.Refused(2001, "设备未绑定该账号");
    }

    /** The device of the request's udid, bound to the account of its token. */
    private JsonObject owned(StandInServer.Request r) throws StandInServer.Refused {
        for (JsonObject d : server.devicesOf(server.account(r).get("id").getAsString())) {
            if (d.get("udid").getAsString().equals(r.get("udid"))) {
                return d;
            }
        }
        throw new StandInServer.Refused(2001, "设备未绑定该账号");
    }

    /** The custom voices of the request's account and robot. */
    private List<JsonObject> voices(StandInServer.Request r) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : tts.getAsJsonArray("voices")) {
            JsonObject v = e.getAsJsonObject();
            if (v.get("account").getAsString().equals(r.get("karAccount"))
                    && v.get("udid").getAsString().equals(r.get("udid"))) {
                list.add(v);
            }
        }
        return list;
    }

    private JsonObject voice(StandInServer.Request r) throws StandInServer.Refused {
        return voice(r, r.get("modeCode"));
    }

    private JsonObject voice(StandInServer.Request r, String modeCode) throws StandInServer.Refused {
        for (JsonObject v : voices(r)) {
            if (v.get("modeCode").getAsString().equals(modeCode)) {
                return v;
            }
        }
        throw new StandInServer.Refused(2004, "没有这个声音");
    }

    private static int status(JsonObject v) {
        return v.get("status").getAsInt();
    }

    /** A merging voice is done once its status has been answered. */
    private static void asked(JsonObject v) {
        if (status(v) == 1) {
            v.addProperty("status", 2);
        }
    }

    private static String key(JsonObject v) {
        return v.get("account").getAsString() + "/" + v.get("udid").getAsString() + "/"
                + v.get("modeCode").getAsString() + "/";
    }

    private void remove(JsonObject v) {
        tts.getAsJsonArray("voices").remove(v);
        recordings.keySet().removeIf(k -> k.startsWith(key(v)));
    }

    /** Audition audio, hex-encoded: 16-bit mono PCM at 8 kHz, pitch sets the tone, speed the length, volume the level. */
    private static String tone(int speed, int pitch, int volume) {
        int samples = 4000 * 50 / Math.max(1, speed);
        double level = Math.max(0, Math.min(100, volume)) * 300;
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < samples; i++) {
            int s = (int) (Math.sin(2 * Math.PI * (200 + 4 * pitch) * i / 8000.0) * level);
            hex.append(String.format("%02x%02x", s & 0xFF, (s >> 8) & 0xFF));
        }
        return hex.toString();
    }

    /**
     * Splits the recording (16-bit little-endian PCM) evenly over the lines; a line scores by its part's RMS level,
     * full marks from 3000 up, and counts as read (usertext) from 60.
     */
    private static String evaluate(String[] lines, byte[] voice) {
        JsonArray scored = new JsonArray();
        int size = voice.length / 2 / lines.length;
        for (int i = 0; i < lines.length; i++) {
            double sum = 0;
            for (int j = i * size; j < (i + 1) * size; j++) {
                short s = (short) ((voice[2 * j] & 0xFF) | (voice[2 * j + 1] << 8));
                sum += (double) s * s;
            }
            int score = (int) Math.min(100, Math.sqrt(sum / Math.max(1, size)) / 30);
            JsonObject line = new JsonObject();
            line.addProperty("sample", lines[i]);
            line.addProperty("usertext", score >= 60 ? lines[i] : "");
            line.addProperty("score", score);
            scored.add(line);
        }
        JsonObject engine = new JsonObject();
        engine.add("lines", scored);
        JsonObject answer = new JsonObject();
        answer.add("engineResult", engine);
        return answer.toString();
    }

    /** The parts of a multipart/form-data body by name (a minimal parser: names and contents only). */
    private static Map<String, byte[]> parts(StandInServer.Request r) {
        Map<String, byte[]> parts = new HashMap<>();
        String type = r.headers.getOrDefault("content-type", "");
        int b = type.indexOf("boundary=");
        if (b < 0) {
            return parts;
        }
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote("--" + type.substring(b + 9)))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher m = NAME.matcher(part);
            if (h > 0 && m.find() && m.start() < h) {
                parts.put(m.group(1), part.substring(h + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }

    private static String text(byte[] bytes) {
        return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
    }

    private static JsonObject ok(JsonElement result) {
        JsonObject answer = new JsonObject();
        answer.addProperty("errorCode", 0);
        answer.addProperty("message", "ok");
        if (result != null) {
            answer.add("result", result);
        }
        return answer;
    }
}
