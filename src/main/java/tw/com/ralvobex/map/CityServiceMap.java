/*
 * Shows service units from the bundled asset MapInfo.txt as pins on a Google map. Each unit can be
 * picked by category from dialog lists, and tapping a pin's info window opens a ServiceMapDetail
 * screen for it. onCreate sets up the map first, then checks GPS, then builds markers, then builds
 * the category lists. That order matters because the markers and the lists both read _itemArray,
 * which setupMarkerItems fills. The marker at position i in mapMarkersList stands for entry i of
 * _itemArray, and selectTag and onInfoWindowClick both rely on that match. When GPS is off, the
 * location settings screen opens with request code 5, and onActivityResult handles the return by
 * centering on the current location.
 */
package tw.com.ralvobex.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.maps.MapController;
import com.google.android.maps.OverlayItem;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ralvobex.app1999_android.MainActivity;
import tw.com.ralvobex.app1999_android.R;
import tw.com.ralvobex.utilities.App;
import tw.com.ralvobex.utilities.Config;
import tw.com.ralvobex.utilities.MyLocationManager;
import tw.com.ralvobex.utilities.Utilities;

/**
 * The activity is its own marker-click, info-window-click and camera-change listener;
 * setUpMapIfNeeded registers it only when a map was obtained.
 */
@Instrumented
public class CityServiceMap extends FragmentActivity implements
		GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {
	MapController controller;
	private ImageButton mainmenu, back;
	private Button button0, button1, button2, button3, button4, button5;
	/**
	 * Entries of the asset's "MapInfo" array, each read for unit, category, address, latitude and
	 * longitude; stays null if the asset text fails to parse as JSON.
	 */
	private JSONArray _itemArray;
	MyLocationManager myLocationManager;
	View popView;
	String sunit = "null", saddress = "null", surl = "null", stel1="null", stel2="null", 
			stel3="null", stel4="null";
	private List<OverlayItem> items = new ArrayList<OverlayItem>();
	/**
	 * zoom2 is the zoom level used when centering on the device's current location.
	 */
	Integer zoom1 = 9, zoom2 = 15;
	/**
	 * Set by setupCurrentLocation from the first reverse-geocoded address line.
	 */
	public String location;
	/**
	 * select0 gets every unit in asset order; select1 to select5 get the units whose category
	 * equals the map_1 to map_5 strings, so a unit with any other category appears only in
	 * select0.
	 */
	List<String> select0 = new ArrayList<String>();
	List<String> select1 = new ArrayList<String>();
	List<String> select2 = new ArrayList<String>();
	List<String> select3 = new ArrayList<String>();
	List<String> select4 = new ArrayList<String>();
	List<String> select5 = new ArrayList<String>();
	/**
	 * Filled in the same order as _itemArray, and only when a map exists.
	 */
	List<Marker> mapMarkersList = new ArrayList<Marker>();

	// gmap
	private GoogleMap mMap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map);
		mainmenu = (ImageButton) findViewById(R.id.mainmenu);
		back = (ImageButton) findViewById(R.id.back);
		button0 = (Button) findViewById(R.id.button0);
		button1 = (Button) findViewById(R.id.button1);
		button2 = (Button) findViewById(R.id.button2);
		button3 = (Button) findViewById(R.id.button3);
		button4 = (Button) findViewById(R.id.button4);
		button5 = (Button) findViewById(R.id.button5);

		// The map must exist before setupMarkerItems, which adds no markers when mMap is null.
		setUpMapIfNeeded();
		checkGPSProvider();
		setupMarkerItems();

		// Must follow setupMarkerItems, because it iterates the _itemArray assigned there.
		setupAreaItemsListView();
		
		//Alert Dialog : The network is wrong
		boolean ok = Config.haveInternet();
		// The warning only informs the user; the map and lists have already been set up either
		// way.
		if (!ok)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(CityServiceMap.this);
			builder.setMessage(getApplicationContext().getString(R.string.network_connection_error)).setPositiveButton(
	        		getApplicationContext().getString(R.string.fb_ok), new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        dialog.cancel();
	                    }
	                });
			builder.show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a return from the settings screen opened with request code 5 and RESULT_CANCELED
		// reads the provider list; any other code or result just shows the gps_off message.
		if (requestCode == 5 && resultCode == RESULT_CANCELED) {
			String provider = Settings.Secure.getString(
					getContentResolver(),
					Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			// LOCATION_PROVIDERS_ALLOWED is a comma-separated list of enabled providers; an empty
			// string means none is enabled, and a null value shows no message at all.
			if (provider != null) {
				int providerLen = provider.length();
				if (providerLen == 0) {
					Toast.makeText(this,
							getResources().getString(R.string.gps_off),
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this,
							getResources().getString(R.string.gps_on),
							Toast.LENGTH_LONG).show();
					try {
						Thread.sleep(2000);
						setupCurrentLocation();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			}

		} else {
			Toast.makeText(this, R.string.gps_off, Toast.LENGTH_LONG).show();
		}
	}

	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onStart() {
		// The monitor is told before super.onStart, and in onStop it is told after super.onStop.
		ApplicationStateMonitor.getInstance().activityStarted();
		super.onStart();
		// Listeners are attached in onStart, so they are set again each time the activity becomes
		// visible.
		Utilities.mainMenuButtonClick(mainmenu, getApplication(),MainActivity.class);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utilities.vibratePhone();// 增加震动
				Utilities.vibratePhone();// 增加震动
				finish();
			}
		});

	}
	
	@Override
	protected void onStop() {
		super.onStop();
		ApplicationStateMonitor.getInstance().activityStopped();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The manager is created only in setupCurrentLocation, so it stays null when GPS was off
		// and no location was ever set up.
		if (myLocationManager != null) {
			myLocationManager.pauseUpdateLocation();
		}
	}

	/**
	 * Finds the first entry whose unit equals the picked name, then zooms to level 20 and opens
	 * that entry's info window. The marker is taken at the same index i, which matches only while
	 * every entry produced a marker. If no name matches, or there is no map, nothing changes.
	 */
	private void selectTag(CharSequence unitName) {
		if (mMap == null)
			return;
		for (int i = 0; i < _itemArray.length(); i++) {
			JSONObject _infoObjk;
			try {
				_infoObjk = _itemArray.getJSONObject(i);
				if (unitName.equals(_infoObjk.getString("unit"))) {
					LatLng latLng = new LatLng(
							_infoObjk.getDouble("latitude"),
							_infoObjk.getDouble("longitude"));
					updateCameraPosition(latLng, 20);
					Marker _marker = mapMarkersList.get(i);
					_marker.showInfoWindow();
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Passes entry selectedIndex to ServiceMapDetail as a JSON string under the key "JsonObject";
	 * if the entry cannot be read, the JSONException is printed and no screen starts.
	 */
	private void gotoDetailView(Integer selectedIndex) {
		try {
			JSONObject _infoObj = _itemArray.getJSONObject(selectedIndex);
			Intent aintent = new Intent(this, ServiceMapDetail.class);
			Bundle bundle = new Bundle();
			bundle.putString("JsonObject", _infoObj.toString());
			aintent.putExtras(bundle);
			startActivity(aintent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (mMap == null) {
			// getMap can return null; every other map use then skips its work through its own mMap
			// null check.
			mMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null) {
				// The Map is verified. It is now safe to manipulate the map.
				mMap.setMyLocationEnabled(true);
				mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				mMap.setOnInfoWindowClickListener(this);
				mMap.setOnMarkerClickListener(this);
				mMap.setOnCameraChangeListener(this);
			} else {
				Log.d("MAP", "can't get the map");
			}
		}
	}

	private void setupCurrentLocation() {
		// A new manager is created on each call, replacing any earlier one; both checkGPSProvider
		// and onActivityResult reach this.
		myLocationManager = new MyLocationManager();
		myLocationManager.updateLocation();
		// A null location leaves the camera where it is and leaves location with its earlier
		// value.
		Location mLocation = myLocationManager.getCurrentLocation();
		if (Config.TRACE)
			Log.d(Config.LOCATION_TAG, String.valueOf(mLocation));

		if (mLocation != null) {
			double dLat = mLocation.getLatitude();
			double dLng = mLocation.getLongitude();
			updateCameraPosition(new LatLng(dLat, dLng), zoom2);

			// 用網路做地點反查
			Geocoder geocoder = new Geocoder(this, Locale.TRADITIONAL_CHINESE);
			try {
				// Asks for at most one address; an IOException from the lookup also leaves
				// location unchanged.
				List<Address> listAddress = geocoder.getFromLocation(dLat, dLng,
						1);
				if (listAddress != null && !listAddress.isEmpty()) {
					String Address1 = listAddress.get(0).getAddressLine(0);
					// location keeps the first two characters after the first occurrence of the
					// R.string.ad_substring text; a line without that text, or with fewer than two
					// characters after it, leaves location unchanged.
					String[] parts = Address1.split(getResources().getString(
							R.string.ad_substring));
					if (parts.length > 1 && parts[1].length() >= 2)
						location = parts[1].substring(0, 2);
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}

	private void checkGPSProvider() {
		LocationManager locationManager = (LocationManager) App.getContext()
				.getSystemService(Context.LOCATION_SERVICE);
		// Only the GPS provider is checked, so an enabled network provider alone still sends the
		// user to settings.
		boolean gpsEnabled = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);

		if (!gpsEnabled) {
			Intent myIntent = new Intent(
					Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			// Request code 5 is the one onActivityResult checks.
			startActivityForResult(myIntent, 5);
		} else {
			setupCurrentLocation();
		}
	}

	private void setupMarkerItems() {
		String fileName = "MapInfo.txt";
		String res = "";
		// The whole asset is read into a buffer sized by available() and decoded as UTF-8; if
		// reading fails, res stays empty, new JSONObject throws, and the JSONException is printed
		// with _itemArray left null.
		try (InputStream in = getResources().getAssets().open(fileName)) {
			int length = in.available();
			byte[] buffer = new byte[length];
			in.read(buffer);
			res = EncodingUtils.getString(buffer, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		String resok = res.replace("\n", "");
		
		// convert to json
		JSONObject presult;
			try {
				presult = new JSONObject(resok);
				if (Config.TRACE)
					Log.d("presult", String.valueOf(presult));
				_itemArray = presult.getJSONArray("MapInfo");
				if (Config.TRACE)
					Log.d("Result length", String.valueOf(_itemArray.length()));
				// Without a map (see setUpMapIfNeeded) the lists still get _itemArray, but no
				// markers are added.
				if (mMap == null)
					return;
				// Customize the icon descriptor
				BitmapDescriptor pinDescriptor = BitmapDescriptorFactory
						.fromBitmap(BitmapFactory.decodeResource(
								this.getResources(), R.drawable.map_pin));

				// The catch sits outside the loop, so one unreadable entry stops the loop and only
				// the markers for earlier entries end up in mapMarkersList.
				for (int i = 0; i < _itemArray.length(); i++) {
					JSONObject serviceUnit = _itemArray.getJSONObject(i);
					MarkerOptions _options = new MarkerOptions();
					_options.position(new LatLng(serviceUnit
							.getDouble("latitude"), serviceUnit
							.getDouble("longitude")));
					// Every marker shares the single pin descriptor decoded once above.
					_options.icon(pinDescriptor);
					_options.title(serviceUnit.getString("unit"));
					_options.snippet(serviceUnit.getString("address"));

					// The title (unit) and snippet (address) are what the default info window
					// shows.
					Marker marker = mMap.addMarker(_options);
					mapMarkersList.add(marker);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
	}
	
	private void setupAreaItemsListView() {
		// Here the try is inside the loop, so an unreadable entry is skipped and the rest are
		// still sorted into the lists.
		for (int i = 0; i < _itemArray.length(); i++) {
			JSONObject _infoObjk;
			try {
				_infoObjk = _itemArray.getJSONObject(i);
				String typeselect = _infoObjk.getString("category");
				String unit = _infoObjk.getString("unit");
				select0.add(unit);
				// The category is compared against the localized strings in order, and the first
				// match decides the list; the match is exact and case-sensitive.
				if (typeselect.equals(getResources().getString(R.string.map_1)))
					select1.add(unit);
				else if (typeselect.equals(getResources().getString(
						R.string.map_2)))
					select2.add(unit);
				else if (typeselect.equals(getResources().getString(
						R.string.map_3)))
					select3.add(unit);
				else if (typeselect.equals(getResources().getString(
						R.string.map_4)))
					select4.add(unit);
				else if (typeselect.equals(getResources().getString(
						R.string.map_5)))
					select5.add(unit);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	// The lists are copied into final arrays so the anonymous listeners can capture them; later
	// changes to the lists do not reach the dialogs.
	final CharSequence[] select0n = new CharSequence[select0.size()];
	for (int i = 0; i < select0.size(); i++)
		select0n[i] = select0.get(i);

	final CharSequence[] select1n = new CharSequence[select1.size()];
	for (int i = 0; i < select1.size(); i++)
		select1n[i] = select1.get(i);

	final CharSequence[] select2n = new CharSequence[select2.size()];
	for (int i = 0; i < select2.size(); i++)
		select2n[i] = select2.get(i);

	final CharSequence[] select3n = new CharSequence[select3.size()];
	for (int i = 0; i < select3.size(); i++)
		select3n[i] = select3.get(i);

	final CharSequence[] select4n = new CharSequence[select4.size()];
	for (int i = 0; i < select4.size(); i++)
		select4n[i] = select4.get(i);

	final CharSequence[] select5n = new CharSequence[select5.size()];
	for (int i = 0; i < select5.size(); i++)
		select5n[i] = select5.get(i);

	// button0 offers every unit, and button1 to button5 each offer one category's units under that
	// category's title.
	button0.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Utilities.vibratePhone();// 增加震动
			// 顯示所有類別

			displayAlertDialog(CityServiceMap.this, getResources()
					.getString(R.string.map_all), select0n,
					getResources().getString(R.string.map_cancel));

		}
	});

	button1.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Utilities.vibratePhone();// 增加震动
			displayAlertDialog(CityServiceMap.this, getResources()
					.getString(R.string.map_1), select1n,
					getResources().getString(R.string.map_cancel));
		}
	});
	button2.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Utilities.vibratePhone();// 增加震动
			displayAlertDialog(CityServiceMap.this, getResources()
					.getString(R.string.map_2), select2n,
					getResources().getString(R.string.map_cancel));

		}
	});
	button3.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Utilities.vibratePhone();// 增加震动
			displayAlertDialog(CityServiceMap.this, getResources()
					.getString(R.string.map_3), select3n,
					getResources().getString(R.string.map_cancel));
		}
	});
	button4.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Utilities.vibratePhone();// 增加震动
			displayAlertDialog(CityServiceMap.this, getResources()
					.getString(R.string.map_4), select4n,
					getResources().getString(R.string.map_cancel));
		}
	});
	button5.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Utilities.vibratePhone();// 增加震动
			displayAlertDialog(CityServiceMap.this, getResources()
					.getString(R.string.map_5), select5n,
					getResources().getString(R.string.map_cancel));
		}
	});
}

/**
 * Shows a single-choice list with item 0 pre-checked. The pre-check does nothing until an item is
 * tapped; a tap shows its name, moves to it through selectTag and closes the dialog. The negative
 * button has no listener and only closes. With an empty array, only the title and the button
 * appear.
 */
private void displayAlertDialog(Context context, String title,
		final CharSequence[] listItems, String buttonTitle) {
	AlertDialog.Builder builder = new AlertDialog.Builder(context);
	builder.setTitle(title)

	.setSingleChoiceItems(listItems, 0,
			new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int item) {
					Toast.makeText(getApplicationContext(),
							listItems[item], Toast.LENGTH_SHORT)
							.show();
					selectTag(listItems[item]);
					dialog.dismiss();

				}

			})

	.setNegativeButton(buttonTitle, null).show();
}

@Override
public boolean onMarkerClick(Marker marker) {
	Log.d(Config.LOCATION_TAG, String.valueOf(marker));
	return false;
}

@Override
public void onCameraChange(CameraPosition cameraPosition) {
}

@Override
public void onInfoWindowClick(Marker marker) {
	Log.d(Config.LOCATION_TAG, String.valueOf(marker));
	// The clicked marker is found by equality in mapMarkersList, and its position picks the
	// _itemArray entry; a marker not in the list opens nothing.
	for (int i = 0; i < mapMarkersList.size(); i++) {
		if (marker.equals(mapMarkersList.get(i))) {
			gotoDetailView(i);
			break;
		}
	}
}

/**
 * Centers the camera at once with moveCamera, then animates only the zoom; for example, selectTag
 * passes 20 and setupCurrentLocation passes zoom2, which is 15.
 */
private void updateCameraPosition(LatLng latLng, Integer zoomFactor) {
	if (mMap == null)
		return;
	CameraUpdate center = CameraUpdateFactory.newLatLng(latLng);
	CameraUpdate zoom = CameraUpdateFactory.zoomTo(zoomFactor);
	mMap.moveCamera(center);
	mMap.animateCamera(zoom);
}
}
