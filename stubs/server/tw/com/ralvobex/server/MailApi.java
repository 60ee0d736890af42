package tw.com.ralvobex.server;

/** Part of the server replacement: the mayor-mail services (mail.php, mailsta.php, repch.php, QueryAPI.aspx). */
public class MailApi {
    MailApi(CityServer server) {
    }
}
