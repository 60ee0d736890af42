/*
 * Entry screen for the 1999 call center, offering three actions: calling 1999, opening the request
 * form and opening the query screen. Each action handler logs a button_press event to the
 * analytics tracker and vibrates the phone before acting. onCreate builds the popup menu before
 * wiring up the bottom bar and main menu, which depend on it, and then warns with a dialog if
 * Config reports no internet. The handlers are public void methods taking a View, the form that a
 * layout's onClick attribute calls; nothing in this class attaches them to views itself. onStart
 * and onStop report visibility to ApplicationStateMonitor.
 */
package tw.com.ralvobex.question;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

import tw.com.ralvobex.app1999_android.MainActivity;
import tw.com.ralvobex.app1999_android.R;
import tw.com.ralvobex.utilities.App;
import tw.com.ralvobex.utilities.Config;
import tw.com.ralvobex.utilities.Utilities;

@Instrumented
public class CallCenterEntry extends Activity {
	public static final String uriAPI = 
		    "http://callcenter.example/api/KSEFrom_Api.asmx/Query_EFlowForm"; 
	PopupWindow mPop;
	RelativeLayout mRoot;

	ImageButton back,mainmenu,call_1999,online_report,
		working_report,call1999,map,camera,setting;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.questionselect);
        // ADJUST_PAN keeps a focused input visible above the soft keyboard by moving the window
        // instead of resizing it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        back                 = (ImageButton) findViewById(R.id.back);
        mainmenu             = (ImageButton) findViewById(R.id.mainmenu);
        call_1999            = (ImageButton) findViewById(R.id.call_1999);
        online_report        = (ImageButton) findViewById(R.id.online_report);
		working_report       = (ImageButton) findViewById(R.id.working_report);
		call1999  =(ImageButton) findViewById(R.id.call1999);
		map       =(ImageButton) findViewById(R.id.map);
		camera    =(ImageButton) findViewById(R.id.camera);
		setting   =(ImageButton) findViewById(R.id.setting);
		mRoot = (RelativeLayout)findViewById(R.id.main);		
		
		// Must run before setupBottomFunctionEvent, which receives mPop.
		initPopMenu();					
		if (mPop != null && mPop.isShowing()) {
			mPop.dismiss();					
		}		
		Utilities.setupBottomFunctionEvent(call1999, map, camera, setting,this, mPop,  mRoot);		
		Utilities.mainMenuButtonClick(mainmenu, this, MainActivity.class);
		
		//back click
		back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				CallCenterEntry.this.finish();	
				Utilities.vibratePhone();
			}
		});
        
        //判別網路是否可用
        boolean ok = Config.haveInternet();
        // The alert only informs the user: the OK button just closes it, and the screen and its
        // buttons stay usable.
        if(ok == false){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage (getApplicationContext().getString(R.string.network_connection_error))
                   .setPositiveButton(getApplicationContext().getString(R.string.fb_ok),
            		new DialogInterface.OnClickListener() {
          	           public void onClick(DialogInterface dialog, int id) {
          	        	   dialog.cancel();
          	           }
          	       });
            builder.show();
        }
    }
    
    private void initPopMenu(){
		if(mPop == null) {
			mPop = new PopupWindow(getLayoutInflater().inflate(R.layout.camera_pup, null), LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			Utilities.initPopMenu(this, mPop);
		}
	}     
	
	public void call1999ButtonClick(View view) {
		Tracker tracker = App.getGaTracker();
		tracker.send(MapBuilder.createEvent("ui_action",
				"button_press",Config.BtnCall1999,null	)
				.build());
		
	    // Declared final so the anonymous listener below can set its action and data when the call
	    // is confirmed.
	    final Intent tel = new Intent();
	    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	    Utilities.vibratePhone();  	    
		// An empty operator name is treated as having no SIM or network, so only an informational
		// dialog is shown and no call is placed.
		if(tm.getNetworkOperatorName().equals("")){
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        	builder.setIcon(android.R.drawable.sym_call_missed)
	        		   .setTitle(App.getContext().getString(R.string.call_unsim));
		        	builder.setMessage(App.getContext().getString(R.string.call_uncall));
		        	builder.show();
		}else{
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        	builder.setIcon(android.R.drawable.sym_action_call)
    			       .setMessage(App.getContext().getString(R.string.report_1999_1)+"\n" +
    			    		App.getContext().getString(R.string.report_1999_2)+"\n"+  
    			    		App.getContext().getString(R.string.report_1999_3)).
	        		   setPositiveButton(App.getContext().getString(R.string.call_cancel),
	                       new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                       dialog.cancel();
	                   }
	               }).
	        		   setNegativeButton(App.getContext().getString(R.string.call_ok), 
	               			new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int which) {
	                   // ACTION_CALL dials tel:1999 at once without opening the dialer, which
	                   // needs the CALL_PHONE permission.
	                   tel.setAction(android.content.Intent.ACTION_CALL);
	                   tel.setData(Uri.parse("tel:1999"));
	                   startActivity(tel);
	               }  				
	           	   });
	        AlertDialog about_dialog = builder.create();
	        about_dialog.show();
		}
	}
	
	
	public void workRequestButtonClick(View view) {
		Tracker tracker = App.getGaTracker();
		tracker.send(MapBuilder.createEvent("ui_action",
				"button_press",Config.BtnRepairRequest,null	)
				.build());
	    Intent aintent = new Intent(CallCenterEntry.this,CallCenterRequest.class);
	    Utilities.vibratePhone();
	    // Config.WORK_REQUEST_CODE tags this launch so that a returned result can be told apart
	    // from the query screen's.
	    startActivityForResult(aintent, Config.WORK_REQUEST_CODE);
	}
	
	
	public void workQueryButtonClick(View view) {
		Tracker tracker = App.getGaTracker();
		tracker.send(MapBuilder.createEvent("ui_action",
				"button_press",Config.BtnRepairReportLookup,null	)
				.build());
		Intent intent = new Intent(CallCenterEntry.this,CallCenterQuery.class);
		Utilities.vibratePhone();
		// Uses a separate request code, Config.WORK_QUERY_CODE, from the request form.
		startActivityForResult(intent, Config.WORK_QUERY_CODE);
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with activityStopped in onStop, so every start is matched by a stop.
		ApplicationStateMonitor.getInstance().activityStarted();
	}
	@Override
	protected void onStop() {
		super.onStop();
		ApplicationStateMonitor.getInstance().activityStopped();
	}	
}
