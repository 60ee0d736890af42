/*
 * Home screen that sends each of ten image buttons to a feature screen, counts every press per
 * service in a local SQLite row and reports those counts to a server, and shows unread counts on
 * three buttons from push broadcasts. onCreate wires the buttons and receivers. Every click first
 * calls update(n), which bumps slot n-1 of the single "countertemp" row and either stores it
 * offline or posts all ten counts on a background thread. Badge numbers live in static Config
 * fields and are drawn through the static BadgeView fields. Each onResume re-registers for push
 * and polls the server for replies to stored mail, whose async callbacks write back to SQLite.
 */
package tw.com.ralvobex.app1999_android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gcm.GCMRegistrar;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.readystatesoftware.viewbadger.BadgeView;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ralvobex.activity.CityActivity;
import tw.com.ralvobex.diaster.Precaution;
import tw.com.ralvobex.mail.MayorMailEntry;
import tw.com.ralvobex.map.CityServiceMap;
import tw.com.ralvobex.network.HttpHelper;
import tw.com.ralvobex.news.CityNews;
import tw.com.ralvobex.question.CallCenterEntry;
import tw.com.ralvobex.settings.Setting;
import tw.com.ralvobex.sql.ControlSQL;
import tw.com.ralvobex.sql.CounterTemp;
import tw.com.ralvobex.sql.SQLiteHelper;
import tw.com.ralvobex.traffic.TrafficEntry;
import tw.com.ralvobex.utilities.App;
import tw.com.ralvobex.utilities.Config;
import tw.com.ralvobex.utilities.Utilities;

/** AP 首頁
 */
@Instrumented
public class MainActivity extends Activity {
	/**
	 * Not used directly: sendPostDataToInternet passes it through Config.serverUrl first.
	 */
	public static final String counturiAPI = "http://203.0.113.10:80/k1999/ch.php";
	/**
	 * Raised by one each time opening the database throws IllegalArgumentException; update()
	 * reuses the raised value, while checkMailStatus keeps its own counter in Config.DB_VERSION.
	 */
	private static int DB_VERSION = 1;
	ImageButton mail,question,news,activity,traffic,protect,map,camera,setting,call1999;
	private SQLiteHelper dbHelper;
	private SQLiteDatabase db;
	private Cursor cursor;

	/**
	 * Static so the press handlers and fireBadgeOutside reach the same views; each onCreate
	 * replaces them with views bound to the new buttons.
	 */
	public static BadgeView mailBadgeView;
	public static BadgeView workBadgeView;
	public static BadgeView newsBadgeView;

	// AsyncTask
	AsyncTask<String[], Void, Void> mRegisterTask;
	Thread postok;
	protected final static int REFRESH_DATA = 0x1;
	RelativeLayout mRoot;
	PopupWindow mPop;
	String id;
	ArrayList<CounterTemp> countertemp;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mRoot = (RelativeLayout) findViewById(R.id.main);
		
		// Final so the call1999 listener can read the operator name when clicked.
		final TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

		if (mPop != null && mPop.isShowing()) {
			mPop.dismiss();
		}

		/** Start the database helper */
		try {
			// Opening once here creates or upgrades "info.db". If the helper rejects the
			// arguments, the version is raised and the open is retried once; a second failure
			// propagates out of onCreate.
			dbHelper = new SQLiteHelper(this, "info.db", null, DB_VERSION);
			db = dbHelper.getWritableDatabase();
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
			DB_VERSION++;
			dbHelper = new SQLiteHelper(this, "info.db", null, DB_VERSION);
			db = dbHelper.getWritableDatabase();
		} finally {
			// Helper and database are closed at once, so every later method opens its own
			// connection.
			if(db != null) {
				dbHelper.close();
				db.close();
			}
		}
		
		mail = (ImageButton) findViewById(R.id.mail);
		question = (ImageButton) findViewById(R.id.question);
		news = (ImageButton) findViewById(R.id.news);
		activity = (ImageButton) findViewById(R.id.activity);
		traffic = (ImageButton) findViewById(R.id.traffic);
		protect = (ImageButton) findViewById(R.id.protect);
		call1999 = (ImageButton) findViewById(R.id.call1999);
		map = (ImageButton) findViewById(R.id.map);
		camera = (ImageButton) findViewById(R.id.camera);
		setting = (ImageButton) findViewById(R.id.setting);

		// Every handler runs in the same order: update(n) counts the press, an analytics event is
		// sent, the phone vibrates, then the screen starts with the slide animation. Service
		// numbers are call1999=1, map=2, camera=3, setting=4, mail=5, question=6, news=7,
		// activity=8, traffic=9, protect=10.
		mail.setOnClickListener( new OnClickListener() {
			public void onClick(View v) {
				update(5);
				Tracker tracker = App.getGaTracker();
				tracker.send(MapBuilder.createEvent("ui_action", "button_press", Config.BtnMail, null).build());

				Intent aintent= new Intent (MainActivity.this, MayorMailEntry.class);
				Utilities.vibratePhone();
				startActivity(aintent);
				overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
				// Zeroing the shared count before fireBadgeView makes that call hide the badge.
				Config.mailBadgeValue = 0;
				fireBadgeView(mailBadgeView, Config.mailBadgeValue);
			}
		});
		// Created after the listener is set, which is fine because the listener only reads the
		// field when clicked.
		mailBadgeView = new BadgeView(this, mail);


		question.setOnClickListener( new OnClickListener() {
			public void onClick(View v) {
				update(6);
				Tracker tracker = App.getGaTracker();
				tracker.send(MapBuilder.createEvent("ui_action", "button_press", Config.BtnQuestion, null).build());
				
				Intent aintent= new Intent (MainActivity.this, CallCenterEntry.class);
				Utilities.vibratePhone();
				startActivity(aintent);
				overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
				Config.workBadgeValue = 0;
				fireBadgeView(workBadgeView, Config.workBadgeValue);
			}
		});
		workBadgeView = new BadgeView(this, question);
		
		news.setOnClickListener( new OnClickListener() {
			public void onClick(View v) {
				update(7);
				Tracker tracker = App.getGaTracker();
				tracker.send(MapBuilder.createEvent("ui_action", "button_press", Config.BtnNews, null).build());

				Intent aintent= new Intent (MainActivity.this, CityNews.class);
				Utilities.vibratePhone();
				startActivity(aintent);
				overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
				Config.newsBadgeValue = 0;
				fireBadgeView(newsBadgeView, Config.newsBadgeValue);
			}
		});
		newsBadgeView = new BadgeView(this, news);

		activity.setOnClickListener( new OnClickListener() {
			public void onClick(View v) {
				update(8);
				Tracker tracker = App.getGaTracker();
				tracker.send(MapBuilder.createEvent("ui_action", "button_press", Config.BtnActivity, null).build());
				
				Intent aintent= new Intent (MainActivity.this, CityActivity.class);
				Utilities.vibratePhone();
				startActivity(aintent);
				overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			}
		});
		
		// Only the news badge is drawn from its stored count here; the mail and work badges change
		// only on a broadcast or a click.
		fireBadgeView(newsBadgeView, Config.newsBadgeValue);
	
		traffic.setOnClickListener( new OnClickListener() {
			public void onClick(View v) {
				update(9);
				Tracker tracker = App.getGaTracker();
				tracker.send(MapBuilder.createEvent("ui_action", "button_press", Config.BtnTraffic, null).build());
				
				Intent aintent= new Intent (MainActivity.this, TrafficEntry.class);
				Utilities.vibratePhone();
				startActivity(aintent);
				overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			}
		});

		protect.setOnClickListener( new OnClickListener() {
			public void onClick(View v) {
				update(10);
				Tracker tracker = App.getGaTracker();
				tracker.send(MapBuilder.createEvent("ui_action", "button_press", Config.BtnProtect, null).build());
				
				Intent aintent= new Intent (MainActivity.this, Precaution.class);
				Utilities.vibratePhone();
				startActivity(aintent);
				overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			}
		});

		call1999.setOnClickListener( new OnClickListener() {
			public void onClick(View v) {
				update(1);
				Tracker tracker = App.getGaTracker();
				tracker.send(MapBuilder.createEvent("ui_action", "button_press", Config.BtnCall1999, null).build());
				
				Utilities.vibratePhone();
				// An empty operator name is taken as no usable SIM, so only an information dialog
				// is shown and no call is offered.
				if(tm.getNetworkOperatorName().equals("")){
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setIcon(android.R.drawable.sym_call_missed)
					.setTitle(getApplicationContext().getString(R.string.call_unsim));
					builder.setMessage(getResources().getString(R.string.call_uncall));

					builder.show();
				}else{
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

					String _report1999_1 = App.getContext().getString(R.string.report_1999_1);
					String _report1999_2 = App.getContext().getString(R.string.report_1999_2);
					String _report1999_3 = App.getContext().getString(R.string.report_1999_3);
					String _call1999String = _report1999_1+'\n'+_report1999_2+'\n'+_report1999_3;
					String _callCancel = App.getContext().getString(R.string.call_cancel);
					String _callOk = App.getContext().getString(R.string.call_ok);
					
					// The positive button carries the cancel label and only dismisses; the
					// negative button carries the OK label and places the call.
					builder.setIcon(android.R.drawable.sym_action_call)
					.setMessage(_call1999String)

					.setPositiveButton(_callCancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					})
					.setNegativeButton(_callOk, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent dial = new Intent();
							// ACTION_CALL dials at once without the dialer screen, so it depends
							// on the call permission being granted.
							dial.setAction("android.intent.action.CALL");
							dial.setData(Uri.parse("tel:" + "1999"));
							startActivity(dial);
						}
					});

					final AlertDialog about_dialog = builder.create();
					about_dialog.show();
				}
			}
		});

		map.setOnClickListener( new OnClickListener() {
			public void onClick(View v) {
				update(2);
				Tracker tracker = App.getGaTracker();
				tracker.send(MapBuilder.createEvent("ui_action", "button_press", Config.BtnServiceMap, null).build());
				
				if(CityServiceMap.class!=null){
					Intent aintent= new Intent (MainActivity.this, CityServiceMap.class);
					Utilities.vibratePhone();
					startActivity(aintent);
					overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
				}else{
					Log.v("ServiceMap", "Class is null");
				}
			}
		});

		camera.setOnClickListener( new OnClickListener() {
			public void onClick(View v) {
				update(3);
				Tracker tracker = App.getGaTracker();
				tracker.send(MapBuilder.createEvent("ui_action", "button_press", Config.BtnCamera, null).build());
				
				boolean ok;
				// A missing connection only shows a notice; the code below still runs and toggles
				// the popup.
				ok=Config.haveInternet();
				if (!ok){
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					String _networkConnectionError = App.getContext().getString(R.string.network_connection_error);
					String _fbOk = App.getContext().getString(R.string.fb_ok);
					builder.setMessage(_networkConnectionError)
					.setPositiveButton( _fbOk, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					builder.show();
				}	
				Utilities.vibratePhone();
				// The camera button toggles the popup: a showing popup is dismissed, otherwise it
				// is built once by initPopMenu and shown at the bottom centre of mRoot.
				if (mPop != null && mPop.isShowing()) {
					mPop.dismiss();
				} else {
					initPopMenu();
					mPop.setAnimationStyle(R.style.PopupAnimation);
					mPop.showAtLocation(mRoot, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}

			}
		});

		setting.setOnClickListener( new OnClickListener() {
			public void onClick(View v) {
				update(4);
				Tracker tracker = App.getGaTracker();
				tracker.send(MapBuilder.createEvent("ui_action", "button_press", Config.BtnSetting, null).build());
				
				Intent aintent= new Intent (MainActivity.this, Setting.class);
				Utilities.vibratePhone();
				startActivity(aintent);
				overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			}
		});
		// Local "gcm_event" broadcasts drive the badge counts; both receivers registered here are
		// unregistered in onDestroy, pairing them with the activity's lifetime.
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mMessageReceiver,
				new IntentFilter("gcm_event"));
		registerReceiver(mHandleMessageReceiver,
				new IntentFilter("com.google.android.gcm.demo.app.DISPLAY_MESSAGE"));
		Tracker tracker = App.getGaTracker();
		// The screen name is set before the app view hit so the hit is tagged with it; onStop
		// clears it.
		tracker.set("&cd", "Home Screen");
		tracker.send(MapBuilder.createAppView().build());

	}

	@Override
	protected void onStop(){
		// Pairs with activityStarted in onStart so the monitor can tell when the app goes to the
		// background.
		ApplicationStateMonitor.getInstance().activityStopped();
		super.onStop();
		App.getGaTracker().set("&cd", null);
	}

	@Override
	protected void onStart() {
		// 加上 New relic
		super.onStart();
		ApplicationStateMonitor.getInstance().activityStarted();
	}

	@Override
	public void onResume() {
		// Runs on every return to this screen, so push registration, the device-info post and the
		// mail poll repeat each time.
		super.onResume();
		
		//Register GCM
		registerGCMService();
		
		//更新市長信箱回覆訊息
		checkMailStatus();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A running registration task is cancelled, with interruption allowed, before GCMRegistrar
		// releases its own resources.
		if (mRegisterTask != null) mRegisterTask.cancel(true);
		GCMRegistrar.onDestroy(App.getContext());
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mMessageReceiver);
		unregisterReceiver(mHandleMessageReceiver);
		
		
		// Dismissing here stops the popup window from outliving the activity it is attached to.
		if (mPop != null && mPop.isShowing()) {
			mPop.dismiss();
		}
	}

	/**
	 * A value of 0 hides the badge; any other value is shown as text, so 3 displays "3". A null
	 * value would fail when unboxed for the comparison.
	 */
	private void fireBadgeView(BadgeView badgeView, Integer value){
		if(value == 0){
			badgeView.hide();
		} else {
			badgeView.setText(String.valueOf(value));
			badgeView.show();
		}
	}

	// Broadcast
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // The "srv" extra must be present, because fireBadgeOutside calls equals on it directly.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            String message = intent.getStringExtra("srv");
            fireBadgeOutside(message);
        }
    };
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String newMessage = intent.getExtras().getString("message");
		}
	};
	
	/**
	 * "m" raises the mail badge, "w" the question (work) badge and "n" the news badge; any other
	 * code changes nothing. Two "m" broadcasts starting from 0 leave the mail badge showing "2".
	 */
	private void fireBadgeOutside(String serviceName){
		if(serviceName.equals("m")){
			Config.mailBadgeValue = Config.mailBadgeValue+1;
			fireBadgeView(mailBadgeView, Config.mailBadgeValue);
		}else if(serviceName.equals("w")){
			Config.workBadgeValue = Config.workBadgeValue+1;
			fireBadgeView(workBadgeView, Config.workBadgeValue);
		}else if(serviceName.equals("n")){
			Config.newsBadgeValue = Config.newsBadgeValue+1;
			fireBadgeView(newsBadgeView, Config.newsBadgeValue);
		}
	}
	
	/**
	 * Throws a NullPointerException whose message is the error_config string filled in with the
	 * given setting name.
	 */
	private void checkNotNull(Object reference, String name) {
        if (reference == null) {
            throw new NullPointerException(
                    getString(R.string.error_config, name));
        }
    }
	
	/**
	 * The popup is built only on first use; later calls reuse the same window and its settings
	 * from Utilities.initPopMenu.
	 */
	private void initPopMenu() {
		if (mPop == null) {
			mPop = new PopupWindow(getLayoutInflater().inflate(
					R.layout.camera_pup, null), LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			Utilities.initPopMenu(getApplication(), mPop);
		}
	}
	
	/**
	 * no must be 1 to 10, since it indexes _count[no-1]; 0 or 11 throws
	 * ArrayIndexOutOfBoundsException. The database work runs on the calling thread, which is the
	 * UI thread for every click handler.
	 */
	void update(int  no){
		dbHelper = new SQLiteHelper(this, "info.db", null, DB_VERSION);
		db = dbHelper.getWritableDatabase();
		countertemp = new ArrayList<CounterTemp>();
		cursor = db.query("countertemp", null, null, null, null, null, null);
		cursor.moveToFirst();
		// Only a table holding exactly one row is read; any other row count goes to the else
		// branch, which inserts a zeroed row and retries.
		if(cursor.getCount() == 1){
			// click counters of services 1..10, stored in columns 1..10
			int [] _count = new int[10];
			for(int i=0 ; i< _count.length ; i++){
				// getInt(i+1) skips column 0, so column 1 feeds _count[0] (call1999) and column 10
				// feeds _count[9] (protect).
				_count[i] = cursor.getInt(i+1);
			}
			boolean ok;
			ok=Config.haveInternet();
			Log.d("MainActivity", "current count-"+_count[no-1]);
			// For example, a mail press (no=5) with 2 stored in column 5 leaves _count[4] at 3.
			_count[no-1] = _count[no-1] + 1;
			if(!ok){
				// Offline, the whole array is written back to row "1", so presses keep adding up
				// until a later press finds a connection.
				ControlSQL.updateCounterTemp(this, "1", _count);
				for(int i=0 ; i< _count.length ; i++){
					Log.d("MainActvity", "count++"+i+" is "+_count[i]);
				}
			} else {
				// The thread needs a final array, so the counts are copied into _count_f before it
				// starts.
				final int [] _count_f = new int [_count.length];
				for(int i=0;i<_count_f.length;i++){
					_count_f[i]=_count[i];
				}
				// A local thread, separate from the postok field. It posts all ten services one
				// after another, zero counts included, and then overwrites the row. A count the
				// server took becomes 0; for example, a stored 3 for service 5 is reset only if
				// that request got a 200 reply.
				Thread postok = new Thread(new Runnable() {	
					@Override
					public void run() {
						int [] _tempCount;
						_tempCount = new int[10];
						for(int i=0;i<10;i++){
							_tempCount[i] = 0;
							// a count the server did not take is kept for the next press
							if (sendPostDataToInternet(i+1, _count_f[i]) == null) _tempCount[i] = _count_f[i];
							Log.d("MainActvity", "count-"+i+" is "+_count_f[i]);
						}
						
						ControlSQL.updateCounterTemp(MainActivity.this, "1", _tempCount);
					}
				});
				postok.start();
			}
			// The cursor and helper close while the thread may still be running; the thread writes
			// through ControlSQL with the activity as context, not through this connection.
			cursor.close();
			dbHelper.close();

		} else {
			cursor.close();
			dbHelper.close();
			// With no row present, a row of ten zeros is inserted and update runs again, so the
			// press is counted against the new row.
			ControlSQL.insertCounterTemp(this, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
			update(no);
		}
	}
	
	/**
	 * Sends one form post with "srv" and "ct" encoded as UTF-8. It returns the response body only
	 * for status 200; any other status or any exception returns null, which update treats as not
	 * delivered. It blocks the calling thread, so it is only called from the background thread.
	 */
	private String sendPostDataToInternet(int srv, int count) {
		HttpPost httpRequest = new HttpPost(Config.serverUrl(counturiAPI));
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("srv", String.valueOf(srv))); 
		params.add(new BasicNameValuePair("ct", String.valueOf(count)));
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			DefaultHttpClient client_es = new DefaultHttpClient();
			HttpResponse httpResponse;
			if(client_es instanceof HttpClient) {
                // Going through Instrumentation.execute lets the monitoring agent record the
                // request before it is performed.
                httpResponse = Instrumentation.execute(client_es, httpRequest);
            } else {
                httpResponse = client_es.execute(httpRequest);
            }
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				String strResult = EntityUtils.toString(httpResponse.getEntity());
				Log.d("repost", strResult);
				return strResult;
			}
		} catch (ClientProtocolException e) {
			runOnUiThread(new Runnable() {
			    public void run() {
			    }
			});
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds a JSON object with Type, pushid and sys "A" and sends it as the single form field
	 * "data". A 200 reply is only logged, and every exception is printed and swallowed.
	 */
	void post(String id, String type){
		HttpPost httppost = null ;
		String strResult ="";//返回内容
		String urlStr = "http://203.0.113.10/k1999/jts.php";

		try{
			httppost = new HttpPost(Config.serverUrl(urlStr));
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("Type",type);
			jsonObject.put("pushid",id);
			jsonObject.put("sys", "A");
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			params.add(new BasicNameValuePair("data", jsonObject.toString()));

			httppost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

			DefaultHttpClient client_es = new DefaultHttpClient();
			HttpResponse httpResponse;

			if(client_es instanceof HttpClient) {
                httpResponse = Instrumentation.execute(client_es, httppost);
            } else {
                httpResponse = client_es.execute(httppost);
            }
			
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				strResult = EntityUtils.toString(httpResponse.getEntity());
				System.out.println("postok");
				Log.v("Return code", strResult);
			}

		}catch(ConnectException ex){
			ex.printStackTrace();
		}catch(Exception ex){
			ex.printStackTrace();
		}

	}

	/**
	 * Opens the database with the shared Config.DB_VERSION and raises it once on
	 * IllegalArgumentException. It then queries the mail table newest first and, for each row,
	 * starts an async post of that row's mid (column 2). The callbacks capture mid and case id
	 * (column 1) as final strings, so they do not need the cursor that the finally block closes.
	 */
	private void checkMailStatus() {
		try {
			dbHelper = new SQLiteHelper(this, "info.db", null, Config.DB_VERSION);
			db = dbHelper.getWritableDatabase();
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
			Config.DB_VERSION++;
			dbHelper = new SQLiteHelper(this, "info.db", null, Config.DB_VERSION);
			db = dbHelper.getWritableDatabase();
		}
		try {
			cursor = db.query("mail", null, null, null, null, null, "ID DESC");
			if (cursor != null) {
				cursor.moveToFirst();
				Log.v("count", String.valueOf(cursor.getCount()));
				for (int i = 0; i < cursor.getCount(); i++) {
					HttpHelper _httpHelper = new HttpHelper();
					_httpHelper.setHTTPMethod("post");
					
					final String _mid = cursor.getString(2);
					final String _caseId = cursor.getString(1);
					String _urlString = "http://203.0.113.10/k1999/mailsta.php";
					List<NameValuePair> _params = new ArrayList<NameValuePair>();
					_params.add(new BasicNameValuePair("mid", _mid));
					_httpHelper.setParams(_params);
					_httpHelper.setHTTPResponseListener(new HttpHelper.HTTPResponseListener() {
						@Override
						public void getResponseSuccessfully(String response) {
							try {
								Log.d(Config.MAYOR_MAIL_TAG, response);
								JSONObject _jsonObject = new JSONObject(response);
								Log.d(Config.MAYOR_MAIL_TAG, _jsonObject.getString("mailrep"));
								Log.d(Config.MAYOR_MAIL_TAG, _mid);
								// A reply is synchronised only when the server reports mailrep "1"
								// and the local case id is still "0". For example, a row with case
								// id "0" and a reply with id "57" gets "57" written locally, and
								// the server is told the reply was seen.
								if (_jsonObject.getString("mailrep").equals("1") && _caseId.equals("0")) {
									Log.d(Config.MAYOR_MAIL_TAG, "Synchronizing....");
									// App.getContext is used because the callback can arrive after
									// this activity has been closed.
									ControlSQL.updateMail(App.getContext(), _jsonObject.getString("id"), _mid);
									ControlSQL.updatetMail_count(App.getContext(), _jsonObject.getString("id"), _mid);
									
									// update server mail state
									sendCheckReplyToServer(_mid, _jsonObject.getString("id"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							} catch (ClientProtocolException e) {
							} catch (IOException e) {
							}
						}
						@Override
						public void getResponseFailed() {
							
						}
					});
					_httpHelper.execute(_urlString);
					cursor.moveToNext();
				}
			}
		} catch(IllegalStateException e) {
            e.printStackTrace();
        }catch(Exception e){
        	e.printStackTrace();
        } finally {
			// Runs after every request has been started, and also when the query or loop throws.
			if(cursor!=null)cursor.close();
			if(dbHelper!=null)dbHelper.close();
			if(db!=null)db.close();
		}
	}
	
	/**
	 * Posts case_id and mail_id to the acknowledgement endpoint; success is only logged and
	 * failure is ignored.
	 */
	private void sendCheckReplyToServer(final String mailid, String caseid) throws IOException, ClientProtocolException {
		HttpHelper _sendHttpHelper = new HttpHelper();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("case_id", caseid));
		params.add(new BasicNameValuePair("mail_id", mailid));
		_sendHttpHelper.setHTTPMethod("post");
		_sendHttpHelper.setParams(params);
		_sendHttpHelper.setHTTPResponseListener(new HttpHelper.HTTPResponseListener() {
			
			@Override
			public void getResponseSuccessfully(String response) {
				Log.i(Config.MAYOR_MAIL_TAG, "Update mail check tag");
			}
			
			@Override
			public void getResponseFailed() {
			}
		});
		_sendHttpHelper.execute("http://203.0.113.10/k1999/repch.php");
	}
	
	// GCM
	private void registerGCMService() {
		checkNotNull("http://203.0.113.10/k1999/jts.php", "SERVER_URL");
		checkNotNull("YOUR_GCM_SENDER_ID", "SENDER_ID");
		
		// GCMRegistrar throws if the device or the manifest does not support push, and the
		// exception propagates out of onResume.
		GCMRegistrar.checkDevice(App.getContext());
		GCMRegistrar.checkManifest(App.getContext());
		final String regId = GCMRegistrar.getRegistrationId(this);
		// An empty id means the device is not registered yet. Registration is only started here,
		// and no device info is sent on this pass.
		if (regId.equals("")) {
			GCMRegistrar.register(App.getContext(), "YOUR_GCM_SENDER_ID");
		} else {
			Log.v(Config.GCM_TAG, "Already register GCM service");
			// The id is saved under "regId" in "regID_Pref" on every resume, before it is posted.
			SharedPreferences _sharedPreferences = getSharedPreferences("regID_Pref", MODE_PRIVATE);
			SharedPreferences.Editor _editor = _sharedPreferences.edit();
			_editor.putString("regId", regId);
			_editor.commit();
			HttpHelper _sendHttpHelper = new HttpHelper();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONObject param = new JSONObject();
			try {
				param.put("sys", "A");
				// Type is manufacturer and model joined by a dash. If a put fails, the partly
				// filled object is still sent.
				param.put("Type", Build.MANUFACTURER + "-" + Build.MODEL);
				param.put("pushid", regId);
				Log.v(Config.GCM_TAG, param.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			params.add(new BasicNameValuePair("data", param.toString()));
			_sendHttpHelper.setHTTPMethod("post");
			_sendHttpHelper.setParams(params);
			_sendHttpHelper.setHTTPResponseListener(new HttpHelper.HTTPResponseListener() {
				
				@Override
				public void getResponseSuccessfully(String response) {
					Log.v(Config.GCM_TAG, "Send the device info to server success! response - " + response);
				}
				
				@Override
				public void getResponseFailed() {
					Log.v(Config.GCM_TAG, "Send the device info to server error!");
				}
			});
			_sendHttpHelper.execute("http://203.0.113.10/k1999/jts.php");
		}
	}
}
