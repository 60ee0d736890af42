/*
 * Full-screen activity that loads the page given under the "Web" extra into a WebView, with
 * JavaScript enabled and file access disabled.
 */
package tw.com.ralvobex.map;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

import tw.com.ralvobex.app1999_android.R;

@Instrumented
public class Web extends Activity {
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        
    	super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView; the platform throws if
        // content is already set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);  
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);  
        setContentView(R.layout.web);
        
        final Bundle bundle = this.getIntent().getExtras();
        
        String url = bundle.getString("Web");	    
	    
	    WebView webView = (WebView) findViewById(R.id.WebView01);

	    webView.getSettings().setJavaScriptEnabled(true);
	    webView.getSettings().setAllowFileAccess(false);

	      
	    webView.loadUrl(url);


	   }
	
	/**
	 * onStart and onStop report this screen's visibility to the ApplicationStateMonitor singleton,
	 * as the other activities here also do.
	 */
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
