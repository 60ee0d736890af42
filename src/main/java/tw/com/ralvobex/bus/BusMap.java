/*
 * Shows bus stops near the device on a map. onCreate loads the stop list from the busStop.txt
 * asset into busList, sets up the map, then checks GPS; with GPS on, or after returning from the
 * location settings screen, it gets a fix, centers the camera and marks every stop within 100 m.
 * The radius buttons repeat the search at 100, 200 or 500 m against the same busList, and tapping
 * a marker's info window opens BusMapDetail for that stop. setupCurrentLocation must run before
 * any search, because calculateMeterBusStop dereferences myLocationManager.
 */
package tw.com.ralvobex.bus;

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
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;

import tw.com.ralvobex.app1999_android.MainActivity;
import tw.com.ralvobex.app1999_android.R;
import tw.com.ralvobex.utilities.App;
import tw.com.ralvobex.utilities.Config;
import tw.com.ralvobex.utilities.MyLocationManager;
import tw.com.ralvobex.utilities.Utilities;

/**
 * The activity is its own listener for camera, marker and info-window events; only the info-window
 * callback does any work.
 */
@Instrumented
public class BusMap extends FragmentActivity
		implements OnCameraChangeListener, OnMarkerClickListener, OnInfoWindowClickListener
{
	/**
	 * Stays null if the fragment gave no map; every method that draws on it returns early then.
	 */
	private GoogleMap mMap;
	private JSONArray _itemArray;
	/**
	 * Set by setupCurrentLocation to two characters of the geocoded address line; keeps its
	 * previous value, initially null, when nothing matches.
	 */
	public String location;
	/**
	 * Retries left for a missing location fix; it is never reset, so the activity retries at most
	 * ten times over its whole life.
	 */
	private int getLocationTimes = 10;
	/**
	 * Created anew on each setupCurrentLocation call and null until the first one.
	 */
	MyLocationManager myLocationManager;
	/**
	 * Gains every marker setupMarkerItems adds; mMap.clear() there removes markers from the map
	 * but not from this list.
	 */
	List<Marker> mapMarkersList = new ArrayList<Marker>();
	PopupWindow mPop;
	RelativeLayout mRoot;
	private ImageButton call1999, map, camera, setting, mainmenu, back;
	private ImageButton bus_action;
	private LinearLayout linLay;
	/**
	 * Stops parsed from the asset; each map needs parsable "latitude" and "longitude" values and a
	 * "name". It stays empty when loading fails, so every search then finds nothing.
	 */
	List<Map<String, String>> busList = new ArrayList<Map<String, String>>();
	List<Map<String, String>> checkList = new ArrayList<Map<String, String>>();
	/**
	 * Builds the shared bottom popup menu only once; later calls leave mPop as it is.
	 */
	private void initPopMenu()
	{
		if (mPop == null)
		{
			mPop = new PopupWindow(getLayoutInflater()
					.inflate(R.layout.camera_pup, null)
					, LayoutParams.MATCH_PARENT
					, LayoutParams.WRAP_CONTENT);
			Utilities.initPopMenu(this, mPop);
		}
	}

	/**
	 * Order matters: the buttons and mPop must exist before setupBottomFunctionEvent, and busList
	 * and the map must be ready before checkGPSProvider runs the first search.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bus_map);
		
		call1999 = (ImageButton) findViewById(R.id.call1999);
		map = (ImageButton) findViewById(R.id.map);
		camera = (ImageButton) findViewById(R.id.camera);
		setting = (ImageButton) findViewById(R.id.setting);
		mRoot = (RelativeLayout) findViewById(R.id.main);
		back = (ImageButton) findViewById(R.id.back);
		bus_action = (ImageButton) findViewById(R.id.bus_action);
		
		initPopMenu();
		if (mPop != null && mPop.isShowing())
		{
			mPop.dismiss();
		}
		back.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Utilities.vibratePhone();
				finish();
			}
		});
		bus_action.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent aintent = new Intent(BusMap.this, BusStatus.class);
				Utilities.vibratePhone();
				startActivity(aintent);				
			}
		});
		mainmenu = (ImageButton) findViewById(R.id.mainmenu);
		Utilities.setupBottomFunctionEvent(call1999, map, camera, setting, this, mPop,
				mRoot);
		Utilities.mainMenuButtonClick(mainmenu, this, MainActivity.class);
		// Its background shows the ruler image for the radius chosen in ButtonClicked.
		linLay = (LinearLayout) findViewById(R.id.meterbg);
		loadTxtFile();
		setUpMapIfNeeded();
		checkGPSProvider();

	}

	/**
	 * The map is only fetched once; getMap() may return null, and then no listeners are attached
	 * and the camera and marker methods do nothing.
	 */
	private void setUpMapIfNeeded()
	{

		if (mMap == null)
		{

			mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(
					R.id.busMap)).getMap();

			if (mMap != null)
			{

				mMap.setMyLocationEnabled(true);
				mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				mMap.setOnInfoWindowClickListener(this);
				mMap.setOnMarkerClickListener(this);
				mMap.setOnCameraChangeListener(this);
			}
			else
			{
				Log.d("MAP", "can't get the map");
			}

		}
	}

	/**
	 * Without GPS, opens the system location settings with request code 5 and leaves the search to
	 * onActivityResult; with GPS, locates the device and searches 100 m at once.
	 */
	private void checkGPSProvider()
	{
		LocationManager manager =
				(LocationManager) App.getContext().getSystemService(Context.LOCATION_SERVICE);
		if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
			Intent myIntent =
					new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivityForResult(myIntent, 5);
		}
		else
		{
			setupCurrentLocation();			
			checkList = calculateMeterBusStop(busList, 100.00);
			if(!checkList.isEmpty())
			{
				setupMarkerItems(checkList);
			}
			else
			{
				String alert = String.format(getResources().getString(R.string.bus_stop_search), 100);
				Toast.makeText(this, alert, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Request code 5 repeats the GPS-on branch of checkGPSProvider; resultCode is not checked, so
	 * the search runs even if GPS is still off, and other codes are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
		case 5:
			setupCurrentLocation();
			checkList = calculateMeterBusStop(busList, 100.00);
			if(!checkList.isEmpty())
			{
				setupMarkerItems(checkList);
			}
			else
			{
				String alert = String.format(getResources().getString(R.string.bus_stop_search), 100);
				Toast.makeText(this, alert, Toast.LENGTH_LONG).show();
			}
			break;
		}
	}

	/**
	 * Each call makes a new MyLocationManager and reads its fix. With a fix it centers the camera
	 * at zoom 18 and geocodes the point; without one it calls itself again at once while
	 * getLocationTimes allows, then shows a dialog whose button closes the activity.
	 */
	private void setupCurrentLocation()
	{
		myLocationManager = new MyLocationManager();
		myLocationManager.updateLocation();

		Location mLocation = myLocationManager.getCurrentLocation();

		if (Config.TRACE)
		{
			Log.d(Config.LOCATION_TAG, String.valueOf(mLocation));
		}
		if (mLocation != null)
		{
			double dLat = mLocation.getLatitude();
			double dLng = mLocation.getLongitude();

			updateCameraPosition(new LatLng(dLat, dLng), 18);

			Geocoder geocoder = new Geocoder(this, Locale.TRADITIONAL_CHINESE);
			try
			{
				List<Address> listAddress = geocoder.getFromLocation(dLat, dLng, 1);

				if (listAddress != null && !listAddress.isEmpty())
				{
					String Address1 = listAddress.get(0).getAddressLine(0);
					// Takes the two characters after the first ad_substring separator in the
					// address line. If the separator is absent or fewer than two characters
					// follow, location stays unchanged.
					String[] parts =
							Address1.split(getResources().getString(R.string.ad_substring));
					if (parts.length > 1 && parts[1].length() >= 2)
					{
						location = parts[1].substring(0, 2);
					}
				}
			}
			catch (IOException e1)
			{
				// A geocoder I/O failure leaves location unchanged; the camera has already moved
				// by then.
				e1.printStackTrace();
			}

		}
		else
		{
			if (getLocationTimes > 0)
			{
				getLocationTimes--;
				setupCurrentLocation();
			}
			else
			{

				// Reached only when the retries are used up; the dialog does not block, so the
				// caller's search still runs and, with no fix, shows the empty-result toast.
				AlertDialog.Builder builder = new AlertDialog.Builder(BusMap.this);
				String button1 = "確定";

				builder.setTitle("注意！").setMessage("無法取得現在位置請重新確認網路及GPS是否開啟")
						.setPositiveButton(button1, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								BusMap.this.finish();
							}
						}).show();
			}

		}
	}

	/**
	 * Jumps to the new center first, then animates only the zoom, so the zoom happens around that
	 * center.
	 */
	private void updateCameraPosition(LatLng latLng, Integer zoomFactor)
	{
		if (mMap == null)
		{
			return;
		}
		CameraUpdate cameraCenter = CameraUpdateFactory.newLatLng(latLng);
		CameraUpdate cameraZoom = CameraUpdateFactory.zoomTo(zoomFactor);
		mMap.moveCamera(cameraCenter);
		mMap.animateCamera(cameraZoom);
	}

	/**
	 * Clears everything on the map first, so only the given stops remain, then adds one marker per
	 * stop with a shared pin icon. The snippet is the stored distance followed by the meter_ch
	 * text, e.g. "87" plus that unit. A missing or non-numeric coordinate throws.
	 */
	private void setupMarkerItems(List<Map<String, String>> _stopList)
	{
		if (mMap == null)
		{
			return;
		}
		mMap.clear();
		BitmapDescriptor pinDescriptor =
				BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),
						R.drawable.map_pin));

		for (Map<String, String> map : _stopList )
		{
			MarkerOptions _options = new MarkerOptions();
			_options.position(new LatLng(Double.parseDouble(map.get("latitude")), Double
					.parseDouble(map.get("longitude"))));
			_options.title(map.get("name"));
			_options.snippet(new StringBuilder().append(map.get("distance"))
					.append(getString(R.string.meter_ch)).toString());
			_options.icon(pinDescriptor);

			Marker marker = mMap.addMarker(_options);

			mapMarkersList.add(marker);
		}
	}

	/**
	 * Reads the whole asset into a buffer sized by available() with a single read, strips every
	 * whitespace character, including any inside stop names, and parses the rest with
	 * XmlReaderForBus. Any exception is printed and busList keeps its earlier value.
	 */
	private void loadTxtFile()
	{

		String fileName = "busStop.txt";
		try (InputStream in = getResources().getAssets().open(fileName))
		{
			int length = in.available();

			byte[] buffer = new byte[length];

			in.read(buffer);

			busList =
					XmlReaderForBus.xmlParse(EncodingUtils.getString(buffer, "UTF-8").replaceAll(
							"\\s", ""));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Returns stops within _selectedMeter meters of the current fix, or an empty list without a
	 * fix. The matched input maps are changed in place: "distance" is set to the meters truncated
	 * to an int, e.g. 87.9 becomes "87". The result is ordered nearest first.
	 */
	private List<Map<String, String>> calculateMeterBusStop(List<Map<String, String>> _tempList, double _selectedMeter)
	{
		List<Map<String, String>> resultList = new ArrayList<Map<String, String>>();
		if (myLocationManager.getCurrentLocation() == null)
		{
			return resultList;
		}
		for (Map<String, String> map : _tempList )
		{
			double result = Utilities.getDistance(myLocationManager.getCurrentLocation().getLatitude(),
					myLocationManager.getCurrentLocation().getLongitude(),
					Double.parseDouble(map.get("latitude")),
					Double.parseDouble(map.get("longitude")));

			if (result <= _selectedMeter)
			{
				map.put("distance", String.valueOf((int) result));
				resultList.add(map);
			}
		}
		Collections.sort(resultList, new Comparator<Map<String, String>>()
		{
			@Override
			public int compare(Map<String, String> a, Map<String, String> b)
			{
				// Compares the truncated ints, so stops 87.2 m and 87.9 m away tie at 87 and keep
				// their busList order, since Collections.sort is stable.
				return Integer.parseInt(a.get("distance")) - Integer.parseInt(b.get("distance"));
			}
		});
		return resultList;
	}

	/**
	 * Handles the three radius buttons by view id: each swaps the ruler image, searches busList,
	 * and on a hit redraws markers and zooms to 18, 17 or 16 for 100, 200 or 500 m. On no hit only
	 * a toast appears and the previous markers stay. setupCurrentLocation must have run first.
	 */
	public void ButtonClicked(View v)
	{
		String alert;
		switch (v.getId())
		{
		case R.id.btnMeter100:
			linLay.setBackgroundResource(R.drawable.bus_ruler100);
			checkList = calculateMeterBusStop(busList, 100.00);
			if(!checkList.isEmpty())
			{
				setupMarkerItems(checkList);
				updateCameraPosition(new LatLng(myLocationManager.getCurrentLocation().getLatitude(),
						myLocationManager.getCurrentLocation().getLongitude()), 18);
			}
			else
			{
				alert = String.format(getResources().getString(R.string.bus_stop_search), 100);
				Toast.makeText(this, alert, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.btnMeter200:
			
			linLay.setBackgroundResource(R.drawable.bus_ruler200);
			checkList = calculateMeterBusStop(busList, 200.00);
			if(!checkList.isEmpty())
			{
				setupMarkerItems(checkList);
				updateCameraPosition(new LatLng(myLocationManager.getCurrentLocation().getLatitude(),
						myLocationManager.getCurrentLocation().getLongitude()), 17);
			}
			else
			{
				alert = String.format(getResources().getString(R.string.bus_stop_search), 200);
				Toast.makeText(this, alert, Toast.LENGTH_LONG).show();
			}
			
			break;
		case R.id.btnMeter500:
			
			linLay.setBackgroundResource(R.drawable.bus_ruler500);
			checkList = calculateMeterBusStop(busList, 500.00);
			if(!checkList.isEmpty())
			{
				setupMarkerItems(checkList);
				updateCameraPosition(new LatLng(myLocationManager.getCurrentLocation().getLatitude(),
						myLocationManager.getCurrentLocation().getLongitude()), 16);
			}
			else
			{
				alert = String.format(getResources().getString(R.string.bus_stop_search), 500);
				Toast.makeText(this, alert, Toast.LENGTH_LONG).show();
			}
			break;
		}
	}

	/**
	 * The marker title is the stop's "name", passed as the StopName extra that BusMapDetail
	 * queries with.
	 */
	@Override
	public void onInfoWindowClick(Marker marker)
	{
		Intent aintent = new Intent(this, BusMapDetail.class);
		Bundle bundle = new Bundle();
		bundle.putString("StopName", marker.getTitle());
		Utilities.vibratePhone();
		aintent.putExtras(bundle);
		startActivity(aintent);

	}

	@Override
	public void onCameraChange(CameraPosition position)
	{

	}

	/**
	 * Returning false keeps the map's default of moving to the marker and opening its info window.
	 */
	@Override
	public boolean onMarkerClick(Marker marker)
	{
		return false;
	}
	/**
	 * Reports start and stop to the monitoring agent's ApplicationStateMonitor.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		ApplicationStateMonitor.getInstance().activityStarted();
	}
	@Override
	protected void onStop()
	{
		super.onStop();
		ApplicationStateMonitor.getInstance().activityStopped();
	}
}
