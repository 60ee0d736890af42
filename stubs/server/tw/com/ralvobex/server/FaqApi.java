package tw.com.ralvobex.server;

/** Part of the server replacement: the FAQ service (JsonAPI.aspx). */
public class FaqApi {
    FaqApi(CityServer server) {
    }
}
