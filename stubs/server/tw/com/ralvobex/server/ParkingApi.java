package tw.com.ralvobex.server;

/** Part of the server replacement: the parking-lot list (linkparking.php). */
public class ParkingApi {
    static final String[] TAGS = {"title", "latitude", "longitude", "type", "address", "charge", "sedan", "pickup", "motor", "bike", "dynamic", "freespace"};

    ParkingApi(CityServer server) {
        server.route("/k1999/linkparking.php", request -> CityServer.Reply.utf8("text/xml", lots()));
    }

    /** One <Data> record per lot of data/parking.txt; free spaces only for lots counted live (dynamic "y"). */
    static String lots() throws java.io.IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>");
        for (String[] values : CityServer.rows("parking.txt", "\t")) {
            xml.append("<Data>");
            for (int i = 0; i < TAGS.length; i++) {
                if (i == TAGS.length - 1 && !values[10].equals("y")) break;
                xml.append('<').append(TAGS[i]).append('>').append(escape(values[i])).append("</").append(TAGS[i]).append('>');
            }
            xml.append("</Data>");
        }
        return xml.append("</root>").toString();
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
