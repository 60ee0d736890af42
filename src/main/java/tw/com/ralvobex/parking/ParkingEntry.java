/*
 * The parking screen. The tow-away button opens ParkingTowAway, and the lot-info button fetches
 * the lot list and pins every lot on the map. parkingList and mapMarkersList are filled in the
 * same order, so a marker's index in one is its lot's index in the other. onInfoWindowClick relies
 * on this to send that lot's fields to ParkingLotDetail. onStart and onStop report to the
 * ApplicationStateMonitor.
 */
package tw.com.ralvobex.parking;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tw.com.ralvobex.app1999_android.MainActivity;
import tw.com.ralvobex.app1999_android.R;
import tw.com.ralvobex.network.HttpHelper;
import tw.com.ralvobex.utilities.App;
import tw.com.ralvobex.utilities.Config;
import tw.com.ralvobex.utilities.Utilities;

/** The parking screen: parking lots on a map and the tow-away lookup. */
@Instrumented
public class ParkingEntry extends FragmentActivity implements GoogleMap.OnInfoWindowClickListener {
	// the extras ParkingLotDetail reads, each the lot's value under the same tag name
	static final String[] DETAIL_KEYS = {"title", "type", "address", "charge", "sedan", "pickup", "motor", "bike", "dynamic", "freespace"};
	ImageButton back, mainmenu, park_info, park_towed, call1999, map, camera, setting;
	RelativeLayout mRoot;
	/**
	 * Created once by initPopMenu and shared with the bottom bar's camera button.
	 */
	PopupWindow mPop;
	GoogleMap mMap;
	/**
	 * Replaced as a whole on each successful load and kept index-aligned with mapMarkersList.
	 */
	List<Map<String, String>> parkingList = new ArrayList<Map<String, String>>();
	List<Marker> mapMarkersList = new ArrayList<Marker>();

	private void initPopMenu() {
		// Builds the popup only once, so repeated calls keep the same window and listeners.
		if (mPop == null) {
			mPop = new PopupWindow(getLayoutInflater().inflate(R.layout.camera_pup, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			Utilities.initPopMenu(this, mPop);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.parkselect);
		back = (ImageButton) findViewById(R.id.back);
		mainmenu = (ImageButton) findViewById(R.id.mainmenu);
		park_info = (ImageButton) findViewById(R.id.park_info);
		park_towed = (ImageButton) findViewById(R.id.park_towed);
		call1999 = (ImageButton) findViewById(R.id.call1999);
		map = (ImageButton) findViewById(R.id.map);
		camera = (ImageButton) findViewById(R.id.camera);
		setting = (ImageButton) findViewById(R.id.setting);
		mRoot = (RelativeLayout) findViewById(R.id.main);
		mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.smap)).getMap();
		mMap.setOnInfoWindowClickListener(this);

		// The popup must exist before setupBottomFunctionEvent, which captures it for the camera
		// button.
		initPopMenu();
		Utilities.setupBottomFunctionEvent(call1999, map, camera, setting, this, mPop, mRoot);
		Utilities.mainMenuButtonClick(mainmenu, this, MainActivity.class);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utilities.vibratePhone();
				finish();
			}
		});
		park_info.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendEvent(Config.BtnParkingLotInfo);
				Utilities.vibratePhone();
				// Each press fetches the list again and redraws every lot.
				loadParkingLots();
			}
		});
		park_towed.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendEvent(Config.BtnTowawayQuery);
				Utilities.vibratePhone();
				startActivity(new Intent(ParkingEntry.this, ParkingTowAway.class));
			}
		});

		// Only warns. The screen still opens without a connection, and the buttons stay usable.
		if (!Config.haveInternet()) {
			new AlertDialog.Builder(this)
					.setMessage(getString(R.string.network_connection_error))
					.setPositiveButton(getString(R.string.fb_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					}).show();
		}
	}

	private void sendEvent(String label) {
		// Each press is logged with category ui_action, action button_press, the button's label
		// and no value.
		App.getGaTracker().send(MapBuilder.createEvent("ui_action", "button_press", label, null).build());
	}

	// fetches the lot list and pins each lot (title, address) on the map
	private void loadParkingLots() {
		HttpHelper httpHelper = new HttpHelper();
		httpHelper.setHTTPMethod("NUTF8");
		httpHelper.setHTTPResponseListener(new HttpHelper.HTTPResponseListener() {
			public void getResponseSuccessfully(String response) {
				parkingList = new ArrayList<Map<String, String>>(XmlReaderForParking.xmlParse(response));
				// Clears the map and the marker list before adding, so both lists restart at index
				// 0 together. This also removes the markers of an earlier load.
				mMap.clear();
				mapMarkersList.clear();
				for (Map<String, String> lot : parkingList) {
					LatLng position = new LatLng(Double.parseDouble(lot.get("latitude")), Double.parseDouble(lot.get("longitude")));
					mapMarkersList.add(mMap.addMarker(new MarkerOptions().position(position).title(lot.get("title")).snippet(lot.get("address"))));
				}
			}

			public void getResponseFailed() {
				Toast.makeText(ParkingEntry.this, R.string.server_http_error, Toast.LENGTH_LONG).show();
			}
		});
		httpHelper.execute(ParkingLotDetail.PARKING_URL);
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// Finds the marker in this load's list. A marker that is not in it gives -1, and the click
		// is ignored.
		int index = mapMarkersList.indexOf(marker);
		if (index < 0) return;
		Intent intent = new Intent(this, ParkingLotDetail.class);
		for (String key : DETAIL_KEYS) {
			// A key the lot lacks is sent as a null extra.
			intent.putExtra(key, parkingList.get(index).get(key));
		}
		startActivity(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Pairs with activityStopped in onStop, so the monitor sees each start and stop of this
		// screen.
		ApplicationStateMonitor.getInstance().activityStarted();
	}

	@Override
	protected void onStop() {
		super.onStop();
		ApplicationStateMonitor.getInstance().activityStopped();
	}
}
