package tw.com.ralvobex.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Part of the server replacement: the FAQ service (JsonAPI.aspx). Type= gives the categories, Type=Mast a page of
 * 20 titles (filtered by Kind and by Str in title or answer), Type=Detail one entry of the session a list handed out.
 * Answers from data/faq.txt; the JSON keys are the values of the app's string resources KindID, ContentKey, ...
 */
public class FaqApi {
    static final int PAGE = 20;
    /** The session code every list page carries and every detail request must bring back. */
    public final String sessionCode = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    private final List<String[]> kinds = new ArrayList<String[]>();
    private final List<String[]> entries = new ArrayList<String[]>();

    FaqApi(CityServer server) throws IOException {
        for (String[] f : CityServer.rows("faq.txt", "\\|")) {
            if (f[0].equals("K")) kinds.add(f);
            else if (f[0].equals("Q")) entries.add(f);
        }
        server.route("/JsonAPI.aspx", this::answer);
    }

    public CityServer.Reply answer(CityServer.Request r) {
        String type = r.param("Type");
        StringBuilder data = new StringBuilder();
        if ("".equals(type)) {
            for (String[] k : kinds)
                data.append(data.length() == 0 ? "" : ",").append("{\"KindID\":").append(q(k[1])).append(",\"KindName\":").append(q(k[2])).append('}');
            return json("[" + data + "]");
        }
        if ("Mast".equals(type)) {
            String kind = r.param("Kind"), str = r.param("Str");
            int page = Integer.parseInt(r.param("Page")), seen = 0;
            for (String[] e : entries) {
                if (kind != null && !kind.equals(e[3])) continue;
                if (str != null && !e[6].contains(str) && !e[7].contains(str)) continue;
                if (seen++ / PAGE != page - 1) continue;
                data.append(data.length() == 0 ? "" : ",").append("{\"SessionCode\":").append(q(sessionCode))
                        .append(",\"Subject\":").append(q(e[6])).append(",\"SeqNo\":").append(q(e[2]))
                        .append(",\"OrgNo\":").append(q(e[1])).append(",\"PubUnit\":").append(q(e[5])).append('}');
            }
            return json("[" + data + "]");
        }
        if ("Detail".equals(type) && sessionCode.equals(r.param("SessionCode"))) {
            for (String[] e : entries)
                if (e[1].equals(r.param("Org_no")) && e[2].equals(r.param("Seq_no")))
                    return json("{\"PubDate\":" + q(e[4]) + ",\"Subject\":" + q(e[6]) + ",\"PubUnit\":" + q(e[5])
                            + ",\"ReplyContent\":" + q(e[7]) + "}");
        }
        return CityServer.Reply.utf8("application/json", "{\"RS\":0,\"Data\":\"no data\"}");
    }

    private static CityServer.Reply json(String data) {
        return CityServer.Reply.utf8("application/json", "{\"RS\":1,\"Data\":" + data + "}");
    }

    private static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
