package tw.com.ralvobex.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the server replacement: the mayor-mail services. A mail becomes a case once the server has both its
 * registration (mail.php, from the app) and the e-mail itself (subject "[397220000A][mid][title]", delivered by
 * the phone's mail app, here by {@link #deliver}); mailsta.php then reports the case number and the sender
 * address, repch.php records that the phone stored the case number, and QueryAPI.aspx lists a case's replies.
 */
public class MailApi {
    /** Reply keys: the values of the app's string resources serial_title ... attached_file_title (strings_mail.xml). */
    public static final String SERIAL = "流水號", PROCESSING = "處理情形", UNIT = "承辦單位", ROOM = "承辦科室",
            FINISHED = "結案日期", PERSON = "承辦人", TEL = "聯絡電話", ATTACHED = "附件";
    private static final Pattern SUBJECT = Pattern.compile("\\[397220000A\\]\\[([0-9a-f]+)\\]\\[(.*)\\]", Pattern.DOTALL);

    /** One mail to the mayor, by mail id. */
    public static class Mail {
        public String mid, pushid, title, text, sender, caseNo;
        public final List<JSONObject> replies = new ArrayList<JSONObject>();
    }

    private final Map<String, Mail> mails = new LinkedHashMap<String, Mail>();
    private final List<String[]> stored = new ArrayList<String[]>();
    private int lastCase = 1020000;

    MailApi(CityServer server) {
        server.route("/k1999/mail.php", request -> {
            JSONObject registration = new JSONObject(request.param("mail"));
            synchronized (this) {
                Mail mail = mail(registration.getString("mid"));
                mail.pushid = registration.optString("pushid");
                assignCase(mail);
            }
            return CityServer.Reply.utf8("text/plain", "ok");
        });
        server.route("/k1999/mailsta.php", request -> {
            String mid = request.param("mid");
            JSONObject status = new JSONObject();
            synchronized (this) {
                Mail mail = mails.get(mid);
                boolean isCase = mail != null && mail.caseNo != null;
                status.put("id", isCase ? mail.caseNo : "");
                status.put("mid", mid);
                status.put("mail", isCase ? mail.sender : "");
                status.put("mailrep", isCase ? "1" : "0");
            }
            return CityServer.Reply.utf8("application/json", status.toString());
        });
        server.route("/k1999/repch.php", request -> {
            synchronized (this) {
                stored.add(new String[] { request.param("case_id"), request.param("mail_id") });
            }
            return CityServer.Reply.utf8("text/plain", "ok");
        });
        server.route("/QueryAPI.aspx", request -> {
            String caseNo = request.param("case_NO"), email = request.param("email");
            JSONObject answer = new JSONObject();
            synchronized (this) {
                Mail mail = byCase(caseNo);
                if (mail == null || !mail.sender.equals(email)
                        || !md5(mail.mid + caseNo + email).equals(request.param("check_NO"))) {
                    answer.put("RS", 0).put("Data", "check_NO error");
                } else {
                    answer.put("RS", 1).put("Data", new JSONArray(mail.replies));
                }
            }
            return CityServer.Reply.utf8("application/json", answer.toString());
        });
    }

    /** The phone's mail app delivers the e-mail to the mayor's mailbox. */
    public synchronized void deliver(String subject, String text, String sender) {
        Matcher m = SUBJECT.matcher(subject);
        if (!m.matches()) throw new IllegalArgumentException("not a mail to the mayor: " + subject);
        Mail mail = mail(m.group(1));
        mail.title = m.group(2);
        mail.text = text;
        mail.sender = sender;
        assignCase(mail);
    }

    /** A city officer answers a case; finished is yyyyMMdd. */
    public synchronized void addReply(String caseNo, String processing, String unit, String room, String finished,
            String person, String tel) throws Exception {
        Mail mail = byCase(caseNo);
        JSONObject reply = new JSONObject().put("case_NO", caseNo).put(SERIAL, String.valueOf(mail.replies.size() + 1))
                .put(PROCESSING, processing).put(UNIT, unit).put(ROOM, room).put(FINISHED, finished)
                .put(PERSON, person).put(TEL, tel).put(ATTACHED, "");
        mail.replies.add(reply);
    }

    public synchronized Mail mailById(String mid) {
        return mails.get(mid);
    }

    /** What repch.php was sent: {case_id, mail_id} in order. */
    public synchronized List<String[]> stored() {
        return new ArrayList<String[]>(stored);
    }

    private Mail mail(String mid) {
        Mail mail = mails.get(mid);
        if (mail == null) {
            mail = new Mail();
            mail.mid = mid;
            mails.put(mid, mail);
        }
        return mail;
    }

    private void assignCase(Mail mail) {
        if (mail.caseNo == null && mail.pushid != null && mail.sender != null) mail.caseNo = String.valueOf(++lastCase);
    }

    private Mail byCase(String caseNo) {
        for (Mail mail : mails.values()) if (caseNo != null && caseNo.equals(mail.caseNo)) return mail;
        return null;
    }

    private static String md5(String s) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
