package tw.com.ralvobex.server;

import java.io.IOException;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the server replacement: the metro train times (link.php) and the C-Bike station list. Train times
 * come from data/mrt_timetable.txt (orange-line platforms listed before red-line ones, as MrtMapDetail reads
 * an interchange station), the stations from data/bike_stations.txt.
 */
public class MrtApi {
    /** The clock the train times are computed from; null means the current time. */
    public LocalTime time;

    private final List<String[]> platforms = new ArrayList<String[]>();
    private final List<String[]> bikes = new ArrayList<String[]>();

    MrtApi(CityServer server) throws IOException {
        platforms.addAll(CityServer.rows("mrt_timetable.txt", "\\|"));
        bikes.addAll(CityServer.rows("bike_stations.txt", "\\|"));
        server.route("/k1999/link.php", this::trains);
        server.route("/xml/stationlist.aspx", this::bikeStations);
    }

    /** {"MRT":[{descr, arrival, next_arrival}]}: one record per platform of station sid, minutes to the next two trains ("--": none). */
    private CityServer.Reply trains(CityServer.Request request) {
        LocalTime clock = time != null ? time : LocalTime.now();
        int now = clock.getHour() * 60 + clock.getMinute();
        StringBuilder out = new StringBuilder("{\"MRT\":[");
        for (String[] p : platforms) {
            for (String call : p[5].split(",")) {
                if (!call.split(":")[0].equals(request.param("sid"))) continue;
                int offset = Integer.parseInt(call.split(":")[1]), every = Integer.parseInt(p[4]);
                List<String> next = new ArrayList<String>();
                for (int dep = minutes(p[2]); dep <= minutes(p[3]) && next.size() < 2; dep += every) {
                    if (dep + offset >= now) next.add(String.valueOf(dep + offset - now));
                }
                while (next.size() < 2) next.add("--");
                if (out.charAt(out.length() - 1) == '}') out.append(',');
                out.append("{\"descr\":\"").append(p[1]).append("\",\"arrival\":\"").append(next.get(0))
                        .append("\",\"next_arrival\":\"").append(next.get(1)).append("\"}");
            }
        }
        return CityServer.Reply.utf8("application/json", out.append("]}").toString());
    }

    /** Every C-Bike station with its bikes (StationNums1) and free docks (StationNums2). */
    private CityServer.Reply bikeStations(CityServer.Request request) {
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><BIKEStationData><BIKEStation>");
        for (String[] s : bikes) {
            out.append("<Station><StationID>").append(s[0]).append("</StationID><StationName>").append(s[1])
                    .append("</StationName><StationNums1>").append(s[4]).append("</StationNums1><StationNums2>").append(s[5])
                    .append("</StationNums2><StationLat>").append(s[2]).append("</StationLat><StationLon>").append(s[3])
                    .append("</StationLon></Station>");
        }
        return CityServer.Reply.utf8("text/xml", out.append("</BIKEStation></BIKEStationData>").toString());
    }

    private static int minutes(String hhmm) {
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3));
    }
}
