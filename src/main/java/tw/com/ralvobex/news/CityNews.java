/*
 * Lists municipal news from an RSS feed and lets the user filter it by category with a spinner.
 * When the device is offline, onCreate only shows an alert. Otherwise it shows a cancelable
 * progress dialog, starts RetreiveRSSFeedTask on RSS_URL and posts a 15 s watchdog that ends the
 * screen if the dialog is still up. A successful fetch stores the feed and lists every category.
 * Later spinner choices list the stored feed again for the chosen category. Tapping a row opens
 * CityNewsDetail with that item's fields.
 */
package tw.com.ralvobex.news;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ralvobex.app1999_android.MainActivity;
import tw.com.ralvobex.app1999_android.R;
import tw.com.ralvobex.utilities.Config;
import tw.com.ralvobex.utilities.Utilities;

@Instrumented
public class CityNews extends Activity {

	/**
	 * Shared by onCreate, the watchdog, the success listener and onDestroy; it stays null when the
	 * device is offline.
	 */
	private ProgressDialog pd;
	private Timer timer;
	
	

	
 

	/**
	 * 標準格式網址
	 */
	public final String RSS_URL ="http://news.example/Common/Rss.ashx?site=355FF7EB1C4F3BCC&type=municipalnews";
	public final String TAG = "RssReader";
	private Spinner newsspinner;
	/**
	 * Null until the RSS task succeeds; spinner selections made before then pass null to
	 * showListView.
	 */
	private RssFeed feed;
	/**
	 * Rows for the category shown now; the row click handler reads it at tap time.
	 */
	private List<Map<String, Object>> mList;
	private CityNewsAdapter _Adapter;
	private ListView newslistView;
	private List<Map<String, String>> news_txt;
	private ArrayAdapter<CharSequence> newsadapter;
    private JSONArray _itemArray;

	String fileName="/mnt/sdcard/K1999/news/news_json.txt";
	String res="";
    ImageButton call1999;
    ImageButton map;
    ImageButton camera;
    ImageButton setting;
	PopupWindow mPop;
    RelativeLayout mRoot;
   private ImageButton mainmenu;
   private ImageButton back;
   
   private long timeout=20000;
   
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.news);
        newslistView = (ListView) findViewById(R.id.newslistshow);
        
		// Created on every start but executed only in the online branch below.
		RetreiveRSSFeedTask _retrieve = new RetreiveRSSFeedTask();
		
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		newsspinner=(Spinner)findViewById(R.id.newsspinner);
		newsadapter = ArrayAdapter.createFromResource(this, R.array.newsspinner,android.R.layout.simple_spinner_item);
		newsadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		newsspinner.setAdapter(newsadapter);
		newsspinner.setOnItemSelectedListener(new newsOnSelectorListener());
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
        Utilities.setupBottomFunctionEvent(call1999, map, camera, setting, CityNews.this, mPop, mRoot);		
        mainmenu=(ImageButton)findViewById(R.id.mainmenu);
		Utilities.mainMenuButtonClick(mainmenu, CityNews.this, MainActivity.class);	
        back=(ImageButton)findViewById(R.id.back);
        
        // Starts MainActivity as a new activity instead of finishing this one, unlike the back
        // button on the detail screen.
        back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				Utilities.vibratePhone();
				Intent aintent = new Intent(CityNews.this,MainActivity.class);
				startActivity(aintent);
			}
		});
		// Offline: only the alert is shown, no feed is requested and pd stays null.
		if (!Config.haveInternet()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(
					getApplicationContext().getString(
							R.string.network_connection_error))
					.setPositiveButton(
							getApplicationContext().getString(R.string.fb_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									dialog.cancel();
								}
							});
			builder.show();
		} else {
			pd = ProgressDialog.show(CityNews.this, "   "+ getApplicationContext().getString(R.string.news_wait1)+ "   ",
							getApplicationContext().getString(R.string.news_wait2),true,false);
			
			// Overrides the non-cancelable flag passed to show(); cancelling, for example with the
			// back key, finishes the activity.
			pd.setCancelable(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			
			// The Handler is bound to the main thread, so the watchdog runs on the UI thread
			// alongside the task's listener.
			final Handler handler = new Handler();
			   Runnable runnable = new Runnable(){
			 @Override
			 public void run() {
				 // Whether the dialog is still showing tells the watchdog whether the feed has
				 // already arrived.
				 if(pd.isShowing())
				 {
					 pd.dismiss();
					 resetnewsList();
					 AlertDialog.Builder builder = new AlertDialog.Builder(CityNews.this);
						builder.setMessage(
							getApplicationContext().getString(R.string.news_timeout1))
							.setPositiveButton(getApplicationContext().getString(R.string.news_timeout2),
									new DialogInterface.OnClickListener() 
									{
										public void onClick(DialogInterface dialog,int which) {											
										finish();
										}
									});
						builder.show();
				 }
			  
			 }
			   };
			   // Example: if the feed arrives after 10 s, pd is dismissed then, and at 15 s the
			   // watchdog finds it hidden and does nothing.
			   handler.postDelayed(runnable, 15000);
			   

			
			_retrieve.setRSSResponseListener(new RetreiveRSSFeedTask.RSSResponseListener() 
			{
				@Override
				public void getRSSSuccessfully(RssFeed rssFeed)
				{
					// Lists the whole feed first, then drops the dialog so the watchdog sees that
					// the load has finished.
					showListView(rssFeed,"全部類別");
					pd.dismiss();
				}
				
				// Nothing is done on failure, so the dialog stays up until the user cancels it or
				// the watchdog fires.
				@Override
				public void getRSSFailed() {
				}
			});
			
			_retrieve.execute(RSS_URL);
			
		}

		
	}

	/**
	 * Notifies the spinner's category adapter, not the news list adapter.
	 */
	void resetnewsList() {

		newsadapter.notifyDataSetChanged();
	}

	/**
	 * Builds a new CityNewsAdapter on each call and scrolls to the top; for a null feed it only
	 * changes the title.
	 */
	public void showListView(RssFeed rssFeed,String newstype) 
	{
		feed = rssFeed;

		if (feed == null) {
			setTitle("RSS no exist");
		}
		else
		{
			// the spinner's first selection may have come before the feed and set the title above
			setTitle(R.string.app_name);
			mList = feed.getAllItemsForListView(newstype);
			
			_Adapter = new CityNewsAdapter(CityNews.this, mList);
			newslistView.setAdapter(_Adapter);
			newslistView.setSelection(0);
			
			_Adapter.notifyDataSetChanged();
			// Set again on every call; because it reads mList when tapped, positions always match
			// the category shown now.
			newslistView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) 
				{
					Utilities.vibratePhone();
					Intent aintent = new Intent(CityNews.this, CityNewsDetail.class);
					Bundle bundle = new Bundle();  
					// Appending "" turns a missing value into the text "null"; the list map's
					// "pubDate" is passed as "pubdate".
					bundle.putString("title",mList.get(position).get("title")+"");
					bundle.putString("keywords",mList.get(position).get("keywords")+"");
					bundle.putString("pubdate",mList.get(position).get("pubDate")+"");
					bundle.putString("description",mList.get(position).get("description")+"");
					//將資料放到新的Activity
					aintent.putExtras(bundle);
					startActivity(aintent);
				}});

		}
	}
	
	/**
	 * Turns mList into a JSONArray with one object per row at the same index, each field stored as
	 * text.
	 */
	private JSONArray createJSONObject()
	{
		JSONArray news_All=new JSONArray();
		
		try{
			for(int i=0;i<mList.size() ;i++)
			{
				JSONObject news_detail =new JSONObject();

				news_detail.put("pubdate", mList.get(i).get("pubdate")+"");
				news_detail.put("description", mList.get(i).get("description")+"");
				news_detail.put("keywords", mList.get(i).get("keywords")+"");
				news_detail.put("title", mList.get(i).get("title")+"");
				news_detail.put("ssid", mList.get(i).get("ssid")+"");
				
				news_All.put(i, news_detail);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return news_All;
	}
	@Override
	protected void onStart() {
	    super.onStart();
	    ApplicationStateMonitor.getInstance().activityStarted();
	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    // a dismissed dialog also keeps the 15 s watchdog from showing its alert on a closed screen
	    if (pd != null && pd.isShowing()) {
	        pd.dismiss();
	    }
	}

	@Override
	protected void onStop() {
	    super.onStop();
	    ApplicationStateMonitor.getInstance().activityStopped();
	}
	/**
	 * Filters by the text of the selected spinner entry, which showListView passes on to the feed
	 * as the category.
	 */
	class newsOnSelectorListener implements AdapterView.OnItemSelectedListener {
		 
		public void onItemSelected(AdapterView < ? > parent, View view,int position, long id)
		{
  			resetnewsList();
  			showListView(feed,parent.getItemAtPosition(position).toString());
             
		}
		public void onNothingSelected(AdapterView < ? > parent) {
			
		}
	}
}
