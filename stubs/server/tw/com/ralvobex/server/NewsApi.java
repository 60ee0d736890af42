package tw.com.ralvobex.server;

/** Part of the server replacement: the city news RSS feed and the events XML. */
public class NewsApi {
    NewsApi(CityServer server) {
    }
}
