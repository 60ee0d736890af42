/*
 * Shows the contact and transit details of one service location, passed in as a JSON string extra,
 * as a tappable list. onCreate parses the extra into jsonObj. Five sort methods then each copy one
 * group of fields into a small map and store it under a group key in serviceMap, and showListView
 * hands serviceMap to ServiceMapDetailAdapter. The sort calls must run after parsing because they
 * all read jsonObj. Row taps are dispatched on the hidden tag text the adapter writes: phone rows
 * confirm and dial, the address row closes the screen, the URL row opens Web, and bus rows offer a
 * route lookup in ServiceMapDetailBus.
 */
package tw.com.ralvobex.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ralvobex.app1999_android.MainActivity;
import tw.com.ralvobex.app1999_android.R;
import tw.com.ralvobex.utilities.Utilities;

@Instrumented
public class ServiceMapDetail extends Activity {
    
    private ImageButton mainmenu;
    private ImageButton back;
    private ListView listView;
    private ServiceMapDetailAdapter adapter;
    private TextView _unit;

    
      
	
	@Override    
    public void onCreate(Bundle savedInstanceState) {
        
		super.onCreate(savedInstanceState);
        setContentView(R.layout.mapdetail);
        
        mainmenu = (ImageButton)findViewById(R.id.mainmenu);
        back = (ImageButton)findViewById(R.id.back);
        listView = (ListView) findViewById(R.id.list);
        _unit = (TextView)findViewById(R.id.unit);
        
        back.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View v) {
        		
        		finish();
        		Utilities.vibratePhone();
			}
        });
        
        // Starts MainActivity and finishes this screen, so this screen does not remain behind the
        // main menu.
        mainmenu.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View v) {
        		Utilities.vibratePhone();
        		Intent aintent = new Intent(ServiceMapDetail.this,MainActivity.class);
                ServiceMapDetail.this.startActivity(aintent);
                ServiceMapDetail.this.finish();
        		
        	}
        });

        try {
			// A malformed extra is only logged here, yet every later step reads jsonObj, so the
			// extra must hold a parsed object.
			jsonObj = new JSONObject(getIntent().getStringExtra("JsonObject"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        // The call order does not set the list order: serviceMap is a HashMap, and the adapter
        // walks the fixed group keys TEL, ADDRESS, URL, MRT, BUS instead.
        telSort();
        addressSort();
        urlSort();
        mrtSort();
        busSort();

        try {
			// If the "unit" key is missing, getString throws and the title text is left as the
			// layout set it.
			_unit.setText(jsonObj.getString("unit"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        showListView(serviceMap);
        
    }
	
	/**
	 * Assigned once in onCreate and read by every sort method and by the unit lookup.
	 */
	JSONObject jsonObj;
	/**
	 * Maps a group key (TEL, ADDRESS, URL, MRT, BUS) to that group's field name and value pairs. A
	 * group is absent when its source field is null or its lookup throws.
	 */
	Map<String,Map<String,String>> serviceMap = new HashMap<String,Map<String,String>>();
	
	
	/**
	 * Reads tel1 through tel4 in order and stops at the first one that is null or missing. With
	 * tel1 and tel3 present but tel2 absent, only tel1 is kept. The TEL group is stored even when
	 * it is empty.
	 */
	private void telSort(){
		
		Map<String,String> map = new HashMap<String,String>();
		try {
			for(int i=1; i <= 4; i++){
				
				if(jsonObj.isNull("tel"+String.valueOf(i))) break;
				
				map.put("tel"+String.valueOf(i), jsonObj.getString("tel"+String.valueOf(i)));
			}
			serviceMap.put("TEL",map);
		} catch (JSONException e) {
 			e.printStackTrace();
		}
	}
	
	/**
	 * A missing "address" key throws before the put, so the ADDRESS group is then left out
	 * entirely.
	 */
	private void addressSort(){
		Map<String,String> map = new HashMap<String,String>();
		try {
			map.put("address", jsonObj.getString("address"));
			serviceMap.put("ADDRESS", map);
                 
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * The URL group is added only when a "url" key exists; a missing key throws before the check
	 * runs.
	 */
	private void urlSort(){
		Map<String,String> map = new HashMap<String,String>();
		try {
			if(jsonObj.getString("url") != null){
				map.put("url", jsonObj.getString("url"));
				serviceMap.put("URL", map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Each entry of the station array becomes a row key numbered from 1. For example, ["A","B"]
	 * gives mrt1=A and mrt2=B.
	 */
	private void mrtSort(){
		Map<String,String> map = new HashMap<String,String>();
		JSONArray _itemArray;
		try {
			if(!jsonObj.isNull("station")){
				_itemArray = jsonObj.getJSONArray("station");
					for(int i=0; i < _itemArray.length(); i++){
						map.put("mrt"+String.valueOf(i+1), _itemArray.getString(i));
					}
					serviceMap.put("MRT", map);
			}
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
	}
	
	/**
	 * The bus field is one comma-separated string. For example, "12,56" gives bus1=12 and bus2=56.
	 * Any spaces after the commas stay in the values.
	 */
	private void busSort(){
		Map<String,String> map = new HashMap<String,String>();	
		try {
			if(!jsonObj.isNull("bus")){
				String[] _array = jsonObj.getString("bus").split(",");
					for(int i=0; i < _array.length; i++){
						map.put("bus"+String.valueOf(i+1), _array[i]);
					}
					serviceMap.put("BUS", map);
			}	
		} catch (JSONException e) {
						
			e.printStackTrace();
		}
	}
    
	/**
	 * Builds a new adapter on every call and scrolls back to the top. The click listener reads the
	 * tapped row's views, not the adapter's data.
	 */
	public void showListView(Map<String,Map<String,String>> showLMap) {
		adapter = new ServiceMapDetailAdapter(this, showLMap);
		listView.setAdapter(adapter);
		listView.setSelection(0);
		adapter.notifyDataSetChanged();
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent,View view,int position,long id) {
				// The tag view holds the action code "0" to "4" set by
				// ServiceMapDetailAdapter.getView; descr holds the value shown.
				TextView _tvTag = (TextView)view.findViewById(R.id.tag);
				TextView _tvText = (TextView)view.findViewById(R.id.descr);
				String _checkString = _tvTag.getText().toString();
				
				Utilities.vibratePhone();
				
				if(_checkString.equals("0")){
					
					final String _telStr = _tvText.getText().toString();
					AlertDialog.Builder builder = new AlertDialog.Builder(ServiceMapDetail.this);
			        builder.setIcon(android.R.drawable.sym_action_call);
			        builder.setMessage(getResources().getString(R.string.map_dial)+_telStr);

			        // The positive button carries the cancel label and only closes the dialog; the
			        // negative button carries the ok label and places the call.
			        builder.setPositiveButton(getResources().getString(R.string.call_cancel),new DialogInterface.OnClickListener()
			        {
			        	public void onClick(DialogInterface dialog,int which)
			        	{
			        		Utilities.vibratePhone();
			        		dialog.cancel();
			        	}
			        });
			        
			        builder.setNegativeButton(ServiceMapDetail.this.getApplicationContext().getString(R.string.call_ok),new DialogInterface.OnClickListener()
			        {
				        public void onClick(DialogInterface dialog,int which)
				        {
				        	Utilities.vibratePhone();
				        	Intent dial = new Intent();
				        	// ACTION_CALL starts the call without first showing the dialer, and
				        	// the platform requires the CALL_PHONE permission for it.
				        	dial.setAction("android.intent.action.CALL");
				        	dial.setData(Uri.parse("tel:"+_telStr));
				        	startActivity(dial);
				        }
			        });
			        
			        AlertDialog about_dialog = builder.create();
			        about_dialog.show();
				
				}else if(_checkString.equals("1")){
					
					// Tapping the address row just closes this screen and returns to the one that
					// opened it.
					finish();
					
				}else if(_checkString.equals("2")){
					
					Intent aintent = new Intent(ServiceMapDetail.this,tw.com.ralvobex.map.Web.class);
					Bundle bundle = new Bundle();
					// Web reads the page address from the "Web" key.
					bundle.putString("Web", _tvText.getText().toString());
					aintent.putExtras(bundle);
					
					startActivity(aintent);
				}else if(_checkString.equals("3")){
					// MRT rows have no action
				}else if(_checkString.equals("4")){
					// Once confirmed, ServiceMapDetailBus is started with the route text under
					// "BusName", the key it reads for its title and its request.
					final String _busStr = _tvText.getText().toString();
					AlertDialog.Builder builder = new AlertDialog.Builder(ServiceMapDetail.this);
			        builder.setMessage(getResources().getString(R.string.map_bus_search)+_busStr);

			        builder.setPositiveButton(getResources().getString(R.string.call_cancel),new DialogInterface.OnClickListener()
			        {
			        	public void onClick(DialogInterface dialog,int which)
			        	{
			        		Utilities.vibratePhone();
			        		dialog.cancel();
			        	}
			        });
			        
			        builder.setNegativeButton(ServiceMapDetail.this.getApplicationContext().getString(R.string.call_ok),new DialogInterface.OnClickListener()
			        {
				        public void onClick(DialogInterface dialog,int which)
				        {
				        	Intent aintent = new Intent(ServiceMapDetail.this,tw.com.ralvobex.map.ServiceMapDetailBus.class);
							Bundle bundle = new Bundle();
							bundle.putString("BusName", _busStr);
							aintent.putExtras(bundle);
			        		startActivity(aintent);
				        }
			        });
			        
			        AlertDialog about_bus = builder.create();
			        about_bus.show();
				}
			
			}
		});
	
	}
	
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
