/*
 * Lists the bus stops near a station whose coordinates arrive as the intent extras "MrtLat" and
 * "MrtLon". onCreate wires the shared header and bottom buttons, then parses the bundled
 * busStop.txt asset into busList through XmlReaderForBus. It keeps the entries whose
 * Utilities.getDistance result from the station is at most 150 and hands their names to
 * MrtBusSearchAdapter as a string array; if none are near enough, it shows a toast instead.
 * Tapping a row opens BusMapDetail with that row's stop name. onStart and onStop report activity
 * state to the New Relic monitor.
 */
package tw.com.ralvobex.mrt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.util.EncodingUtils;

import tw.com.ralvobex.app1999_android.MainActivity;
import tw.com.ralvobex.app1999_android.R;
import tw.com.ralvobex.bus.BusMapDetail;
import tw.com.ralvobex.bus.XmlReaderForBus;
import tw.com.ralvobex.utilities.Utilities;

@Instrumented
public class MrtBusSearch extends Activity {
	private ListView _listView;
    private MrtBusSearchAdapter _adapter;
    private ImageButton call1999;
	private ImageButton map;
	private ImageButton camera;
	private ImageButton setting;
	private ImageButton back;
	/**
	 * busList holds every parsed stop as a map read here by the "latitude", "longitude" and "name"
	 * keys; checkList is the subset that passed the distance filter.
	 */
	List<Map<String, String>> busList = new ArrayList<Map<String, String>>();	
	List<Map<String, String>> checkList = new ArrayList<Map<String, String>>();	
	Bundle _bundle;
	RelativeLayout mRoot;
    PopupWindow mPop;
    private ImageButton mainmenu;
    
	/**
	 * Builds the popup from camera_pup only while mPop is null, so later calls reuse the same
	 * instance.
	 */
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
		setContentView(R.layout.mrt_bus_list);	
		
		call1999 = (ImageButton) findViewById(R.id.call1999);
		map = (ImageButton) findViewById(R.id.map);
		camera = (ImageButton) findViewById(R.id.camera);
		setting = (ImageButton) findViewById(R.id.setting);
		mRoot = (RelativeLayout) findViewById(R.id.main);
	    back = (ImageButton) findViewById(R.id.back);
		_listView = (ListView) findViewById(R.id.list);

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
		
    	// The launching intent must carry extras: getExtras returns null when there are none, and
    	// the calls below then fail, while a missing key reads as 0.0.
    	_bundle = this.getIntent().getExtras();
    	// Must run before the search because it replaces busList; if the asset cannot be read,
    	// busList stays empty and the toast branch runs.
    	loadTxtFile();
    	checkList = busStopSearch(busList,_bundle.getDouble("MrtLat"), _bundle.getDouble("MrtLon"));
    	if (!checkList.isEmpty()){
    		showListView(FormatList(checkList));
    	}else{
    		// The 150 shown here matches the radius hard-coded in busStopSearch, so change both
    		// together.
    		String alert = String.format(getResources().getString(R.string.bus_stop_search), 150);
    		Toast.makeText(this, alert, Toast.LENGTH_LONG).show();
    	}
	}
	public void onDestry(){
		busList.clear();
	}

	/**
	 * Reads the whole asset in one read sized by available(), then parses it; any exception is
	 * printed and leaves busList as it was.
	 */
	private void loadTxtFile() {
    	String fileName = "busStop.txt";
        String res = "";
        try{
            InputStream in = getResources().getAssets().open(fileName);
            int length = in.available();
            byte [] buffer = new byte[length];
            in.read(buffer); 
            // 讀入文字
            res = EncodingUtils.getString(buffer, "UTF-8");
            // \\s matches spaces, tabs and line breaks alike, so a value written as "A B" reaches
            // the parser as "AB".
            res= res.replaceAll("\\s","");
            busList=XmlReaderForBus.xmlParse(res);
            in.close();
        }catch(Exception e){
            e.printStackTrace();
        }
	}
	/**
	 * Scans linearly and keeps the original order. A stop exactly 150.0 away is kept and one
	 * 150.01 away is dropped. Every entry needs parseable "latitude" and "longitude" strings, or
	 * parseDouble throws and onCreate fails.
	 */
	private List<Map<String, String>> busStopSearch(List<Map<String, String>> _tempList, double _mrtlat, double _matLon) {
		List<Map<String, String>> _resultList = new ArrayList<Map<String, String>>();
		for(Map<String, String> map : _tempList) {
			double _lat = Double.parseDouble(map.get("latitude"));
			double _lon = Double.parseDouble(map.get("longitude"));
			
			double _dis = Utilities.getDistance(_mrtlat, _matLon, _lat, _lon);
			if (_dis <= 150.0)
				_resultList.add(map);
		}
			
		return _resultList;
	}

    public void showListView(String[] _data) {
    	Log.d("String[]:", _data.length+"");
		// Passes 0 as the resource id because the adapter's getView inflates its own row layout.
		_adapter = new MrtBusSearchAdapter(this, 0, _data);
		_listView.setAdapter(_adapter);
		_listView.setSelection(0);
        _adapter.notifyDataSetChanged();
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View convertView,
					int position, long id) {
				Utilities.vibratePhone();
			      Intent aintent = new Intent ();
			      aintent.setClass(MrtBusSearch.this, BusMapDetail.class);
			      Bundle bundle = new Bundle();
			      // Reads the name from the tapped row's stop_name view; it equals the FormatList
			      // entry at that position.
			      bundle.putString("StopName", (String) ((TextView)convertView.findViewById(R.id.stop_name)).getText());

				  aintent.putExtras(bundle);
			      startActivity(aintent);
			}    		
        });
	}
	/**
	 * Copies each entry's "name" in order, so row i shows checkList entry i; an entry without a
	 * name becomes a null row.
	 */
	private String[] FormatList(List<Map<String, String>> _tempList) {
		ArrayList<String> strArray = new ArrayList<String>();
		for(Map<String, String> map : _tempList) {
		   strArray.add(map.get("name"));
		}	
	    String[] _array = new String[strArray.size()];
	    strArray.toArray(_array);
	
	    return _array;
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
