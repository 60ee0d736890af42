package tw.com.ralvobex.server;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Part of the server replacement: the Graph API's posts that the camera's Facebook share makes (me/photos with the
 * photo's bytes, base64, as "source"; me/feed), each with its "message". It keeps each post it accepts and answers
 * its id; a photo that does not decode as an image, or a feed post with no message, gets an error instead.
 */
public class GraphApi {
    /** A post kept: its id, where it was posted, its message and its photo's bytes (null for a feed post). */
    public static class Post {
        public final String id, path, message;
        public final byte[] photo;

        Post(String id, String path, String message, byte[] photo) {
            this.id = id;
            this.path = path;
            this.message = message;
            this.photo = photo;
        }
    }

    private final List<Post> posts = new ArrayList<Post>();

    GraphApi(CityServer server) {
        server.route("/me/photos", request -> {
            String source = request.param("source");
            byte[] photo = Base64.getDecoder().decode(source == null ? "" : source);
            if (ImageIO.read(new ByteArrayInputStream(photo)) == null) return error("The photo is not an image");
            return keep(request.path, request.param("message"), photo);
        });
        server.route("/me/feed", request -> {
            String message = request.param("message");
            if (message == null || message.isEmpty()) return error("A feed post needs a message");
            return keep(request.path, message, null);
        });
    }

    private synchronized CityServer.Reply keep(String path, String message, byte[] photo) throws Exception {
        Post post = new Post(String.valueOf(posts.size() + 1), path, message, photo);
        posts.add(post);
        return CityServer.Reply.utf8("application/json", new JSONObject().put("id", post.id).toString());
    }

    private static CityServer.Reply error(String message) throws Exception {
        String body = new JSONObject().put("error", new JSONObject().put("message", message).put("type", "GraphMethodException")).toString();
        return new CityServer.Reply(400, "application/json; charset=utf-8", body.getBytes("UTF-8"));
    }

    /** The posts kept so far, oldest first. */
    public synchronized List<Post> posts() {
        return new ArrayList<Post>(posts);
    }
}
