package tw.com.ralvobex.server;

/** Part of the server replacement: the parking-lot list (linkparking.php). */
public class ParkingApi {
    ParkingApi(CityServer server) {
    }
}
