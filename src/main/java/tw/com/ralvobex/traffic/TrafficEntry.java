/*
 * Shows the traffic menu screen. Four buttons each send an analytics button-press event, vibrate
 * the phone and open MrtMap, BusMap, BikeMap or ParkingEntry. onCreate binds every view, builds
 * the popup and then hands the bottom-bar buttons and popup to Utilities. When Config reports no
 * network it shows an alert with a single OK button. onStart and onStop report this activity's
 * visibility to the New Relic ApplicationStateMonitor.
 */
package tw.com.ralvobex.traffic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

import tw.com.ralvobex.app1999_android.MainActivity;
import tw.com.ralvobex.app1999_android.R;
import tw.com.ralvobex.bike.BikeMap;
import tw.com.ralvobex.bus.BusMap;
import tw.com.ralvobex.mrt.MrtMap;
import tw.com.ralvobex.parking.ParkingEntry;
import tw.com.ralvobex.utilities.App;
import tw.com.ralvobex.utilities.Config;
import tw.com.ralvobex.utilities.Utilities;

@Instrumented
public class TrafficEntry extends Activity{
	/**
	 * View references filled in by onCreate; they are null before setContentView and the
	 * findViewById calls run.
	 */
	ImageButton mainmenu;
	ImageButton back,call1999,map,camera,setting;
	ImageButton traffic_mrt,traffic_bus,traffic_bike,traffic_park;
	RelativeLayout mRoot;
	PopupWindow mPop;
	
	/**
	 * Creates the popup only while mPop is null, so repeat calls do nothing. It inflates
	 * camera_pup at full width and content height, and Utilities.initPopMenu then sets up its
	 * contents.
	 */
	private void initPopMenu()
	{
		if( mPop ==null)
		{
			mPop =new PopupWindow(this.getLayoutInflater().inflate( R.layout.camera_pup,null), ViewGroup.LayoutParams.MATCH_PARENT ,ViewGroup.LayoutParams.WRAP_CONTENT );
			Utilities.initPopMenu(this, mPop);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.traffic_entry);
		
		traffic_mrt=(ImageButton) findViewById(R.id.mrt);
		traffic_bus=(ImageButton) findViewById(R.id.bus);
		traffic_bike=(ImageButton) findViewById(R.id.bike);
		traffic_park=(ImageButton) findViewById(R.id.park);
		back=(ImageButton) findViewById(R.id.back);
		mainmenu=(ImageButton) findViewById(R.id.mainmenu);
		call1999=(ImageButton) findViewById(R.id.call1999);
		map = (ImageButton)findViewById(R.id.map);
		camera = (ImageButton)findViewById(R.id.camera);
		setting = (ImageButton)findViewById(R.id.setting);
		mRoot=(RelativeLayout) findViewById(R.id.main);
		initPopMenu();
		if( null!= mPop && mPop.isShowing())
		 {
			 mPop.dismiss();
		 }
		 // Must run after initPopMenu so the bottom-bar handlers receive the created popup rather
		 // than null.
		 Utilities.setupBottomFunctionEvent(call1999,map,camera,setting, TrafficEntry.this,mPop,mRoot);
		// Passes MainActivity as the destination for the main-menu button.
		Utilities.mainMenuButtonClick(mainmenu, this, MainActivity.class);
		// Back only finishes this activity, returning to whichever screen started it.
		back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				Utilities.vibratePhone();
				TrafficEntry.this.finish();
			}
		});
		
		traffic_mrt.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// Each traffic button sends a ui_action/button_press event labelled with its own
				// Config constant, with a null value, before it navigates.
				Tracker easyTracker = App.getGaTracker();
	            easyTracker.send(MapBuilder.createEvent("ui_action",     // Event category (required)
	                    "button_press",  // Event action (required)
	                    Config.BtnKRT,   // Event label
	                    null)            // Event value
	                    .build()
	                    );
				Utilities.vibratePhone();
				// The intent carries no extras; MrtMap is started as a new screen on top of this
				// one.
				Intent intent = new Intent(TrafficEntry.this, MrtMap.class);
				startActivity(intent);	
			}
		});
		
		traffic_bus.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				Tracker easyTracker = App.getGaTracker();
	            easyTracker.send(MapBuilder.createEvent("ui_action",     // Event category (required)
	                    "button_press",  // Event action (required)
	                    Config.BtnBus,   // Event label
	                    null)            // Event value
	                    .build()
	                    );
				Intent intent = new Intent(TrafficEntry.this, BusMap.class);
				Utilities.vibratePhone();
				startActivity(intent);	
			}
		});
		
		traffic_bike.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				Tracker easyTracker = App.getGaTracker();
	            easyTracker.send(MapBuilder.createEvent("ui_action",     // Event category (required)
	                    "button_press",  // Event action (required)
	                    Config.BtnBike,   // Event label
	                    null)            // Event value
	                    .build()
	                    );
				Intent intent = new Intent(TrafficEntry.this, BikeMap.class);
				Utilities.vibratePhone();
				startActivity(intent);	
			}
		});
		
		traffic_park.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// The parking button logs the BtnParkAndTowaway label and opens ParkingEntry.
				Tracker easyTracker = App.getGaTracker();
	            easyTracker.send(MapBuilder.createEvent("ui_action",     // Event category (required)
	                    "button_press",  // Event action (required)
	                    Config.BtnParkAndTowaway,   // Event label
	                    null)            // Event value
	                    .build()
	                    );
				Utilities.vibratePhone();
				Intent intent = new Intent(TrafficEntry.this, ParkingEntry.class);
				startActivity(intent);	
			}
		});
		
		// Checked once, when the screen is created. The buttons stay active without a network; the
		// alert only informs.
		boolean haveNetwork=Config.haveInternet();
		if(haveNetwork==false){
			 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		     builder.setMessage(getApplicationContext().getString(R.string.network_connection_error))
		            .setPositiveButton(getApplicationContext().getString(R.string.fb_ok), new DialogInterface.OnClickListener() {
		                // OK just cancels the dialog; no retry or navigation follows.
		                public void onClick(DialogInterface dialog, int id) {
		                	dialog.cancel();
		                }
		            });
		      builder.show();
		}
	}
	/**
	 * Reports that this activity started. It is paired with activityStopped in onStop, so the two
	 * overrides should be kept together.
	 */
	@Override
	protected void onStart() {
		 super.onStart();
		 ApplicationStateMonitor.getInstance().activityStarted();
	}

	@Override
	protected void onStop() {
	  super.onStop();
	  ApplicationStateMonitor.getInstance().activityStopped();
	}
}
