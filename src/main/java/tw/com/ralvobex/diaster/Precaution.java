/*
 * Screen that picks a disaster-precaution PDF by area and zone and opens it in an external viewer.
 * On creation it checks GPS, fills the area spinner, and restores the saved area and zone indexes
 * from the local setting table. It then asks a geocoding service for the address at the current
 * position; when the answer names a listed area and a zone, a download starts at once. Choosing a
 * nonzero zone in the spinners also starts one. downloadOrGetFromSDCard shows a progress dialog
 * with a 15-second timeout and runs DownloadHelper on a worker thread. It then opens the file and
 * closes the dialog on the UI thread through _handler.
 */
package tw.com.ralvobex.diaster;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ralvobex.app1999_android.MainActivity;
import tw.com.ralvobex.app1999_android.R;
import tw.com.ralvobex.network.HttpHelper;
import tw.com.ralvobex.sql.SQLiteHelper;
import tw.com.ralvobex.utilities.App;
import tw.com.ralvobex.utilities.Config;
import tw.com.ralvobex.utilities.MyLocationManager;
import tw.com.ralvobex.utilities.Utilities;

@Instrumented
public class Precaution extends Activity {
	private Handler _handler;
	private ProgressDialog _progressDialog;
	private ArrayAdapter<CharSequence> _areaadapter;
	private Spinner _areaSpinner;

	private ArrayAdapter<CharSequence> _zoneadapter;
	private Spinner _zoneSpinner;

	private String _downloadPdfName;
	private File _sdCard;
	private Intent _pdfIntent;
	/**
	 * These indexes hold the saved or chosen zone and area; areaOnSelectorListener sets the zone
	 * back to 0 when the area changes.
	 */
	private int _currentZoneIndex = 0;
	private int _currentAreaIndex = 0;
	private double userLatitude = 0;
	private double userLongitude = 0;
	/**
	 * Static, so these values are shared by every instance and outlive this one.
	 */
	static String _area = "";
	static String _zone = "";
	private JSONObject _jsonObject;
	private JSONArray _jsonArray;
	static String GOOGLEAPI_QUERY = "http://maps.googleapis.com/maps/api/geocode/json?latlng=&latitude,&longitude&sensor=false&language=zh-TW&region=tw";
	/**
	 * &latitude and &longitude are placeholders that onCreate replaces with the current
	 * coordinates before the request.
	 */
	final String SEARCH_URL = "http://maps.googleapis.com/maps/api/geocode/json?latlng=&latitude,&longitude&sensor=false&language=zh-TW&region=tw";
	/**
	 * Created only in setupCurrentLocation.
	 */
	MyLocationManager myLocationManager;
	private SQLiteHelper dbHelper;
	private SQLiteDatabase db;
	private Cursor cursor;
	RelativeLayout mRoot;
	
	
	ImageButton  back;
	ImageButton  call1999;
	ImageButton  map;
	ImageButton  camera;
	ImageButton  setting;
	ImageButton mainmenu;
	
	PopupWindow mPop;
	
	

	/**
	 * Creates the popup once; later calls keep the existing window.
	 */
	private void initPopMenu(){

		if(mPop == null){
			mPop = new PopupWindow( this.getLayoutInflater().inflate(R.layout.camera_pup, null),LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			Utilities.initPopMenu( this, mPop );

		}


	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.diaster);
		_handler = new Handler();
		TelephonyManager tm=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (Config.TRACE)
			Log.d(Config.PDFVIEWER_TAG, "onCreate");
		
		// Runs before the geocode request below, which reads myLocationManager. When GPS is off,
		// the settings screen opens instead and the location is set up later from
		// onActivityResult.
		checkGPSProvider();
		
		setupSpinner();
		// Must follow setupSpinner, since it selects on _areaSpinner and attaches listeners to the
		// spinners found there.
		setupSpinnerSelectedItem();

		back= (ImageButton) findViewById(R.id.back);
		call1999 = (ImageButton) findViewById(R.id.call1999);
		map = (ImageButton) findViewById(R.id.map);
		camera = (ImageButton) findViewById(R.id.camera);
		setting = (ImageButton) findViewById(R.id.setting);
		mRoot = (RelativeLayout) findViewById(R.id.main);
		
		initPopMenu();

		if(mPop != null){
			if(mPop.isShowing()){
				mPop.dismiss();
			}
		}

		mainmenu = (ImageButton) findViewById(R.id.mainmenu);
		Utilities.mainMenuButtonClick(mainmenu, this,MainActivity.class );
		
		
		// Vibrates, then closes this screen.
		back.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Utilities. vibratePhone();
				finish();
				
			}
		});
		
		
		
		
		// 用來取得使用者地址，以作為下行URL判讀依據
		HttpHelper _httpHelper = new HttpHelper();
		_httpHelper.setHTTPMethod("NUTF8");
		_httpHelper.setHTTPResponseListener(new HttpHelper.HTTPResponseListener() {

			// Takes the first result's address components. A long name containing the zone marker
			// string becomes _zone; otherwise one containing the area marker becomes _area. A
			// later match overwrites an earlier one.
			public void getResponseSuccessfully(String response) {
				try {
					_jsonObject = new JSONObject(response);
					_jsonArray = _jsonObject.getJSONArray("results");
					// An empty results array makes this throw JSONException; the catch below only
					// prints it, and no dialog appears.
					_jsonObject = _jsonArray.getJSONObject(0);
					_jsonArray = _jsonObject
							.getJSONArray("address_components");
					_area = "";
					_zone = "";
					for (int i = 0; i < _jsonArray.length(); i++) {
						JSONObject temp = _jsonArray.getJSONObject(i);
						if (temp.getString("long_name").contains(
								getResources().getString(R.string.dist_zone)))
							_zone = temp.getString("long_name");
						else if (temp.getString("long_name").contains(
								getResources().getString(R.string.dist_area)))
							_area = temp.getString("long_name");
					}

					// Both must come from this answer.
					if (!_area.equals("") && !_zone.equals("")) {

						// The area must exactly match one entry of the area spinner's list.
						if (checkLocation(_area)) {
							// Area ID "0" is passed here, while spinner choices pass index plus
							// one; the file name itself uses only the names.
							_downloadPdfName = getDownloadPdfName("0", _area, _zone);
							Log.d(Config.PRECAUTION_DOWNLOAD_TAG, "Download File : " + _downloadPdfName);
							// The area name doubles as the server folder.
							downloadOrGetFromSDCard(_area);
						} else {
							// Both failure cases show the same notice, and its button only closes
							// it.
							AlertDialog.Builder builder = new AlertDialog.Builder(
									Precaution.this);
							builder.setTitle(getResources().getString(
									R.string.dist_title));
							builder.setMessage(getResources().getString(
									R.string.dist_gps_error));

							DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Do nothing
								}
							};
							builder.setNeutralButton(
									getResources().getString(R.string.mail_back),
									OkClick);
							builder.show();
						}
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								Precaution.this);
						builder.setTitle(getResources().getString(
								R.string.dist_title));
						builder.setMessage(getResources().getString(
								R.string.dist_gps_error));

						DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Do nothing
							}
						};
						builder.setNeutralButton(
								getResources().getString(R.string.mail_back),
								OkClick);
						builder.show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			// A failed lookup only logs; no download starts.
			public void getResponseFailed() {
				Log.d("TAG", "FAILED");
			}
		});
		try {
			// getCurrentLocation is called once per coordinate, e.g. 25.03 and 121.56 give
			// latlng=25.03,121.56. A null manager or location throws here, is caught below, and no
			// request is sent.
			String url = SEARCH_URL.replace("&latitude",
					String.valueOf(myLocationManager.getCurrentLocation()
							.getLatitude()));
			url = url.replace("&longitude", String.valueOf(myLocationManager
					.getCurrentLocation().getLongitude()));
			_httpHelper.execute(url);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Wires the bottom buttons, passing the popup created above.
		Utilities.setupBottomFunctionEvent(call1999, map, camera, setting, this, mPop,mRoot);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 5 is the settings screen opened by checkGPSProvider. A non-empty
		// allowed-providers list counts as location on; any other request code or result shows the
		// GPS-off notice.
		if(requestCode == 5 && resultCode == RESULT_CANCELED){
					String provider = Settings.Secure.getString(
			                getContentResolver(),
			                Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
					// A null provider list shows nothing.
					if(provider != null){
						int providerLength = provider.length();
						if (providerLength == 0) {
			               Toast.makeText(this, getResources().getString(R.string.gps_off),Toast.LENGTH_LONG).show();
							
						}
						else
						{
							 Toast.makeText(this, getResources().getString(R.string.gps_on),Toast.LENGTH_LONG).show();
							// The location is read two seconds later, without holding up the UI
							// thread.
							_handler.postDelayed(new Runnable() {
								public void run() {
									setupCurrentLocation();
								}
							}, 2000);
						}
					}
		}
		else{
			Toast.makeText(this, R.string.gps_off,Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Opens location settings with request code 5 when GPS is off; otherwise reads the location at
	 * once.
	 */
	private void checkGPSProvider(){
		LocationManager locationManager = (LocationManager) App.getContext().getSystemService(Context.LOCATION_SERVICE);
		if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
			Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(myIntent, 5); 
		}else{
			setupCurrentLocation();
		}
	}
	/**
	 * Creates a fresh manager on each call. The coordinates change only when a location is
	 * available; otherwise they keep their previous values, 0 at first.
	 */
	private void setupCurrentLocation(){
		myLocationManager = new MyLocationManager();
		myLocationManager.updateLocation();
		Location mLocation = myLocationManager.getCurrentLocation();
		if (Config.TRACE)
			Log.d(Config.LOCATION_TAG, String.valueOf(mLocation));
		if (mLocation != null) {
			userLatitude = mLocation.getLatitude();
			userLongitude = mLocation.getLongitude();
			Log.d(Config.LOCATION_TAG, userLatitude + "," + userLongitude);
		}
	}

	void loadWebView(String urlStr) {
	}

	/**
	 * Fills the area spinner from a resource array; the zone spinner gets its adapter later, once
	 * an area is selected.
	 */
	void setupSpinner() {
		LinearLayout lil = (LinearLayout) this.findViewById(R.id.diaster_spinner);
		lil.setBackgroundColor(Color.TRANSPARENT);
		_areaSpinner = (Spinner) findViewById(R.id.area_spinner);
		_zoneSpinner = (Spinner) findViewById(R.id.zone_spinner);

		_areaadapter = ArrayAdapter.createFromResource(this, R.array.areaname,
				android.R.layout.simple_spinner_item);

		_areaadapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		_areaSpinner.setAdapter(_areaadapter);
		
		
	}

	/**
	 * The first open that throws IllegalArgumentException is retried once.
	 */
	void setupSpinnerSelectedItem() {
		try {
			dbHelper = new SQLiteHelper(this, "info.db", null, Config.DB_VERSION);
			db = dbHelper.getWritableDatabase();
		} catch (java.lang.IllegalArgumentException e) {
			e.printStackTrace();
			// Reopened at a raised version, so the helper upgrades the database itself.
			Config.DB_VERSION++;
			dbHelper = new SQLiteHelper(this, "info.db", null, Config.DB_VERSION);
			db = dbHelper.getWritableDatabase();
		}
		// Column 4 of the first setting row holds the area and column 5 the zone.
		cursor = db.query("setting", null, null, null, null, null, null);
		// With no rows the count check below fails, and both saved indexes stay 0.
		cursor.moveToFirst();
		if (cursor.getCount() >= 1) {
			// The _currentZoneIndex read here is what areaOnSelectorListener applies to the zone
			// spinner when it first runs for this area.
			_areaSpinner.setSelection(cursor.getInt(4));
			_currentAreaIndex = cursor.getInt(4);
			_currentZoneIndex = cursor.getInt(5);
		}
		_areaSpinner.setOnItemSelectedListener(new areaOnSelectorListener());
		_zoneSpinner.setOnItemSelectedListener(new zoneOnSelectorListener());
	}

	/**
	 * Each area selection rebuilds the zone adapter from Config.zone_resource_ids at that
	 * position, so that array needs one entry per area.
	 */
	public class areaOnSelectorListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
		
			Integer area = position;
			_zoneadapter = ArrayAdapter.createFromResource(Precaution.this,
					Config.zone_resource_ids[area],
					android.R.layout.simple_spinner_item);

			_zoneadapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			_zoneSpinner.setAdapter(_zoneadapter);
			// The saved zone lasts only while the area stays the same. For example, with saved
			// area 2 and zone 3, selecting 2 keeps zone 3, while picking 4 sets the zone to 0.
			if(_currentAreaIndex != area){
				_currentZoneIndex = 0;
				_currentAreaIndex = area;
			}

			_zoneSpinner.setSelection(_currentZoneIndex);
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}

	}

	public class zoneOnSelectorListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			_currentZoneIndex = position;

			// Position 0 never starts a download.
			if (_currentZoneIndex != 0) {
				// Area ID is the spinner index plus one, e.g. index 2 gives "3"; the spinner texts
				// supply the names.
				_downloadPdfName = getDownloadPdfName(String.valueOf((_currentAreaIndex + 1)), String.valueOf(_areaSpinner.getSelectedItem()), String.valueOf(_zoneSpinner.getSelectedItem()));
				Log.d(Config.PRECAUTION_DOWNLOAD_TAG, "Download File : " + _downloadPdfName);
				downloadOrGetFromSDCard(String.valueOf(_areaSpinner.getSelectedItem()));
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {

		}
	}

	/**
	 * Needs _downloadPdfName set first. It is copied into a final local, so a later selection
	 * cannot change the file this download fetches.
	 */
	void downloadOrGetFromSDCard(final String areaName) {
		// check SD card is exist or not
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, R.string.sdcard_hint, Toast.LENGTH_LONG)
					.show();
			return;
		} else {
			_sdCard = Environment.getExternalStorageDirectory();
		}

		// Each download closes its own dialog; the field keeps the latest for onDestroy.
		final ProgressDialog progressDialog = _progressDialog = ProgressDialog.show(this, "",
				getResources().getString(R.string.onprocessing));
		final String pdfFileName = _downloadPdfName;

		Handler handler = new Handler();
		// After 15 seconds, a dialog still showing means the worker has not finished. It is
		// closed, and a notice offers to close the screen. The worker can still finish afterwards
		// and open the file.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// 更新讀取畫面
				if (progressDialog.isShowing()) { // timeout 執行的動作
					progressDialog.dismiss();
					AlertDialog.Builder builder = new AlertDialog.Builder(
							Precaution.this);
					builder.setMessage(
							getApplicationContext().getString(
									R.string.news_timeout1))
							.setPositiveButton(
									getApplicationContext().getString(
											R.string.news_timeout2),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											finish();
										}
									});
					builder.show();
				}
			}
		}, 15000);
		

		Thread _th = new Thread() {
			public void run() {
				// download the PDF file unless it is already on the SD card; each download has
				// its own helper, so two at once keep their own folder and file
				final DownloadHelper _downloadHelper = new DownloadHelper();

				// The area name plus a slash is the server folder, e.g. area "A" and file "AB.pdf"
				// give "A/AB.pdf" before encoding.
				_downloadHelper.dowloadPath= areaName + "/";
				_downloadHelper.pdfFileName = pdfFileName;
				_downloadHelper.sdCard = _sdCard;
				_downloadHelper.downloadFromUrl();
				// Opening and dismissing run on the UI thread through _handler, whether the file
				// was just fetched or already present.
				_handler.post(new Runnable() {
					public void run() {
						openPdf(_downloadHelper.getPDFFile());
						progressDialog.dismiss();
					}
				});
			}
		};
		_th.start();
	}

	/**
	 * Uses CheckDownloadFileName, so the result is area name then zone name plus ".pdf", e.g. "A",
	 * "B" give "AB.pdf".
	 */
	public String getDownloadPdfName(String areaId, String areaName, String zoneName) {
		CheckDownloadFileName _downloadName = new CheckDownloadFileName();
		_downloadName.areaID = areaId;
		_downloadName.areaName = areaName;
		_downloadName.zoneName = zoneName;
		
		return _downloadName.getDownloadFileName();
	}

	/**
	 * Asks an app that handles application/pdf to show the file by a file URI. NO_HISTORY keeps
	 * that viewer out of the back stack once the user leaves it.
	 */
	public void openPdf(String filename) {
		_pdfIntent = new Intent("android.intent.action.VIEW");
		File targetFile = new File(filename);
		Uri targetUri = Uri.fromFile(targetFile);
		_pdfIntent.setDataAndType(targetUri, "application/pdf");
		_pdfIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(_pdfIntent);
	}

	/**
	 * Case-sensitive exact match against the area spinner entries; it stops at the first hit.
	 */
	public boolean checkLocation(String _checkStr) {
		boolean _isSupportLocation = false;

		for (int i = 0; i < _areaadapter.getCount(); i++) {
			CharSequence cs = _areaadapter.getItem(i);
			if (cs.toString().equals(_checkStr)) {
				_isSupportLocation = true;
				break;
			}
		}

		return _isSupportLocation;
	}

	
	@Override
	protected void onStart() {
		super.onStart();
		// Start and stop go to the instrumentation library's state monitor after the platform
		// call.
		ApplicationStateMonitor.getInstance().activityStarted();
	}

	@Override
	protected void onStop() {
		super.onStop();
		ApplicationStateMonitor.getInstance().activityStopped();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A download dialog still showing goes with the screen.
		if (_progressDialog != null && _progressDialog.isShowing())
			_progressDialog.dismiss();
	}
}
