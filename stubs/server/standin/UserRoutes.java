/*
 * Part of the stand-in back end (see StandInServer): accounts, log-in and tokens.
 */
package standin;

import com.google.gson.JsonObject;

import java.util.UUID;

class UserRoutes {
    private final StandInServer server;

    UserRoutes(final StandInServer server) {
        this.server = server;
        server.route("/user/register", r -> {
            server.checkDataSignature(r);
            String phone = r.get("phone");
            if (server.find("accounts", "phone", phone) != null) {
                throw new StandInServer.Refused(1003, "该手机号已注册");
            }
            JsonObject account = new JsonObject();
            account.addProperty("id", String.valueOf(10001 + server.state.getAsJsonArray("accounts").size()));
            account.addProperty("phone", phone);
            account.addProperty("password", r.get("password"));
            account.addProperty("nickName", phone);
            server.state.getAsJsonArray("accounts").add(account);
            return StandInServer.ok(new JsonObject());
        });
        server.route("/user/resetPassword", r -> {
            server.checkDataSignature(r);
            JsonObject account = known(r.get("phone"));
            account.addProperty("password", r.get("password"));
            return StandInServer.ok(new JsonObject());
        });
        server.route("/user/login", r -> {
            server.checkDataSignature(r);
            JsonObject account = known(r.get("phone"));
            if (!account.get("password").getAsString().equals(r.get("password"))) {
                throw new StandInServer.Refused(1002, "密码错误");
            }
            String flushToken = UUID.randomUUID().toString();
            server.flushTokens.put(flushToken, account.get("id").getAsString());
            JsonObject result = new JsonObject();
            result.addProperty("flushToken", flushToken);
            return StandInServer.ok(result);
        });
        server.route("/user/accessToken", r -> {
            server.checkDataSignature(r);
            String id = server.flushTokens.get(String.valueOf(r.get("flushToken")));
            if (id == null) {
                throw new StandInServer.Refused(1004, "flush token invalid");
            }
            long validTime = server.state.get("validTime").getAsLong();
            String accessToken = UUID.randomUUID().toString();
            server.accessTokens.put(accessToken, new Object[]{id, System.currentTimeMillis() + validTime * 1000});
            JsonObject result = new JsonObject();
            result.addProperty("accessToken", accessToken);
            result.addProperty("validTime", validTime);
            return StandInServer.ok(result);
        });
        server.route("/kar/get", r -> {
            server.checkDataSignature(r);
            JsonObject account = server.account(r.get("accessToken"));
            if (!account.get("phone").getAsString().equals(r.get("phone"))) {
                throw new StandInServer.Refused(1005, "phone does not match the token");
            }
            return kar(account);
        });
        server.route("/kar/query", r -> {
            server.checkDataSignature(r);
            return kar(server.account(r.get("accessToken")));
        });
        server.route("/user/info", r -> {
            server.checkDataSignature(r);
            JsonObject account = server.account(r);
            JsonObject info = new JsonObject();
            for (String key : new String[]{"phone", "nickName", "avatarURL"}) {
                if (account.has(key)) {
                    info.add(key, account.get(key));
                }
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("err", 0);
            com.google.gson.JsonArray list = new com.google.gson.JsonArray();
            list.add(info);
            answer.add("userInfo", list);
            return answer;
        });
    }

    private JsonObject known(String phone) throws StandInServer.Refused {
        JsonObject account = server.find("accounts", "phone", phone);
        if (account == null) {
            throw new StandInServer.Refused(1001, "账号不存在");
        }
        return account;
    }

    private static String kar(JsonObject account) {
        JsonObject answer = new JsonObject();
        answer.addProperty("err", 0);
        answer.addProperty("account", account.get("id").getAsLong());
        return answer.toString();
    }
}
