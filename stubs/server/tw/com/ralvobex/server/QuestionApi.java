package tw.com.ralvobex.server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Part of the server replacement: the 1999 repair-report services (KSEFrom_Api.asmx, work.php).
 * The asmx methods take one form field strXmlIn and answer, like an ASMX service, a <string> whose text is the
 * answer's XML, escaped once more; the app un-escapes it and splits it by tag.
 */
public class QuestionApi {
    /** Query_EFlowForm's rtnMessage when no case matches; the app compares it with its string report_query_no_result. */
    public static final String NO_RESULT = "查無資料";
    /** What a report must carry to be accepted. */
    private static final String[] REQUIRED = {"Zipcode", "Address", "InformNo", "Remark", "CustName", "CustSex", "ReplyTel", "InComeTime"};
    /** The record fields, in the order a query answers them. */
    private static final String[] RECORD = {"FileNo", "ReplyUnitName", "ZipCodeName", "Remark", "InComeTime", "InformNo",
            "Address", "Close_Date", "Status", "BossRemark"};

    /** The cases accepted, by number, each with the fields received and the ones the service adds. */
    public final Map<String, Map<String, String>> cases = Collections.synchronizedMap(new LinkedHashMap<String, Map<String, String>>());
    /** The push id work.php recorded for each case number. */
    public final Map<String, String> pushIds = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    private final Map<String, String> districts = new HashMap<String, String>();
    private int lastNumber;

    QuestionApi(CityServer server) throws IOException {
        for (String line : CityServer.data("zipcodes.txt").split("\n")) {
            String[] codeName = line.trim().split(" ");
            if (codeName.length == 2) districts.put(codeName[0], codeName[1]);
        }
        server.route("/api/KSEFrom_Api.asmx/Insert_EFlowForm", this::insert);
        server.route("/api/KSEFrom_Api.asmx/Query_EFlowForm", this::query);
        server.route("/k1999/work.php", this::work);
    }

    /** Checks the report's fields, stores it under a new number INS + year of the Republic + 6 digits. */
    private CityServer.Reply insert(CityServer.Request request) throws Exception {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        NodeList list = parse(request.param("strXmlIn")).getElementsByTagName("field");
        for (int i = 0; i < list.getLength(); i++) {
            Element field = (Element) list.item(i);
            fields.put(field.getAttribute("name"), field.getTextContent().trim());
        }
        String missing = null;
        for (String name : REQUIRED) {
            if (missing == null && (fields.get(name) == null || fields.get(name).isEmpty())) missing = name;
        }
        if (missing == null && !districts.containsKey(fields.get("Zipcode"))) missing = "Zipcode";
        if (missing == null && !fields.get("CustSex").matches("[01]")) missing = "CustSex";
        if (missing != null) {
            return answer("<returncode>0</returncode><rtnMessage>" + escape(missing + " is missing or invalid") + "</rtnMessage>");
        }
        String number;
        synchronized (this) {
            number = String.format("INS%03d%06d", Calendar.getInstance().get(Calendar.YEAR) - 1911, ++lastNumber);
        }
        String district = districts.get(fields.get("Zipcode"));
        fields.put("FileNo", number);
        fields.put("ZipCodeName", district);
        fields.put("ReplyUnitName", district + "公所");
        fields.put("Close_Date", "");
        fields.put("Status", "處理中");
        fields.put("BossRemark", "");
        cases.put(number, fields);
        return answer("<returncode>1</returncode><FileNo>" + number + "</FileNo><rtnMessage>OK</rtnMessage>");
    }

    /** QueryType 1: the case with that number; 2: the cases whose address or content holds the words. Each field ends its line. */
    private CityServer.Reply query(CityServer.Request request) throws Exception {
        Document in = parse(request.param("strXmlIn"));
        String type = in.getElementsByTagName("QueryType").item(0).getTextContent().trim();
        String key = in.getElementsByTagName("QueryString").item(0).getTextContent().trim();
        StringBuilder records = new StringBuilder();
        synchronized (cases) {
            for (Map<String, String> c : cases.values()) {
                boolean match = type.equals("1") ? c.get("FileNo").equalsIgnoreCase(key)
                        : !key.isEmpty() && (c.get("Address").contains(key) || c.get("Remark").contains(key));
                if (!match) continue;
                records.append("<record>");
                for (String name : RECORD) records.append('<').append(name).append('>').append(escape(c.get(name))).append("</").append(name).append(">\n");
                records.append("</record>");
            }
        }
        return answer("<rtnMessage>" + (records.length() == 0 ? NO_RESULT : "OK") + "</rtnMessage>" + records);
    }

    /** Records the push id sent for a stored case (form field "mail", a JSON object with pushid and id). */
    private CityServer.Reply work(CityServer.Request request) {
        Map<String, String> json = new HashMap<String, String>();
        Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(String.valueOf(request.param("mail")));
        while (m.find()) json.put(m.group(1), m.group(2));
        String id = json.get("id");
        if (id == null || !cases.containsKey(id) || json.get("pushid") == null) {
            return CityServer.Reply.utf8("application/json", "{\"result\":\"fail\"}");
        }
        pushIds.put(id, json.get("pushid"));
        return CityServer.Reply.utf8("application/json", "{\"result\":\"ok\"}");
    }

    private static Document parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(String.valueOf(xml).getBytes(StandardCharsets.UTF_8)));
    }

    /** The answer's XML, as an ASMX service wraps it. */
    private static CityServer.Reply answer(String inner) {
        return CityServer.Reply.utf8("text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<string xmlns=\"http://tempuri.org/\">"
                + escape("<root>" + inner + "</root>") + "</string>");
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
