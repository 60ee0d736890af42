/*
 * Shows a Google map with one marker per station from the MrtInfo.txt JSON asset, each with an
 * icon chosen by the station's Id, and opens MrtMapDetail for the station whose info window is
 * tapped. onCreate wires the shared header and bottom buttons, then gets the map, checks GPS and
 * adds the markers, in that order. With GPS on, the camera centres on the current fix and a
 * two-character piece of the geocoded address is stored in location; with GPS off, the location
 * settings screen opens. The markers and the parsed station array share indexes, and the
 * info-window handler uses that to find a station's data.
 */
package tw.com.ralvobex.mrt;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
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

@Instrumented
public class MrtMap extends FragmentActivity implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {
	
	private GoogleMap mMap;
	MyLocationManager myLocationManager;
	private ImageButton call1999;
	private ImageButton map;
	private ImageButton camera;
	private ImageButton setting;
	private ImageButton back;
    /**
     * Stays null until setupCurrentLocation cuts a piece from a geocoded address.
     */
    public String location;
    RelativeLayout mRoot;
    PopupWindow mPop;
    private ImageButton mainmenu;
    /**
     * Index i here matches index i in _itemArray; setupMarkerItems fills both.
     */
    List<Marker> mapMarkersList = new ArrayList<Marker>();
    private JSONArray _itemArray;

	private void initPopMenu(){
		
		if(mPop==null){
		      LayoutInflater inflater = getLayoutInflater();
		      View container = inflater.inflate(R.layout.camera_pup, null);
		      mPop = new PopupWindow(container, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		      Utilities.initPopMenu(this, mPop);
		}
	}
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.mrt_map);
	
		 call1999 = (ImageButton) findViewById(R.id.call1999);
		 map = (ImageButton) findViewById(R.id.map);
		 camera = (ImageButton) findViewById(R.id.camera);
		 setting = (ImageButton) findViewById(R.id.setting);
		 mRoot = (RelativeLayout) findViewById(R.id.main);
		 back = (ImageButton) findViewById(R.id.back);
		
		 initPopMenu();
		 if (mPop != null && mPop.isShowing()) {
			 mPop.dismiss();
		 }
		
		 back.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {
				Utilities.vibratePhone();
				finish();
			}
		 });
	
		mainmenu = (ImageButton) findViewById(R.id.mainmenu);
		Utilities.setupBottomFunctionEvent(call1999, map, camera, setting, this, mPop, mRoot);
		Utilities.mainMenuButtonClick(mainmenu, this, MainActivity.class);		
		
	    setUpMapIfNeeded();
    	checkGPSProvider();
    	// Needs mMap from setUpMapIfNeeded; if the map could not be obtained, no markers are added.
    	setupMarkerItems();
	 }
	 
	 /**
	  * When getMap yields null, mMap stays null, and updateCameraPosition and setupMarkerItems
	  * then return early. A later call tries again only while mMap is still null.
	  */
	 private void setUpMapIfNeeded() { 
	 //Do a null check to confirm that we have not already instantiated the map. 	
	     if (mMap == null) { 
	    	 mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mrtMap)).getMap();      
			
	    	 if (mMap != null) { 
			     mMap.setMyLocationEnabled(true);
			     mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			     // Registering this activity sends info-window taps to onInfoWindowClick and
			     // marker taps to onMarkerClick.
			     mMap.setOnInfoWindowClickListener(this); 
			     mMap.setOnMarkerClickListener(this);
			     mMap.setOnCameraChangeListener(this);
	    	 } else {
	    		 Log.d("MAP", "can't get the map");
	    	 }
	     } 
	 }

	 private void checkGPSProvider() {
		 LocationManager lm;
		 lm = (LocationManager)App.getContext().getSystemService(App.getContext().LOCATION_SERVICE);
		 boolean isGPSEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		   
		 // In this branch setupCurrentLocation is not called, so the camera keeps its starting
		 // view and location stays null.
		 if(!isGPSEnabled){
			 Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			 // Uses request code 5 to open the system location settings.
			 startActivityForResult(myIntent, 5);
		 }else{
			setupCurrentLocation();
		 }
	 }
	    
	 /**
	  * A null fix from MyLocationManager leaves both the camera and location unchanged.
	  */
	 private void setupCurrentLocation()
	 {
		 myLocationManager = new MyLocationManager();
		 
		 myLocationManager.updateLocation();
	     Location mLocation = myLocationManager.getCurrentLocation();
	     if(Config.TRACE)
	         Log.d(Config.LOCATION_TAG, String.valueOf(mLocation));
	 
	     if (mLocation != null) {
		     double dLat = mLocation.getLatitude();
		     double dLng = mLocation.getLongitude();
		     // Zoom level 15 frames a street-level view around the fix.
		     updateCameraPosition(new LatLng(dLat, dLng),15);
		     // The locale sets the language of the address text that the split below works on.
		     Geocoder geocoder = new Geocoder(this, Locale.TRADITIONAL_CHINESE);
		     try {
		         // Asks for at most one address; an IOException from the geocoder is printed and
		         // leaves location unchanged.
		         List<Address> listAddress = geocoder.getFromLocation(dLat, dLng, 1);
		         if(null!=listAddress && !listAddress.isEmpty()){
		        	 String Address1 =listAddress.get(0).getAddressLine(0);
		             // Keeps the two characters after the first ad_substring match in the first
		             // address line; leaves location unchanged if the separator is absent or fewer
		             // than two characters follow.
		             String[] parts = Address1.split(getResources().getString(R.string.ad_substring));
		             // String.split treats the resource as a regular expression. If the line
		             // splits into "X" and "abcd", location becomes "ab".
		             if (parts.length > 1 && parts[1].length() >= 2)
		            	 location = parts[1].substring(0,2);
		         }
		     } catch (IOException e) {
		         e.printStackTrace();
		     }
	     }
	 }
	 /**
	  * Moves straight to the point, then animates only the zoom; zoomFactor is unboxed, so it must
	  * not be null.
	  */
	 private void updateCameraPosition(LatLng latLng, Integer zoomFactor) {
	     if (mMap == null)
	    	 return;
	     //define camera update for movement and zoom using given LatLng and zoom factor
	     CameraUpdate center = CameraUpdateFactory.newLatLng(latLng);
	     CameraUpdate zoom = CameraUpdateFactory.zoomTo(zoomFactor.intValue());
	
	     //move the camera, then animate the zoom
	     mMap.moveCamera(center);
	     mMap.animateCamera(zoom);
	 }
	    
    private void setupMarkerItems() {
    	if (mMap == null)
    		return;
    	// If the asset cannot be read, res stays unparseable, so the JSON step below throws, the
    	// exception is caught and no markers appear.
    	String fileName = "MrtInfo.txt";
    	String res = "";
        try (InputStream in = getResources().getAssets().open(fileName)) {
            int length = in.available();
            byte [] buffer = new byte[length];
            in.read(buffer); 
            res = EncodingUtils.getString(buffer, "UTF-8");
            // Strips only line breaks and tabs, so spaces inside JSON string values such as the
            // English names stay intact.
            res=res.replace("\n","").replace("\r","").replace("\t","");
        }catch(Exception e){
            e.printStackTrace();
        }
    	try {
			JSONObject presult = new JSONObject(res);
			// Every "x" in the pattern is replaced by the lowercased Id, so Id "R10" gives
			// "krt_pin_r10"; getIdentifier returns 0 when no drawable has that name.
			String pinName = "krt_pin_x";
			_itemArray = presult.getJSONArray("MrtInfo");

			for(int i=0;i<_itemArray.length();i++){
				JSONObject station = _itemArray.getJSONObject(i);
				String drawableName = pinName.replace("x", station.getString("Id").toLowerCase());
				int resID = getResources().getIdentifier(drawableName , "drawable", getPackageName());
				MarkerOptions _options = new MarkerOptions();
				_options.position(new LatLng(station.getDouble("Latitude"), station.getDouble("Longitude")));
				_options.title(station.getString("Chinese"));
				_options.snippet(station.getString("English"));
				// Anchors the icon's bottom-left corner at the station's coordinate.
				_options.anchor(0, 1);
				_options.icon(BitmapDescriptorFactory.fromResource(resID));
				// Markers are appended in JSON order, so list and array indexes agree. A
				// JSONException stops the loop, leaving markers only for the stations before it.
				Marker marker = mMap.addMarker(_options);
				mapMarkersList.add(marker);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
   }
    /**
     * Required by the listener interface; camera moves need no action.
     */
    @Override
    public void onCameraChange(CameraPosition position) {
    }
	/**
	 * Scans mapMarkersList for the tapped marker and copies the JSON at the same index into the
	 * extras; MrtLat and MrtLon are the keys that MrtBusSearch reads. If no marker matches, the
	 * detail screen still opens with empty extras.
	 */
	@SuppressWarnings("unused")
	@Override
	public void onInfoWindowClick(Marker marker) {
		Intent aintent = new Intent ();
		aintent.setClass(MrtMap.this, MrtMapDetail.class);
		Bundle bundle = new Bundle();
		Utilities.vibratePhone();
		for(int i=0;i<mapMarkersList.size();i++){
	        if(marker.equals(mapMarkersList.get(i))){
	        	try {
					JSONObject _infoObj = _itemArray.getJSONObject(i);
					bundle.putString("Number", _infoObj.getString("Number"));
					bundle.putString("Id", _infoObj.getString("Id"));
					bundle.putString("Chinese", _infoObj.getString("Chinese"));
					bundle.putString("BikeId", _infoObj.getString("BikeId"));
					// getString also returns a numeric JSON value as text, so the coordinate is
					// parsed back into a double here.
					bundle.putDouble("MrtLat", Double.parseDouble(_infoObj.getString("Latitude")));
					bundle.putDouble("MrtLon", Double.parseDouble(_infoObj.getString("Longitude")));
				} catch (JSONException e) {
					e.printStackTrace();
				}
		    }
		}
		aintent.putExtras(bundle);
		startActivity(aintent);
	}
	

    /**
     * Returning false keeps the map's default behaviour, which centres on the marker and opens its
     * info window, the window that leads to onInfoWindowClick.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
    	return false;
    }

	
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
