package tw.com.ralvobex.server;

/** Part of the server replacement: the metro train times (link.php) and the C-Bike station list. */
public class MrtApi {
    MrtApi(CityServer server) {
    }
}
