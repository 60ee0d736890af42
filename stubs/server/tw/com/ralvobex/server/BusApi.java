package tw.com.ralvobex.server;

import java.io.IOException;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the server replacement: the bus routes, stops and arrival estimates. Routes, their stops and
 * timetables come from data/bus_routes.txt, stop positions from data/bus_stops.txt. Answers are records of
 * fields each ended by '_', each record ended by '|' (the form BusDataReader splits), in UTF-8 with the
 * charset declared. Err_100: no such route or stop; Err_200: the query names none.
 */
public class BusApi {
    /** The clock the estimates are computed from; null means the current time. */
    public LocalTime time;

    private final List<String[]> routes = new ArrayList<String[]>();
    private final Map<String, String[]> stops = new LinkedHashMap<String, String[]>();

    BusApi(CityServer server) throws IOException {
        routes.addAll(CityServer.rows("bus_routes.txt", "\\|"));
        for (String[] stop : CityServer.rows("bus_stops.txt", "\\|")) stops.put(stop[0], stop);
        server.route("/bus/API/GetRoute.aspx", this::routes);
        server.route("/ksbus/API/GetStop.aspx", this::stop);
        server.route("/ksbus/API/GetEstimateTime.aspx", this::route);
    }

    /** Mode 0: every route; 1, 2, 3, 5: the routes of that colour group. Lane Name, Num, Direction, Company, Start, END, Gxcode. */
    private CityServer.Reply routes(CityServer.Request request) {
        String mode = request.param("Mode");
        StringBuilder out = new StringBuilder();
        for (String[] r : routes) {
            if (!"0".equals(mode) && !r[3].equals(mode)) continue;
            String[] go = r[7].split(",");
            String first = name(go[0]), last = name(go[go.length - 1]);
            record(out, r[0], r[1], first + "-" + last, r[2], first, last, r[3]);
        }
        return CityServer.Reply.utf8("text/plain", out.toString());
    }

    /** Every route direction calling at the stop: Lane Name, Name2, Go Or Back, Num, Estimate Time1, Time2, Source, Destination. */
    private CityServer.Reply stop(CityServer.Request request) {
        String stop = request.param("stopname");
        if (stop == null || stop.isEmpty()) return CityServer.Reply.utf8("text/plain", "Err_200");
        StringBuilder out = new StringBuilder();
        for (String[] r : routes) {
            for (int dir = 1; dir <= 2; dir++) {
                String[] calls = r[6 + dir].split(",");
                for (String call : calls) {
                    if (!name(call).equals(stop)) continue;
                    String[] eta = estimate(r, call);
                    record(out, r[0], r[2], String.valueOf(dir), r[1], eta[0], eta[1], name(calls[0]), name(calls[calls.length - 1]));
                }
            }
        }
        return CityServer.Reply.utf8("text/plain", out.length() == 0 ? "Err_100" : out.toString());
    }

    /** Every stop of the route, outbound then return: Lane Name (the stop), Go Or Back, Num, Time1, Time2, UnKnow (bus), Lon, Lat. */
    private CityServer.Reply route(CityServer.Request request) {
        String name = request.param("Routeid");
        if (name == null || name.isEmpty()) return CityServer.Reply.utf8("text/plain", "Err_200");
        for (String[] r : routes) {
            if (!r[0].equals(name)) continue;
            StringBuilder out = new StringBuilder();
            for (int dir = 1; dir <= 2; dir++) {
                for (String call : r[6 + dir].split(",")) {
                    String[] eta = estimate(r, call);
                    String[] pos = stops.get(name(call));
                    record(out, name(call), String.valueOf(dir), r[1], eta[0], eta[1], eta[2], pos[2], pos[1]);
                }
            }
            return CityServer.Reply.utf8("text/plain", out.toString());
        }
        return CityServer.Reply.utf8("text/plain", "Err_100");
    }

    /**
     * The next bus at a stop ("name:minutes after departure"): a bus already out gives its minutes away
     * ("0" = arriving, with its number), one not yet out its clock time; none left today gives "null", "null".
     */
    private String[] estimate(String[] route, String call) {
        LocalTime clock = time != null ? time : LocalTime.now();
        int now = clock.getHour() * 60 + clock.getMinute();
        int first = minutes(route[4]), last = minutes(route[5]), every = Integer.parseInt(route[6]);
        int offset = Integer.parseInt(call.split(":")[1]);
        for (int k = 0, dep = first; dep <= last; k++, dep += every) {
            int at = dep + offset;
            if (at < now || at >= 24 * 60) continue;
            if (dep > now) return new String[] {"null", String.format("%02d:%02d", at / 60, at % 60), ""};
            return new String[] {String.valueOf(at - now), "null", at == now ? route[1] + "-" + (k + 1) : ""};
        }
        return new String[] {"null", "null", ""};
    }

    private static int minutes(String hhmm) {
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3));
    }

    private static String name(String call) {
        return call.split(":")[0];
    }

    private static void record(StringBuilder out, String... fields) {
        for (String field : fields) out.append(field).append('_');
        out.append('|');
    }
}
