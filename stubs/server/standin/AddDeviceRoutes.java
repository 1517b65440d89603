/*
 * Part of the stand-in back end (see StandInServer): binding a robot to an account after its Wi-Fi
 * setup, and the robot's side of that setup (WifiRobot), started here.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

class AddDeviceRoutes {

    AddDeviceRoutes(final StandInServer server) throws Exception {
        new WifiRobot(server);
        // Binds an unbound robot to the token's account; an unknown or already bound udid is refused.
        server.route("/device/bind", r -> {
            server.checkDataSignature(r);
            String accountId = server.account(r).get("id").getAsString();
            JsonObject device = server.find("devices", "udid", r.get("udid"));
            if (device == null) {
                throw new StandInServer.Refused(2001, "设备不存在");
            }
            synchronized (server.state) {
                JsonArray owners = device.getAsJsonArray("owners");
                if (owners.size() > 0) {
                    throw new StandInServer.Refused(2002, "该设备已被绑定");
                }
                owners.add(accountId);
            }
            server.devicesChanged(accountId);
            JsonObject answer = new JsonObject();
            answer.addProperty("errorCode", 0);
            answer.addProperty("message", "ok");
            return answer.toString();
        });
    }
}
