/*
 * An activity that lists bus routes fetched over HTTP and narrows them with an on-screen keypad.
 * onCreate wires the views and sixteen keys and sets up the popup menu and bottom bar. It then
 * requests mode "0", whose parsed list becomes both busAllInfoSaved and the starting
 * backgroundList without being displayed. Color keys fetch another mode through laneInfo and show
 * it, and digit keys filter backgroundList by "Lane Name" and append the digit to the hud. All
 * shows the saved list, Clear empties the view, and tapping a row opens BusStatusDetail with that
 * route's name and direction.
 */
package tw.com.ralvobex.bus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tw.com.ralvobex.app1999_android.MainActivity;
import tw.com.ralvobex.app1999_android.R;
import tw.com.ralvobex.network.HttpHelper;
import tw.com.ralvobex.utilities.Utilities;

@Instrumented
public class BusStatus extends Activity implements View.OnClickListener{

	
	private  static final String TAG = "BusStatus";
	private ImageButton call1999, map, camera, setting, mainmenu, back, redBtn, orangeBtn, greenBtn,
							blueBtn, allBtn, clearBtn, btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8, btn9, btn0;
	   /**
	    * Created once by initPopMenu and handed, with mRoot, to the shared bottom-bar setup.
	    */
	   PopupWindow mPop;
	    RelativeLayout mRoot;
	private ListView busStatusListView;
	/**
	 * Column keys given to BusDataReader.sortToList; the code here reads "Lane Name" and "Lane
	 * Direction" from the resulting maps.
	 */
	String[] busKey;
	private BusStatusAdapter _busAdapter;
	/**
	 * A mode value is appended: "0" at creation, "1" for green, "2" for red, "3" for orange and
	 * "5" for blue.
	 */
	final String BUS_STATUS_URL = "http://203.0.113.10/bus/API/GetRoute.aspx?Mode=";
	/**
	 * Full list from the creation request, which All and Clear return to; it stays an empty list
	 * until that response parses.
	 */
	List<Map<String, String>> busAllInfoSaved = new ArrayList<Map<String, String>>();
	/**
	 * The list the digit keys filter; each digit narrows the previous result, so typed digits add
	 * up until All, Clear or a color key.
	 */
	List<Map<String, String>> backgroundList = new ArrayList<Map<String, String>>();
	/**
	 * Shows the digits typed since the last reset key.
	 */
	private TextView userSelect;
	/**
	 * Progress view, hidden once the creation request succeeds or fails.
	 */
	private LinearLayout linLay;
	private void initPopMenu() {
	    
	    // The null check makes repeated calls keep the first popup.
	    if(mPop == null) {
	        mPop = new PopupWindow(
	                getLayoutInflater().inflate(R.layout.camera_pup, null),
	                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	        
	        Utilities.initPopMenu(this, mPop);
	    }
}
	
	
	public BusStatus() {
		
		// Built in the constructor so the keys exist before onCreate starts any request.
		busKey = new String[]{"Lane Name","Lane Num","Lane Direction","Company Num",
				"Lane Start","Lane END","Gxcode"};
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bus_action);
		// These lookups must follow setContentView, or findViewById returns null.
		call1999 = (ImageButton)findViewById(R.id.call1999);
        map = (ImageButton)findViewById(R.id.map);
        camera = (ImageButton)findViewById(R.id.camera);
        setting = (ImageButton)findViewById(R.id.setting);
        mRoot = (RelativeLayout)findViewById(R.id.main);
        back = (ImageButton)findViewById(R.id.back);
        busStatusListView = (ListView)findViewById(R.id.listView1);
        linLay = (LinearLayout)findViewById(R.id.progress_wheel);
        redBtn = (ImageButton)findViewById(R.id.key_red);
        orangeBtn = (ImageButton)findViewById(R.id.key_orange);
        greenBtn = (ImageButton)findViewById(R.id.key_green);
        blueBtn = (ImageButton)findViewById(R.id.key_blue);
        allBtn = (ImageButton)findViewById(R.id.key_all);
        clearBtn = (ImageButton)findViewById(R.id.key_clear);
        btn1 = (ImageButton)findViewById(R.id.key_1);
        btn2 = (ImageButton)findViewById(R.id.key_2);
        btn3 = (ImageButton)findViewById(R.id.key_3);
        btn4 = (ImageButton)findViewById(R.id.key_4);
        btn5 = (ImageButton)findViewById(R.id.key_5);
        btn6 = (ImageButton)findViewById(R.id.key_6);
        btn7 = (ImageButton)findViewById(R.id.key_7);
        btn8 = (ImageButton)findViewById(R.id.key_8);
        btn9 = (ImageButton)findViewById(R.id.key_9);
        btn0 = (ImageButton)findViewById(R.id.key_0);
        userSelect = (TextView)findViewById(R.id.hud);
       
        
        // All sixteen keypad buttons share this activity's onClick, which dispatches on the view
        // id.
        redBtn.setOnClickListener(this);
        orangeBtn.setOnClickListener(this);
        greenBtn.setOnClickListener(this);
        blueBtn.setOnClickListener(this);
        allBtn.setOnClickListener(this);
        clearBtn.setOnClickListener(this);
        btn1.setOnClickListener(this);
        btn2.setOnClickListener(this);
        btn3.setOnClickListener(this);
        btn4.setOnClickListener(this);
        btn5.setOnClickListener(this);
        btn6.setOnClickListener(this);
        btn7.setOnClickListener(this);
        btn8.setOnClickListener(this);
        btn9.setOnClickListener(this);
        btn0.setOnClickListener(this);

        /**
		 * init popupwindow.
		 **/
		
	    initPopMenu();
		/***********************************************************************************************/
		/**
		 * if current popup windows is showing, we need dismiss popupwindow.
		 **/
		if (mPop != null) {
			if (mPop.isShowing())
				mPop.dismiss();
		}
		/***********************************************************************************************/
		
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utilities.vibratePhone();
				finish();
			}
		});

        mainmenu = (ImageButton)findViewById(R.id.mainmenu);
		// Runs after initPopMenu so the bottom bar receives the created popup rather than null.
		Utilities.setupBottomFunctionEvent(call1999, map, camera, setting, BusStatus.this, mPop, mRoot);
        Utilities.mainMenuButtonClick(mainmenu, BusStatus.this, MainActivity.class);
		
		HttpHelper _httpHelper = new HttpHelper();
		
		_httpHelper.setHTTPMethod("NUTF8");
		_httpHelper.setHTTPResponseListener(new HttpHelper.HTTPResponseListener() {
			
			@Override
			public void getResponseSuccessfully(String response) {

				try {
					// If parsing throws, both fields keep their previous values.
					busAllInfoSaved = BusDataReader.sortToList(response.toCharArray(), busKey);
					// Both fields now name one list; digit filtering never changes it, because
					// searchList returns new lists.
					backgroundList = busAllInfoSaved;
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The progress view is hidden after a parse error as well, and in getResponseFailed.
				linLay.setVisibility(View.GONE);
				
			}
			
			@Override
			public void getResponseFailed() {
				Log.d("TAG", "FAILED");
				linLay.setVisibility(View.GONE);
				Toast.makeText(BusStatus.this, R.string.server_http_error, Toast.LENGTH_LONG).show();
			}
		});
		try {
			// Mode "0" is requested once per onCreate.
			_httpHelper.execute(BUS_STATUS_URL+"0");
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	

		
		
	}
	
	/**
	 * Fetches one mode and, on success, replaces backgroundList and shows it at once.
	 * busAllInfoSaved is untouched, so All still returns to the creation list. A failure is only
	 * logged, and the earlier list stays on screen.
	 */
	public void laneInfo(String _url) {
		
		Log.d(TAG, _url);
		HttpHelper _httpHelperBusU = new HttpHelper();
		_httpHelperBusU.setHTTPMethod("NUTF8");
		_httpHelperBusU.setHTTPResponseListener(new HttpHelper.HTTPResponseListener() {
			
			@Override
			public void getResponseSuccessfully(String response) {

				try {
					// The new list becomes the filter base, so digits typed after a color key
					// narrow that mode's routes.
					backgroundList = BusDataReader.sortToList(response.toCharArray(), busKey);
					showListView(backgroundList);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void getResponseFailed() {
				Log.d(TAG, "FAILED");
			}
		});
		try {
			_httpHelperBusU.execute(_url);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	

	
	@Override
	public void onClick(View v) {
		// Digit filters stack as substring tests, not as a typed number. Starting from "12", "21"
		// and "307", key 1 leaves "12" and "21". Key 2 then keeps both, with the hud reading "12".
		// Key 3 leaves none, and later digits stay empty until a reset key.
		switch (v.getId()){
		// The hud clears at once, but the old list stays shown until laneInfo's success callback
		// replaces it.
		case R.id.key_red:
			userSelect.setText("");
			
			laneInfo(BUS_STATUS_URL+"2");
			
			break;
		// Each digit case filters the current base, appends the digit to the hud and shows the
		// result.
		case R.id.key_1:
			backgroundList = searchList(backgroundList, "1");
			userSelect.setText(userSelect.getText().toString()+"1");
			showListView(backgroundList);
			break;
			case R.id.key_2:
				backgroundList = searchList(backgroundList, "2");
				userSelect.setText(userSelect.getText().toString()+"2");
				showListView(backgroundList);
				break;
			case R.id.key_3:
				backgroundList = searchList(backgroundList, "3");
				userSelect.setText(userSelect.getText().toString()+"3");
				showListView(backgroundList);
				break;
			case R.id.key_orange:
				userSelect.setText("");
				laneInfo(BUS_STATUS_URL+"3");
				break;
			case R.id.key_4:
				backgroundList = searchList(backgroundList, "4");
				userSelect.setText(userSelect.getText().toString()+"4");
				showListView(backgroundList);
				break;
			case R.id.key_5:
				backgroundList = searchList(backgroundList, "5");
				userSelect.setText(userSelect.getText().toString()+"5");
				showListView(backgroundList);
				break;
			case R.id.key_6:
				backgroundList = searchList(backgroundList, "6");
				userSelect.setText(userSelect.getText().toString()+"6");
				showListView(backgroundList);
				break;
			case R.id.key_green:
				userSelect.setText("");
				laneInfo(BUS_STATUS_URL+"1");
				break;
			case R.id.key_7:
				backgroundList = searchList(backgroundList, "7");
				userSelect.setText(userSelect.getText().toString()+"7");
				showListView(backgroundList);
				break;
			case R.id.key_8:
				backgroundList = searchList(backgroundList, "8");
				userSelect.setText(userSelect.getText().toString()+"8");
				showListView(backgroundList);
				break;
			case R.id.key_9:
				backgroundList = searchList(backgroundList, "9");
				userSelect.setText(userSelect.getText().toString()+"9");
				showListView(backgroundList);
				break;
			case R.id.key_blue:
				userSelect.setText("");
				laneInfo(BUS_STATUS_URL+"5");
				break;
			// Makes the saved list both the shown list and the filter base.
			case R.id.key_all:
				userSelect.setText("");
				showListView(busAllInfoSaved);
				backgroundList = busAllInfoSaved;
				break;
			case R.id.key_0:
				backgroundList = searchList(backgroundList, "0");
				userSelect.setText(userSelect.getText().toString()+"0");
				showListView(backgroundList);
				break;
			case R.id.key_clear:
				userSelect.setText("");
				// A null adapter empties the view; the filter base resets, but nothing shows until
				// another key is pressed.
				busStatusListView.setAdapter(null);
				backgroundList = busAllInfoSaved;
				break;
			}
		
	}
	
	/**
	 * Builds a fresh adapter on each call and scrolls to the top.
	 */
	public void showListView(final List<Map<String, String>> showList) {
		_busAdapter = new BusStatusAdapter(this, showList);
		busStatusListView.setAdapter(_busAdapter);
		busStatusListView.setSelection(0);
		_busAdapter.notifyDataSetChanged();
		// The listener captures showList, so position indexes the list shown by this call. Its
		// "Lane Name" and "Lane Direction" go to BusStatusDetail as "BusName" and "BusDirection".
		busStatusListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Utilities.vibratePhone();
				Intent aintent = new Intent (BusStatus.this, BusStatusDetail.class);
				Bundle bundle = new Bundle();
				
				bundle.putString("BusName", showList.get(position).get("Lane Name"));
				bundle.putString("BusDirection",showList.get(position).get("Lane Direction"));
				aintent.putExtras(bundle);
				startActivity(aintent);
			}
		});
	}

	
	/**
	 * Returns a new list of the same map objects whose "Lane Name" contains the given text, in
	 * input order. The input is unchanged, an empty input gives an empty list, and a map without
	 * that key throws NullPointerException.
	 */
	public List<Map<String, String>> searchList(List<Map<String, String>> _rawList, String _selectStr) {
		
		
        List<Map<String, String>> searchList = new ArrayList<Map<String, String>>();
		for ( Map<String, String> map : _rawList) {
			
			if (map.get("Lane Name").contains(_selectStr))
				searchList.add(map);
		}
		
		return searchList;
	}

	/**
	 * onStart and onStop report the activity's start and stop to ApplicationStateMonitor after
	 * calling the superclass.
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
