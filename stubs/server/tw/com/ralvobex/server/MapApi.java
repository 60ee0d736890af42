package tw.com.ralvobex.server;

/** Part of the server replacement: the disaster-precaution files and the geocoding stand-in. */
public class MapApi {
    MapApi(CityServer server) {
    }
}
