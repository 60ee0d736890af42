/*
 * Shows one question's date, title, publishing unit and reply text, fetched by a single detail
 * request built from keys in the launching intent's extras. onCreate wires the views and bottom
 * buttons, then fetchDetailFAQ shows a progress dialog and sends the request. The reply is parsed
 * into the four text views, and the dialog is dismissed through the handler whether the request
 * succeeds or fails.
 */
package tw.com.ralvobex.faq;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ralvobex.app1999_android.MainActivity;
import tw.com.ralvobex.app1999_android.R;
import tw.com.ralvobex.network.HttpHelper;
import tw.com.ralvobex.utilities.App;
import tw.com.ralvobex.utilities.Utilities;

@Instrumented
public class FAQdetail extends Activity {

    private TextView date;
    private TextView title;
    private TextView content;
    private TextView unit;
    /**
     * Created on the UI thread in onCreate, so posted dismissals run on that thread.
     */
    private Handler _handler;
	private ProgressDialog _progressDialog;
    ImageButton call1999, camera, setting, map; 
    PopupWindow mPop;
    RelativeLayout mRoot;
	private ImageButton back;
	private ImageButton mainmenu;
	
	
    private void initPopMenu() {
        if(mPop == null) {   
            mPop = new PopupWindow(getLayoutInflater().inflate(
                    R.layout.camera_pup, null), LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);               
            Utilities.initPopMenu(FAQdetail.this, mPop);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.faqdetail);
    	_handler = new Handler();
        
        date = (TextView)findViewById(R.id.date);
        title = (TextView)findViewById(R.id.title);
        content = (TextView)findViewById(R.id.content); 
        // Lets a long reply text scroll inside its own TextView.
        content.setMovementMethod(ScrollingMovementMethod.getInstance());
        unit = (TextView)findViewById(R.id.pubUnit);      
        
        call1999 = (ImageButton) findViewById(R.id.call1999);
        map = (ImageButton) findViewById(R.id.map);
        camera = (ImageButton) findViewById(R.id.camera);
        setting = (ImageButton) findViewById(R.id.setting);
        mRoot = (RelativeLayout) findViewById(R.id.faq_detail_rootview);
        initPopMenu();
    	if(mPop != null && mPop.isShowing())
    		mPop.dismiss();
        Utilities.setupBottomFunctionEvent(call1999, map, camera, setting, FAQdetail.this, mPop, mRoot);
        
        back = (ImageButton)findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
				Utilities.vibratePhone();
			}
		});
		
		mainmenu = (ImageButton)findViewById(R.id.mainmenu);
 		// Requires extras holding OrgNo, SeqNo and SessionCode under their resource-string keys,
 		// as the list screen sets them; PubUnit is also passed but not read here.
 		Bundle bundle = this.getIntent().getExtras();
        fetchDetailFAQ(
        		bundle.getString(App.getContext().getString(R.string.OrgNo)), 
        		bundle.getString(App.getContext().getString(R.string.SeqNo)),
        		bundle.getString(App.getContext().getString(R.string.SessionCode)));
        Utilities.mainMenuButtonClick(mainmenu, getApplication(),MainActivity.class);
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Utilities.unbindDrawables(findViewById(R.id.faq_detail_rootview));
		// A dialog still waiting for the reply goes with the screen.
		if (_progressDialog.isShowing())
			_progressDialog.dismiss();
	}
    
    /**
     * Shows the dialog before sending, so _progressDialog is set before any reply or onDestroy
     * uses it.
     */
    private void fetchDetailFAQ(String orgNo, String seqNo, String sessionCode) {
    	_progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.onprocessing));
    	
		HttpHelper _httpHelper = new HttpHelper();
		_httpHelper.setHTTPMethod("NUTF8");
        _httpHelper.setHTTPResponseListener(new HttpHelper.HTTPResponseListener() {
        	
        	public void getResponseSuccessfully(String response) {
        		
        		// 解析JSON，填入列表
        		Log.v("RESPONSE", response);
        		setupFAQDetail(response);
        		dismissProgressDialog();
        	}
        	
        	public void getResponseFailed() {
        		Log.v("RESPONSE", "FAILED");
        		dismissProgressDialog();
        	}
        });
        try {
        	// Keys are inserted as given, without URL-encoding; orgNo "A", seqNo "12" and session
        	// "x" give Type=Detail&Org_no=A&Seq_no=12&SessionCode=x after the base address.
        	String uri = "https://soweb.kcg.gov.tw/JsonAPI.aspx?Type=Detail&Org_no=" + orgNo + "&Seq_no=" + seqNo + "&SessionCode=" + sessionCode;
 			_httpHelper.execute(uri);        	
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
	/**
	 * Unlike the list reply, Data here is a single object. A non-1 RS or unparseable reply leaves
	 * the views empty; a missing key stops filling at that point, keeping the views already set.
	 */
	private void setupFAQDetail(String response) {
	
		try {
			JSONObject _jsonObject = new JSONObject(response);
			
			if(_jsonObject.getInt("RS") == 1) {
				JSONObject _item = _jsonObject.getJSONObject("Data");
				
				// Publish date comes as yyyyMMdd
				String dates = _item.getString(App.getContext().getString(R.string.PubDate));
				// Characters 0-3 are the year, 4-5 the month and 6-7 the day, joined with dots.
				String year = dates.substring(0, 4);
				String mon = dates.substring(4, 6);
				String day = dates.substring(6,8);
				date.setText(year + "." + mon + "." + day);
				title.setText(_item.getString(App.getContext().getString(R.string.ContentKey)));
				unit.setText(_item.getString(App.getContext().getString(R.string.PubUnit)));
				content.setText(_item.getString(App.getContext().getString(R.string.ReplyContent)));
			}
			else {
				Log.v("RESPONSE RS", "Fetch data error");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs the dismissal on the handler's thread, so the response listener may call this from any
	 * thread.
	 */
	void dismissProgressDialog() {
		_handler.post(new Runnable() {

			@Override
			public void run() {
				_progressDialog.dismiss();
			}
			
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Reports the start after super.onStart, paired with activityStopped in onStop.
		ApplicationStateMonitor.getInstance().activityStarted();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		ApplicationStateMonitor.getInstance().activityStopped();
	}

}
