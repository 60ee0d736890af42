/*
 * Shows live arrival estimates for the bus route named by the "BusName" extra. onCreate sends one
 * request through _httpHelper. BusDataReader parses the response into busStatusInfo,
 * checkDirection splits it into go and back lists, and the go list is shown first. A Timer then
 * refreshes every minute through updateInfo using a second helper, re-showing whichever direction
 * btnDirectionFlag selects. The direction button toggles that flag and swaps the lists, and
 * onDestroy cancels the timer and both requests.
 */
package tw.com.ralvobex.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import tw.com.ralvobex.app1999_android.MainActivity;
import tw.com.ralvobex.app1999_android.R;
import tw.com.ralvobex.bus.BusDataReader;
import tw.com.ralvobex.bus.BusStatusDetailAdapter;
import tw.com.ralvobex.network.HttpHelper;
import tw.com.ralvobex.utilities.Utilities;

@Instrumented
public class ServiceMapDetailBus extends Activity{
	private static final String TAG = "BusStatusDetail";
	
	private ImageButton mainmenu;
	private ImageButton btnDirection;
	private ImageButton back;
	private BusStatusDetailAdapter _adapter;
	private TextView busName;
	private TextView busDirection;
	private ListView _listView;
	private LinearLayout _linLay; 
	
    PopupWindow mPop;
    RelativeLayout mRoot;
    
    private Timer mTimer; 
    private TimerTask mTimerTask; 
    
	final String BUS_STATUS_URL = "http://203.0.113.10/ksbus/API/GetEstimateTime.aspx?Routeid=";
	HttpHelper _httpHelper;
    HttpHelper _httpHelperBusU;
	/**
	 * True while the go list is shown; both the button handler and the refresh read it.
	 */
	boolean btnDirectionFlag = true;
	
	/**
	 * These are the field names BusDataReader assigns to each record; checkDirection relies on "Go
	 * Or Back".
	 */
	String[] busKey = {"Lane Name","Go Or Back","Lane Num","Estimate Time1","Estimate Time2","UnKnow","Lane Lon","Lane Lat"};
	
	/**
	 * busStatusInfo is replaced by each parse and emptied by checkDirection after the split; the
	 * two direction lists hold what the adapter shows.
	 */
	List<Map<String,String>> busStatusInfo = new ArrayList<Map<String,String>>();
	List<Map<String,String>> backDirection = new ArrayList<Map<String,String>>();
	List<Map<String,String>> goDirection = new ArrayList<Map<String,String>>();
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        
		super.onCreate(savedInstanceState);
        setContentView(R.layout.map_bus_status);
        
        back = (ImageButton)findViewById(R.id.back);
        btnDirection = (ImageButton)findViewById(R.id.direction);
        busName = (TextView)findViewById(R.id.bus_name);
        busDirection = (TextView)findViewById(R.id.bus_direction);
        _linLay = (LinearLayout)findViewById(R.id.progress_wheel);
        _listView = (ListView) findViewById(R.id.list_action); 
        
        back.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View v) {
        		
        		Utilities.vibratePhone();
        		ServiceMapDetailBus.this.finish();
        		
			}
        });
        
        mainmenu = (ImageButton)findViewById(R.id.mainmenu);
        
        Utilities.mainMenuButtonClick(mainmenu,ServiceMapDetailBus.this, MainActivity.class);     
        
        // Declared final so the TimerTask below can reuse it to rebuild the request address.
        final Bundle _bundle = this.getIntent().getExtras();
        
        busName.setText(_bundle.getString("BusName"));
        busDirection.setText(_bundle.getString("BusDirection"));	
               
		_httpHelper = new HttpHelper();
		_httpHelper.setHTTPMethod("NUTF8");
		_httpHelper.setHTTPResponseListener(new HttpHelper.HTTPResponseListener()
        {
			
                        
            @Override
            public void getResponseSuccessfully(String response)
                    {
                        try
                        {
            	 	
                        // Both error markers are checked before parsing. Each shows a dialog whose
                        // button only dismisses it, and the list keeps its previous contents.
                        if(response.contains("Err_100")){
                            AlertDialog.Builder builder = new AlertDialog.Builder(ServiceMapDetailBus.this);
                            builder.setTitle(getResources().getString(R.string.bus_error));
                            builder.setMessage(getResources().getString(R.string.bus_err100));
                            builder.setPositiveButton(getResources().getString(R.string.mail_back),new DialogInterface.OnClickListener()
                            {
                            	public void onClick(DialogInterface dialog,int which){
                            	}                	
                            });
                            
                            builder.show();
                            
                        }else if(response.contains("Err_200")){
                        	
                            AlertDialog.Builder builder = new AlertDialog.Builder(ServiceMapDetailBus.this);
                            builder.setTitle(getResources().getString(R.string.bus_error));
                            builder.setMessage(getResources().getString(R.string.bus_err200));
                            builder.setPositiveButton(getResources().getString(R.string.mail_back),new DialogInterface.OnClickListener()
                            {
                            	public void onClick(DialogInterface dialog,int which){
                            		
                            	}                	
                            });
                            
                            builder.show();
                            
                        }else{
                        	
                        	// The first load always shows the go list, which matches
                        	// btnDirectionFlag's starting value of true.
                        	busStatusInfo = BusDataReader.sortToList(response.toCharArray(),busKey);
                            checkDirection();
                            showListView(goDirection);
                            
                        }
                        
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        	// Hidden after success, an error dialog or a parse exception, and in
                        	// getResponseFailed after a network failure.
                        	_linLay.setVisibility(View.GONE);   
                    }         

					@Override
					public void getResponseFailed() {
						
						Log.d("TAG","FAILED");
						_linLay.setVisibility(View.GONE);
						Toast.makeText(ServiceMapDetailBus.this, R.string.server_http_error, Toast.LENGTH_LONG).show();
					}
        });
		
		
		btnDirection.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Utilities.vibratePhone();
				
				// The button image is set to the direction opposite the list now shown, and the
				// flag is flipped so later refreshes keep the chosen list.
				if(btnDirectionFlag){
					btnDirection.setBackgroundResource(R.drawable.bus_button_go);
					btnDirectionFlag = false;
					showListView(backDirection);
				}else{
					btnDirection.setBackgroundResource(R.drawable.bus_button_back);
					btnDirectionFlag = true;
					showListView(goDirection);
				}
			}
		});
		
		
		try {	
				// URL-encoding the route name as UTF-8 keeps spaces and non-ASCII characters valid
				// as the Routeid query value.
				String _encodePath = URLEncoder.encode(_bundle.getString("BusName"),"utf-8");
                _httpHelper.execute(BUS_STATUS_URL+_encodePath);
                   
        }catch (IllegalStateException e) {
                            
				e.printStackTrace();
        }catch (Exception e){
                            
        	 	e.printStackTrace();
        }
		
		 // refresh the estimates every minute
		 mTimer = new Timer();  
		 mTimerTask = new TimerTask()
		 {     
			 // run executes on the Timer's own thread, not the UI thread.
			 public void run()
			 {
				try {
					String _path = URLEncoder.encode(_bundle.getString("BusName"),"utf-8");
					updateInfo(BUS_STATUS_URL+_path);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			 }    
		 };    
		    // The first refresh comes 60,000 ms after creation and repeats every 60,000 ms after
		    // that.
		    mTimer.schedule(mTimerTask,60*1000,60*1000);
	}
		
	@Override 
	public void onDestroy(){
		super.onDestroy();
		
		// The timer is cancelled first so no new refresh starts while the helpers are being
		// cancelled.
		mTimer.cancel();
		
		_httpHelper.cancel(true);
		_httpHelper=null;
		
		// This helper exists only after the first refresh, so it is still null if the screen
		// closes within the first minute.
		if(_httpHelperBusU != null){
			_httpHelperBusU.cancel(true);
			_httpHelperBusU=null;
		}
		
	}
	
	/**
	 * Each call replaces _httpHelperBusU with a new helper, so onDestroy can cancel only the
	 * latest refresh request. Any response containing "Err" is ignored without a message, and a
	 * failure is only logged.
	 */
	public void updateInfo(String _url){
		Log.d("123", "1m loop");	
		 _httpHelperBusU = new HttpHelper();
		 
		_httpHelperBusU.setHTTPMethod("NUTF8");
		_httpHelperBusU.setHTTPResponseListener(new HttpHelper.HTTPResponseListener()
        {
                        
            @Override
            public void getResponseSuccessfully(String response)
                    {
                        try
                        {
                        	if(!response.contains("Err")){
                        		
                        		busStatusInfo =  BusDataReader.sortToList(response.toCharArray(), busKey);
                        		checkDirection();
                        		
                        		// Re-shows the direction the user last picked rather than
                        		// resetting to the go list.
                        		if(btnDirectionFlag){
                        			showListView(goDirection);
                        		}else{
                        			showListView(backDirection);
                        		}
                        		                     		
                        	}
                        	
                        }catch (Exception e){ 
                            e.printStackTrace();
                        }  
                    }         

					@Override
					public void getResponseFailed() {
						
						Log.d(TAG,"FAILED");
					}
        });
		
		try {
         
				_httpHelperBusU.execute(_url);
          	                   
        }catch (IllegalStateException e) {
                            
				e.printStackTrace();
        }catch (Exception e){
                            
        	 	e.printStackTrace();
        }
		
	}

	public void showListView(List<Map<String,String>> showList) {
    			
	   _adapter = new BusStatusDetailAdapter(ServiceMapDetailBus.this, showList);
	   _listView.setAdapter(_adapter);
	   _listView.setSelection(0); 
	   _adapter.notifyDataSetChanged();
	    			    
	}
	
	/**
	 * A record whose "Go Or Back" value is "1" goes to the go list, and any other value goes to
	 * the back list. For example, values 1, 2, 1 give two go records and one back record. Both
	 * lists are cleared first so repeated refreshes do not pile up.
	 */
	public void checkDirection(){
		
		goDirection.clear();
		backDirection.clear();
		
		for(int i=0; i < busStatusInfo.size(); i++){
			Map<String,String> _map = busStatusInfo.get(i);
			
			if(_map.get("Go Or Back").equals("1")) goDirection.add(_map);
			else backDirection.add(_map);
			
		}
		
		busStatusInfo.clear();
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
