package tw.com.ralvobex.server;

/** Part of the server replacement: the 1999 repair-report services (KSEFrom_Api.asmx, work.php). */
public class QuestionApi {
    QuestionApi(CityServer server) {
    }
}
