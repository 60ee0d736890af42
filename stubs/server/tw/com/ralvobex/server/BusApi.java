package tw.com.ralvobex.server;

/** Part of the server replacement: the bus routes, stops and arrival estimates. */
public class BusApi {
    BusApi(CityServer server) {
    }
}
