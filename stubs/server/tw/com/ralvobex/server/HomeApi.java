package tw.com.ralvobex.server;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Part of the server replacement: the home screen's usage counter (ch.php) and push registrations (jts.php). */
public class HomeApi {
    /** Running total of presses per service number (1 call1999 ... 10 protect). */
    private final Map<Integer, Integer> totals = new TreeMap<Integer, Integer>();
    private int counterPosts;
    /** The devices registered for push: each one's {"sys","Type","pushid"}. */
    private final List<JSONObject> devices = new ArrayList<JSONObject>();

    HomeApi(CityServer server) {
        server.route("/k1999/ch.php", request -> {
            int srv = Integer.parseInt(request.param("srv"));
            int count = Integer.parseInt(request.param("ct"));
            synchronized (this) {
                totals.put(srv, total(srv) + count);
                counterPosts++;
            }
            return CityServer.Reply.utf8("text/plain", "ok");
        });
        server.route("/k1999/jts.php", request -> {
            JSONObject device = new JSONObject(request.param("data"));
            synchronized (this) {
                devices.removeIf(known -> known.optString("pushid").equals(device.optString("pushid")));
                devices.add(device);
            }
            return CityServer.Reply.utf8("text/plain", "ok");
        });
    }

    public synchronized int total(int srv) {
        Integer total = totals.get(srv);
        return total == null ? 0 : total;
    }

    public synchronized int counterPosts() {
        return counterPosts;
    }

    public synchronized List<JSONObject> devices() {
        return new ArrayList<JSONObject>(devices);
    }
}
