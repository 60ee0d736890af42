/*
 * Shows the towed-vehicle query web page inside a WebView with JavaScript enabled. A progress
 * dialog stays up until the WebViewClient reports that the page has finished or has failed, and a
 * failure also shows a toast. Links clicked in the page load in the same WebView instead of
 * opening a browser. The bottom bar, main menu and back button are wired up the same way as on the
 * other screens, and onDestroy closes the dialog if it is still open.
 */
package tw.com.ralvobex.parking;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

import tw.com.ralvobex.app1999_android.MainActivity;
import tw.com.ralvobex.app1999_android.R;
import tw.com.ralvobex.utilities.App;
import tw.com.ralvobex.utilities.Utilities;

@Instrumented
public class ParkingTowAway extends Activity{

	WebView webView;
	PopupWindow mPop;
	ProgressDialog _progressDialog; 
	RelativeLayout mRoot;	
	ImageButton mainmenu,back,park_info,park_fee,park_rule,park_towed,
				call1999,map,camera,setting;
	/**
	 * Creates the popup only once from camera_pup, so the bottom bar set up later always receives
	 * a non-null window.
	 */
	private void initPopMenu(){
		if(mPop == null) {
			mPop = new PopupWindow(getLayoutInflater().inflate(R.layout.camera_pup, null), LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			Utilities.initPopMenu(this, mPop);
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.parking_towdaw);

		back = (ImageButton) findViewById(R.id.back);		
		mainmenu = (ImageButton) findViewById(R.id.mainmenu);
		park_info = (ImageButton) findViewById(R.id.park_info);
		park_fee = (ImageButton) findViewById(R.id.park_fee);
		park_rule = (ImageButton) findViewById(R.id.park_rule);
		park_towed = (ImageButton) findViewById(R.id.park_towed);		
		call1999  =(ImageButton) findViewById(R.id.call1999);
		map       =(ImageButton) findViewById(R.id.map);
		camera    =(ImageButton) findViewById(R.id.camera);
		setting   =(ImageButton) findViewById(R.id.setting);
		mRoot = (RelativeLayout)findViewById(R.id.main);	
		
		initPopMenu();
		if (mPop != null && mPop.isShowing()) {
			mPop.dismiss();					
		}
				
		webView = (WebView) findViewById(R.id.parking_rule);
		WebSettings webSettings = webView.getSettings();
		// JavaScript is turned on so the page's scripts can run inside the view.
		webSettings.setJavaScriptEnabled(true);
		webView.setBackgroundColor(Color.TRANSPARENT);
		// The dialog is shown before loading starts. Only onPageFinished, onReceivedError or
		// onDestroy close it, so every path that ends the load has to reach one of them.
		_progressDialog = ProgressDialog.show(this, "", 
				getResources().getString(R.string.web_page_loading));
		webView.setWebViewClient(new WebViewClient() {  
	        // Loads each clicked URL into this same view and returns true, so the system never
	        // hands the link to another app.
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {  
	            view.loadUrl(url);  
	            return true;  
	        }  
	        
	        public void onPageFinished(WebView view, String url){
	        	_progressDialog.dismiss();
			}  
	        
			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				// The dialog is closed before the toast appears, so a failed load does not leave
				// the spinner on screen; the toast uses the application context.
				_progressDialog.dismiss();
				Toast.makeText(App.getContext(), 
						getResources().getString(R.string.server_http_error),
						Toast.LENGTH_LONG).show();				
			}	    
	    });
		// The load starts only after the client is set, so the first page already triggers the
		// callbacks that close the dialog.
		webView.loadUrl("http://towaway.example:8082/vts/Pindex.aspx"); // 設置要去的網址  
		// ADJUST_PAN moves the window so a focused input field stays visible above the soft
		// keyboard, instead of resizing the layout.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	
		// Takes the popup built by initPopMenu above, so it must come after that call.
		Utilities.setupBottomFunctionEvent(call1999, map, camera, setting,this, mPop,  mRoot);
		Utilities.mainMenuButtonClick(mainmenu, this, MainActivity.class);
		//back click
		back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
				Utilities.vibratePhone();
			}
		});
	}
	
		
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with activityStopped in onStop, so the monitor sees a start matched by a stop.
		ApplicationStateMonitor.getInstance().activityStarted();
	}
	@Override
	protected void onStop() {
		super.onStop();
		ApplicationStateMonitor.getInstance().activityStopped();
	}				
	@Override
	protected void onDestroy() {
		// The page may still be loading; its dialog must not outlive the activity.
		if (_progressDialog.isShowing()) {
			_progressDialog.dismiss();
		}
		super.onDestroy();
	}
	
}
