/*
 * Part of the stand-in back end (see StandInServer): the story catalog of the data file's "media" section,
 * recommended stories, each account's collection and play history, search by title, and the media URL, DES
 * encrypted as the app's DesUtils decrypts it, of the audio file (stubs/audio) served here.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

class MediaRoutes {
    /** Shared with the app: com.altemex.unikar.karlibrary.util.DesUtils.KEY decrypts the media URLs. */
    static final String DES_KEY = "k4rR0b0t";
    static final String AUDIO = "/media/audio/";
    private final StandInServer server;
    private final JsonObject media;

    MediaRoutes(final StandInServer server) {
        this.server = server;
        media = server.state.getAsJsonObject("media");
        server.route("/media/recommend", r -> {
            server.checkDataSignature(r);
            return list(media.getAsJsonArray("recommended"), "");
        });
        server.route("/media/collection", r -> list(ids(r, "collections"), ""));
        server.route("/media/history", r -> list(ids(r, "histories"), ""));
        server.route("/media/search", r -> {
            server.checkDataSignature(r);
            JsonArray all = new JsonArray();
            for (JsonElement story : media.getAsJsonArray("stories")) {
                all.add(story.getAsJsonObject().get("id"));
            }
            return list(all, r.get("keyword") == null ? "" : r.get("keyword"));
        });
        server.route("/media/url", r -> {
            JsonArray history = ids(r, "histories");
            JsonObject story = story(r.get("id"));
            if (story == null) {
                throw new StandInServer.Refused(1101, "故事不存在");
            }
            history.remove(story.get("id"));
            JsonArray played = new JsonArray();
            played.add(story.get("id"));
            played.addAll(history);
            media.getAsJsonObject("histories").add(r.get("karAccount"), played);
            JsonObject result = new JsonObject();
            result.addProperty("url", encrypt("http://api.example" + AUDIO + story.get("file").getAsString()));
            return StandInServer.ok(result);
        });
        for (JsonElement story : media.getAsJsonArray("stories")) {
            final File file = new File("stubs/audio", story.getAsJsonObject().get("file").getAsString());
            server.route(AUDIO + file.getName(), r -> Files.readAllBytes(file.toPath()));
        }
    }

    /** The ids of the request's account in a per-account section (signature and token checked); empty if none. */
    private JsonArray ids(StandInServer.Request r, String section) throws StandInServer.Refused {
        server.checkDataSignature(r);
        JsonElement ids = media.getAsJsonObject(section).get(server.account(r).get("id").getAsString());
        return ids == null ? new JsonArray() : ids.getAsJsonArray();
    }

    private JsonObject story(String id) {
        for (JsonElement e : media.getAsJsonArray("stories")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The stories of the ids whose title holds the keyword, without their file. */
    private String list(JsonArray ids, String keyword) {
        JsonArray stories = new JsonArray();
        for (JsonElement id : ids) {
            JsonObject story = story(id.getAsString());
            if (story != null && story.get("title").getAsString().contains(keyword)) {
                JsonObject item = story.deepCopy();
                item.remove("file");
                stories.add(item);
            }
        }
        return StandInServer.ok(stories);
    }

    private static String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES")
                .generateSecret(new DESKeySpec(DES_KEY.getBytes(StandardCharsets.UTF_8))));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
