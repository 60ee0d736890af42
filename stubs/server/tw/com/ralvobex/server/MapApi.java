package tw.com.ralvobex.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Part of the server replacement: the disaster-precaution files and the geocoding stand-in. */
public class MapApi {
    /** How far (km) from the nearest known village a position still counts as in the city. */
    static final double CITY_RADIUS_KM = 20;
    /** Downloads served so far, by file name ("<district><village>.pdf"). */
    public final Map<String, Integer> downloads = new ConcurrentHashMap<String, Integer>();
    /** data/precaution.txt: district, village, latitude, longitude. */
    final List<String[]> villages = new ArrayList<String[]>();

    MapApi(CityServer server) throws IOException {
        for (final String[] village : CityServer.rows("precaution.txt", "\t")) {
            villages.add(village);
            final String file = village[0] + village[1] + ".pdf";
            // the app sends "<district>/<district><village>.pdf" encoded as one segment; the server decodes it
            server.route("/precaution/files/" + village[0] + "/" + file, request -> {
                downloads.merge(file, 1, Integer::sum);
                return new CityServer.Reply(200, "application/pdf", pdf(village[0] + village[1]));
            });
        }
        server.route("/maps/api/geocode/json", request -> CityServer.Reply.utf8("application/json", geocode(request.param("latlng"))));
    }

    /** The nearest village and its district as address components; outside the city only the country. */
    String geocode(String latlng) {
        String[] at = latlng.split(",");
        double lat = Double.parseDouble(at[0]), lng = Double.parseDouble(at[1]);
        String[] nearest = null;
        double best = Double.MAX_VALUE;
        for (String[] village : villages) {
            double dLat = Math.toRadians(Double.parseDouble(village[2]) - lat);
            double dLng = Math.toRadians(Double.parseDouble(village[3]) - lng) * Math.cos(Math.toRadians(lat));
            double km = 6371 * Math.sqrt(dLat * dLat + dLng * dLng);
            if (km < best) {
                best = km;
                nearest = village;
            }
        }
        String components = best <= CITY_RADIUS_KM
                ? component(nearest[1]) + "," + component(nearest[0]) + "," + component("高雄市") + "," + component("台灣")
                : component("台灣");
        // Each component and result carries only names here, unlike Google's reverse geocoding,
        // which gives every component its types and every result its formatted_address, geometry
        // and types. It also usually returns several results, not one.
        return "{\"status\":\"OK\",\"results\":[{\"address_components\":[" + components + "]}]}";
    }

    static String component(String name) {
        return "{\"long_name\":\"" + name + "\",\"short_name\":\"" + name + "\"}";
    }

    /** A one-page PDF whose title is the district and village. */
    static byte[] pdf(String title) throws IOException {
        StringBuilder hex = new StringBuilder("FEFF");
        for (char c : title.toCharArray()) hex.append(String.format("%04X", (int) c));
        String[] objects = {
                "<</Type/Catalog/Pages 2 0 R>>",
                "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]>>",
                "<</Title<" + hex + ">>>"};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("%PDF-1.4\n".getBytes(StandardCharsets.US_ASCII));
        StringBuilder xref = new StringBuilder("xref\n0 5\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", out.size()));
            out.write(((i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n").getBytes(StandardCharsets.US_ASCII));
        }
        int start = out.size();
        out.write((xref + "trailer\n<</Size 5/Root 1 0 R/Info 4 0 R>>\nstartxref\n" + start + "\n%%EOF\n").getBytes(StandardCharsets.US_ASCII));
        return out.toByteArray();
    }
}
