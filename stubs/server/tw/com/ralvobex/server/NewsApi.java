package tw.com.ralvobex.server;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * Part of the server replacement: the city news RSS feed (/Common/Rss.ashx, from data/news.txt) and the events XML
 * (/xml/active.aspx, from data/events.txt). Event days count from the Sunday of the current week, so the events
 * always span the week the app opens on.
 */
public class NewsApi {
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy/MM/dd");

    NewsApi(CityServer server) {
        server.route("/Common/Rss.ashx", this::rss);
        server.route("/xml/active.aspx", this::events);
    }

    /** RSS 2.0 in UTF-8 (the news reader parses bytes by the XML declaration). */
    public CityServer.Reply rss(CityServer.Request r) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<rss version=\"2.0\"><channel><title>市政新聞</title>\n");
        for (String[] f : CityServer.rows("news.txt", "\\|"))
            xml.append("<item><title>").append(x(f[2])).append("</title><pubDate>").append(x(f[1]))
                    .append("</pubDate><category>").append(x(f[0])).append("</category><keywords>").append(x(f[3]))
                    .append("</keywords><description>").append(x(f[4])).append("</description></item>\n");
        return CityServer.Reply.utf8("application/rss+xml", xml.append("</channel></rss>").toString());
    }

    /** Events XML: UTF-8 without a declared charset (the app re-decodes it), indented (whitespace between an item's children). */
    public CityServer.Reply events(CityServer.Request r) throws IOException {
        LocalDate today = LocalDate.now(), sunday = today.minusDays(today.getDayOfWeek().getValue() % 7);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<rss><channel>\n");
        for (String[] f : CityServer.rows("events.txt", "\\|")) {
            String first = day(sunday, f[0]), last = day(sunday, f[1]);
            xml.append("  <item>\n    <title>").append(x(f[2])).append("</title>\n    <ActivePeriod>")
                    .append(first.equals(last) ? first : first + " ~ " + last).append("</ActivePeriod>\n    <Place>").append(x(f[3]))
                    .append("</Place>\n    <Contact>").append(x(f[4])).append("</Contact>\n    <description>").append(x(f[5]))
                    .append("</description>\n  </item>\n");
        }
        return CityServer.Reply.undeclared("text/xml", xml.append("</channel></rss>").toString());
    }

    /** A day counted from the week's Sunday, or the words a feed gives instead of a date (such as 即日起, "from now"). */
    private static String day(LocalDate sunday, String days) {
        return days.matches("-?\\d+") ? sunday.plusDays(Integer.parseInt(days)).format(DAY) : days;
    }

    private static String x(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
