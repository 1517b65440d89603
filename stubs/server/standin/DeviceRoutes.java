/*
 * Part of the stand-in back end (see StandInServer): the account's bound devices, their details and
 * state, rename, unbind, sleep time, and the data of the device screens (child profile, bound users,
 * alarms) and the help text.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class DeviceRoutes {
    private static final int BATCH = 100;
    private final StandInServer server;

    DeviceRoutes(final StandInServer server) {
        this.server = server;
        server.route("/device/bound", r -> {
            JsonArray set = new JsonArray();
            for (JsonObject device : server.devicesOf(account(r))) {
                set.add(pick(device, "udid", "dAppkey"));
            }
            return answer("set", set);
        });
        server.route("/device/info", r -> answer("devInfoList", list(r, BATCH, "udid", "nickName", "avatarURL")));
        server.route("/device/status", r -> answer("list", list(r, Integer.MAX_VALUE, "udid", "online", "batPer", "sdCard",
                "sleepIdleTime", "ttsPronouncePersonId")));
        server.route("/device/playStatus", r -> answer("list", list(r, Integer.MAX_VALUE, "udid", "online", "playing")));
        server.route("/device/update", r -> {
            String id = account(r);
            JsonObject device = bound(id, r.get("udid"));
            for (String key : new String[]{"nickName", "avatarURL"}) {
                if (r.get(key) != null) {
                    device.addProperty(key, r.get(key));
                }
            }
            server.devicesChanged(id);
            return answer(null, null);
        });
        server.route("/device/unbind", r -> {
            String id = account(r);
            JsonArray owners = bound(id, r.get("udid")).getAsJsonArray("owners");
            for (int i = owners.size() - 1; i >= 0; i--) {
                if (owners.get(i).getAsString().equals(id)) {
                    owners.remove(i);
                }
            }
            server.devicesChanged(id);
            return answer(null, null);
        });
        server.route("/device/sleepTime", r -> {
            String id = account(r);
            JsonObject device = bound(id, r.get("udid"));
            if ("-2".equals(device.get("sleepIdleTime").getAsString())) {
                throw new StandInServer.Refused(2003, "设备不支持休眠设置");
            }
            device.addProperty("sleepIdleTime", String.valueOf(Integer.parseInt(r.get("sleepTime"))));
            server.devicesChanged(id);
            JsonObject answer = answer(null, null);
            answer.addProperty("errorCode", 0);
            answer.addProperty("message", "ok");
            return answer;
        });
        server.route("/device/baby", r -> answer("baby", profile(bound(account(r), r.get("udid")), "baby")));
        server.route("/device/alarms", r -> answer("alarms", profile(bound(account(r), r.get("udid")), "alarms")));
        server.route("/device/users", r -> {
            JsonArray users = new JsonArray();
            for (JsonElement owner : bound(account(r), r.get("udid")).getAsJsonArray("owners")) {
                users.add(pick(server.find("accounts", "id", owner.getAsString()), "phone", "nickName"));
            }
            return answer("users", users);
        });
        server.route("/app/help", r -> {
            server.checkDataSignature(r);
            JsonObject answer = answer(null, null);
            answer.add("text", server.state.get("help"));
            return answer;
        });
    }

    /** Checks the signature and the token; the account id. */
    private String account(StandInServer.Request r) throws StandInServer.Refused {
        server.checkDataSignature(r);
        return server.account(r).get("id").getAsString();
    }

    /** The device bound to the account; refuses any other. */
    private JsonObject bound(String accountId, String udid) throws StandInServer.Refused {
        for (JsonObject device : server.devicesOf(accountId)) {
            if (device.get("udid").getAsString().equals(udid)) {
                return device;
            }
        }
        throw new StandInServer.Refused(2001, "设备未绑定");
    }

    /** The given fields of each requested device (at most {@code most}) bound to the account. */
    private JsonArray list(StandInServer.Request r, int most, String... keys) throws StandInServer.Refused {
        String id = account(r);
        JsonArray asked = r.data.getAsJsonArray("devices");
        if (asked == null || asked.size() > most) {
            throw new StandInServer.Refused(2002, "每次最多查询" + BATCH + "台设备");
        }
        JsonArray list = new JsonArray();
        for (JsonElement e : asked) {
            JsonElement udid = e.getAsJsonObject().get("udid");
            for (JsonObject device : server.devicesOf(id)) {
                if (udid != null && device.get("udid").equals(udid)) {
                    list.add(pick(device, keys));
                }
            }
        }
        return list;
    }

    /** The device's entry in the "deviceProfiles" section, an empty array when it has none. */
    private JsonElement profile(JsonObject device, String key) {
        JsonObject profile = server.state.getAsJsonObject("deviceProfiles")
                .getAsJsonObject(device.get("udid").getAsString());
        return profile != null && profile.has(key) ? profile.get(key) : new JsonArray();
    }

    private static JsonObject pick(JsonObject from, String... keys) {
        JsonObject o = new JsonObject();
        for (String key : keys) {
            if (from.has(key)) {
                o.add(key, from.get(key));
            }
        }
        return o;
    }

    private static JsonObject answer(String key, JsonElement value) {
        JsonObject answer = new JsonObject();
        answer.addProperty("err", 0);
        if (key != null) {
            answer.add(key, value);
        }
        return answer;
    }
}
