package tw.com.ralvobex.server;

/** Part of the server replacement: the home screen's usage counter (ch.php) and push registrations (jts.php). */
public class HomeApi {
    HomeApi(CityServer server) {
    }
}
