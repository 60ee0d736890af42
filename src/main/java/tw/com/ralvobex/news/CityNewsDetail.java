/*
 * Shows one news item from the extras CityNews puts in the intent: publish date, title, keywords
 * and description. The title has every space and newline removed. The description has every "null"
 * substring and every copy of the keywords text removed. It also wires the bottom bar, popup menu,
 * main menu button and a back button that just finishes this activity.
 */
package tw.com.ralvobex.news;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

import tw.com.ralvobex.app1999_android.MainActivity;
import tw.com.ralvobex.app1999_android.R;
import tw.com.ralvobex.utilities.Utilities;

@Instrumented
public class CityNewsDetail extends Activity{
	private TextView title;
	private TextView description;
	private TextView pubdate;
	private TextView keywords;
	private ImageButton back;
	RssFeed feed;
	 ImageButton call1999;
	 ImageButton map;
	 ImageButton camera;
	 ImageButton setting;
	 PopupWindow mPop;
	 RelativeLayout mRoot;
	 private ImageButton mainmenu;
	  
	  /**
	   * Builds the popup menu only once, on the first call.
	   */
	  private void initPopMenu()
	  {	   
		  if(mPop==null)
		  {		   
			  View v = getLayoutInflater().inflate(R.layout.camera_pup, null);
			  mPop = new PopupWindow(v,LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);			  
			  Utilities.initPopMenu(this, mPop);
		  }
	  }
	@Override
	 public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newsdetail);
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        title = (TextView) findViewById(R.id.title);
		description = (TextView) findViewById(R.id.description);
		pubdate = (TextView) findViewById(R.id.pubdate);
		keywords = (TextView) findViewById(R.id.keywords);
         back=(ImageButton)findViewById(R.id.back);
         mainmenu=(ImageButton)findViewById(R.id.mainmenu);
         call1999 = (ImageButton) findViewById(R.id.call1999);
         map = (ImageButton) findViewById(R.id.map);
         camera = (ImageButton) findViewById(R.id.camera);
         setting = (ImageButton) findViewById(R.id.setting);
         mRoot = (RelativeLayout) findViewById(R.id.main);
         //主選單收起
         initPopMenu();
         //主選單有按出來，按其他地方收掉
  		if (mPop != null && mPop.isShowing()) {
 			mPop.dismiss();
  		}
         Utilities.setupBottomFunctionEvent(call1999, map, camera, setting, CityNewsDetail.this, mPop, mRoot);	
		 Utilities.mainMenuButtonClick(mainmenu, CityNewsDetail.this,MainActivity.class);
         back.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Utilities.vibratePhone();
				// Finishes this activity, which returns to the news list still on the back stack.
				CityNewsDetail.this.finish();
			}
		});	 
		
        // The extras must hold "pubdate", "title", "keywords" and "description"; a missing title,
        // description or keywords makes the replace calls below throw.
        Bundle  bunde=this.getIntent().getExtras();
		pubdate.setText(bunde.getString("pubdate"));
		String title=bunde.getString("title");
		
		// Removes every space, including those between words; example: "City news\ntoday" becomes
		// "Citynewstoday".
		title=title.replace(" ", "");
		title=title.replace("\n", "");
		
		this.title.setText(title);
		keywords.setText(bunde.getString("keywords"));
		// CityNews sends a missing description as the text "null", so that text is removed here.
		// Any "null" inside real text is removed as well.
		String descriptionText=bunde.getString("description").replace("null", "");
		// Every copy of the keywords text is removed; example: keywords "Flood" turn "Flood
		// warning Flood" into " warning ".
		description.setText(descriptionText.replace(bunde.getString("keywords"), ""));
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
