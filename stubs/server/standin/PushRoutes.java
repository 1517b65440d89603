/*
 * Part of the stand-in back end (see StandInServer): push. The registration path issues a client id and MQTT
 * credentials to a holder of a valid access token; Moquette is the broker on push.example:1883, accepting only
 * those credentials, each client reading s2c/msg/<clientId> and writing c2s/msg/<clientId>. When an account's
 * devices change, its clients get {"msg": "{\"id\":1011,...}"}; what clients publish is kept per client.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.IAuthenticator;
import io.moquette.broker.security.IAuthorizatorPolicy;
import io.moquette.broker.subscriptions.Topic;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registration reads the token from the JSON body, so a body without one is refused with 401, and
 * then puts a new Client with a random id, password and a user name taken from the id's first
 * eight characters into the static CLIENTS map. The broker's authenticator accepts a connection
 * only when the client id, user name and password all match one entry there. The intercept handler
 * marks a client subscribed and records its c2s payloads. devicesChanged, added to the server's
 * device listeners, publishes at least once to every client of that account.
 */
public class PushRoutes {
    /** Registered push clients by client id. */
    public static final Map<String, Client> CLIENTS = new ConcurrentHashMap<>();

    public static class Client {
        public final String id = UUID.randomUUID().toString().replace("-", "");
        public final String account;
        final String userName = "u" + id.substring(0, 8);
        final String password = UUID.randomUUID().toString();
        /** Whether it subscribed to its s2c/msg topic. */
        public volatile boolean subscribed;
        /** The payloads it published on c2s/msg/<id>, in order. */
        public final List<String> published = new CopyOnWriteArrayList<>();

        Client(String account) {
            this.account = account;
        }
    }

    private final Server broker = new Server();
    private final StandInServer server;

    PushRoutes(final StandInServer server) throws Exception {
        this.server = server;
        server.route("/push/v1/register", r -> {
            JsonObject param = JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject account = server.account(param.has("token") ? param.get("token").getAsString() : null);
            Client client = new Client(account.get("id").getAsString());
            CLIENTS.put(client.id, client);
            JsonObject connection = new JsonObject();
            connection.addProperty("protocol", "tcp");
            connection.addProperty("ip", "push.example");
            connection.addProperty("port", 1883);
            connection.addProperty("username", client.userName);
            connection.addProperty("password", client.password);
            JsonObject result = new JsonObject();
            result.addProperty("clientId", client.id);
            result.add("connection", connection);
            return StandInServer.ok(result);
        });
        Properties p = new Properties();
        p.setProperty("host", InetAddress.getByName("push.example").getHostAddress());
        p.setProperty("port", "1883");
        p.setProperty("allow_anonymous", "false");
        p.setProperty("telemetry_enabled", "false");
        p.setProperty("persistence_enabled", "false");
        IAuthenticator authenticator = (clientId, userName, password) -> {
            Client c = clientId == null ? null : CLIENTS.get(clientId);
            return c != null && c.userName.equals(userName) && password != null
                    && c.password.equals(new String(password, StandardCharsets.UTF_8));
        };
        IAuthorizatorPolicy policy = new IAuthorizatorPolicy() {
            @Override
            public boolean canWrite(Topic topic, String user, String clientId) {
                return topic.toString().equals("c2s/msg/" + clientId);
            }

            @Override
            public boolean canRead(Topic topic, String user, String clientId) {
                return topic.toString().equals("s2c/msg/" + clientId);
            }
        };
        broker.startServer(new MemoryConfig(p), Collections.singletonList(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "standin";
            }

            @Override
            public void onSessionLoopError(Throwable error) {
                error.printStackTrace();
            }

            @Override
            public void onSubscribe(InterceptSubscribeMessage msg) {
                Client c = CLIENTS.get(msg.getClientID());
                if (c != null && msg.getTopicFilter().equals("s2c/msg/" + c.id)) {
                    c.subscribed = true;
                }
            }

            @Override
            public void onPublish(InterceptPublishMessage msg) {
                Client c = CLIENTS.get(msg.getClientID());
                if (c != null && msg.getTopicName().equals("c2s/msg/" + c.id)) {
                    c.published.add(msg.getPayload().toString(StandardCharsets.UTF_8));
                }
            }
        }), null, authenticator, policy);
        server.deviceListeners.add(this::devicesChanged);
    }

    /** Tells each client of the account to reload its devices (push id 1011), naming the bound ones. */
    private void devicesChanged(String accountId) {
        JsonArray udids = new JsonArray();
        for (JsonObject device : server.devicesOf(accountId)) {
            udids.add(device.get("udid"));
        }
        JsonObject content = new JsonObject();
        content.addProperty("id", 1011);
        content.add("udids", udids);
        JsonObject message = new JsonObject();
        message.addProperty("msg", content.toString());
        for (Client c : CLIENTS.values()) {
            if (c.account.equals(accountId)) {
                broker.internalPublish(MqttMessageBuilders.publish().topicName("s2c/msg/" + c.id)
                        .qos(MqttQoS.AT_LEAST_ONCE).retained(false)
                        .payload(Unpooled.copiedBuffer(message.toString(), StandardCharsets.UTF_8)).build(), "standin");
            }
        }
    }
}
