/*
 * Shows the city's bike stations as markers on a Google map. onCreate centres and zooms the map,
 * then fetches the station list through HttpHelper. On success it parses the reply with
 * XmlReaderForMrt and adds one marker per station. The listener runs after onCreate has returned,
 * so mMap must already be assigned when the reply arrives.
 */
package tw.com.ralvobex.bike;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Map;

import tw.com.ralvobex.app1999_android.R;
import tw.com.ralvobex.mrt.MrtMapDetail;
import tw.com.ralvobex.mrt.XmlReaderForMrt;
import tw.com.ralvobex.network.HttpHelper;

/** The C-Bike stations on a map. */
public class BikeMap extends FragmentActivity {
	private GoogleMap mMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bike_map);
		mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.bikeMap)).getMap();
		// Opens on the city's stations: zoom 12 around the city centre shows them all.
		mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(22.625, 120.315)));
		mMap.animateCamera(CameraUpdateFactory.zoomTo(12));

		// One pin per station: its name, with its bikes and free docks as the snippet.
		HttpHelper _httpHelper = new HttpHelper();
		// "NUTF8" is the same HttpHelper method setting that ParkingEntry uses for its lot list.
		_httpHelper.setHTTPMethod("NUTF8");
		_httpHelper.setHTTPResponseListener(new HttpHelper.HTTPResponseListener() {
			@Override
			public void getResponseSuccessfully(String response) {
				// Each station map needs StationLat and StationLon as decimal strings. A missing
				// key hands parseDouble a null, which throws and ends the loop.
				for (Map<String, String> station : XmlReaderForMrt.xmlParse(response)) {
					mMap.addMarker(new MarkerOptions()
							.position(new LatLng(Double.parseDouble(station.get("StationLat")),
									Double.parseDouble(station.get("StationLon"))))
							.title(station.get("StationName"))
							.snippet(getString(R.string.bike_number) + station.get("StationNums1") + " "
									+ getString(R.string.bike_parking_spot_number) + station.get("StationNums2")));
				}
			}

			// A failed fetch is ignored, so the map stays centred with no markers.
			@Override
			public void getResponseFailed() {
			}
		});
		_httpHelper.execute(MrtMapDetail.BIKE_URL);
	}
}
