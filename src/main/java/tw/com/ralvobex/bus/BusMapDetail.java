/*
 * Lists the bus routes returned for one stop. onCreate reads the StopName extra, requests it
 * URL-encoded from BUS_MAP_URL, and either shows an error dialog or parses the reply with
 * BusDataReader under busKey and fills the list. A Timer refreshes the list through updateInfo,
 * and onDestroy cancels the timer and the open requests. Tapping a row opens BusStatusDetail with
 * that row's route, ends and direction.
 */
package tw.com.ralvobex.bus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import tw.com.ralvobex.network.HttpHelper;
import tw.com.ralvobex.network.HttpHelper.HTTPResponseListener;
import tw.com.ralvobex.utilities.Utilities;

@Instrumented
public class BusMapDetail extends Activity
{
	private static final String TAG = "BusMapDetail";
	PopupWindow mPop;
	RelativeLayout mRoot;
	private ImageButton call1999, map, camera, setting, mainmenu, back;
	private TextView stopName;
	/**
	 * The URL-encoded stop name is appended as the last query value.
	 */
	final String BUS_MAP_URL = "http://203.0.113.10/ksbus/API/GetStop.aspx?type=web&stopname=";
	private BusMapDetailAdapter busMapDetailAdapter;
	List<Map<String, String>> busInfo = new ArrayList<Map<String, String>>();
	private ListView busMapDetailListView;
	private Timer mTimer;
	private TimerTask mTimerTask;
	/**
	 * _httpHelper makes the first request; _httpHelperBusU is replaced on each refresh, so
	 * onDestroy can cancel only the newest one.
	 */
	HttpHelper _httpHelper, _httpHelperBusU;
	/**
	 * Field names in the order each reply record lists them; BusDataReader assigns fields to these
	 * keys cyclically, and the row click reads "Lane Name", "Lane Source", "Lane Destination" and
	 * "Go Or Back".
	 */
	String[] busKey =
	{ "Lane Name", "Lane Name2", "Go Or Back", "Lane Num", "Estimate Time1", "Estimate Time2",
			"Lane Source", "Lane Destination" };
	/**
	 * Progress view, hidden once the first request ends either way.
	 */
	private LinearLayout _linLay;
	/**
	 * Creates the popup menu once; later calls do nothing.
	 */
	private void initPopMenu()
	{
		if (mPop == null)
		{
			mPop = new PopupWindow(getLayoutInflater()
					.inflate(R.layout.camera_pup, null)
					, LayoutParams.MATCH_PARENT
					, LayoutParams.WRAP_CONTENT);
			Utilities.initPopMenu(this, mPop);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bus_stops_nearby_list);
		
		call1999 = (ImageButton) findViewById(R.id.call1999);
		map = (ImageButton) findViewById(R.id.map);
		camera = (ImageButton) findViewById(R.id.camera);
		setting = (ImageButton) findViewById(R.id.setting);
		mRoot = (RelativeLayout) findViewById(R.id.main);
		back = (ImageButton) findViewById(R.id.back);
		stopName = (TextView) findViewById(R.id.bus_stop_name);
		busMapDetailListView = (ListView) findViewById(R.id.list);
		_linLay = (LinearLayout) findViewById(R.id.progress_wheel);
		
		initPopMenu();
		if (mPop != null && mPop.isShowing())
		{
			mPop.dismiss();
		}
		back.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Utilities.vibratePhone();
				finish();
			}
		});
		mainmenu = (ImageButton) findViewById(R.id.mainmenu);
		Utilities.setupBottomFunctionEvent(call1999, map, camera, setting, this, mPop,
				mRoot);
		Utilities.mainMenuButtonClick(mainmenu, this, MainActivity.class);

		// Final because the timer task captures it; it must hold a "StopName" string, which is
		// displayed, encoded and sent.
		final Bundle _bundle = getIntent().getExtras();
		
		_httpHelper = new HttpHelper();
		_httpHelper.setHTTPMethod("NUTF8");
		_httpHelper.setHTTPResponseListener(new HTTPResponseListener()
		{
			
			@Override
			public void getResponseSuccessfully(String response)
			{
				try
				{
					// Err_100 is checked before Err_200, so a reply with both shows the first
					// message; each dialog's button only closes it, and the list stays empty.
					if(response.contains("Err_100"))
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(BusMapDetail.this);
						builder.setTitle(getResources().getString(R.string.bus_error));
						builder.setMessage(getResources().getString(R.string.bus_err100));
						builder.setPositiveButton(getResources().getString(R.string.mail_back),
								new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
							}
						});
						builder.show();
					}
					else if(response.contains("Err_200"))
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(BusMapDetail.this);
						builder.setTitle(getResources().getString(R.string.bus_error));
						builder.setMessage(getResources().getString(R.string.bus_err200));
						builder.setPositiveButton(getResources().getString(R.string.mail_back),
								new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
							}
						});
						builder.show();
					}
					else
					{
						busInfo = BusDataReader.sortToList(response.toCharArray(), busKey);
						for (Map<String, String> map : busInfo)
						{
							Log.d("123",map.toString() );
						}
						showListView(busInfo);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				// The progress indicator is hidden here and in getResponseFailed.
				_linLay.setVisibility(View.GONE);
				

			}

			@Override
			public void getResponseFailed()
			{
				Log.d("TAG", "FAILED");
				_linLay.setVisibility(View.GONE);
				Toast.makeText(BusMapDetail.this, R.string.server_http_error, Toast.LENGTH_LONG).show();
			}
		});
		String _encodePath;
	
		try
		{
			// URLEncoder writes non-ASCII characters as UTF-8 percent escapes and spaces as '+',
			// e.g. "A B" becomes "A+B".
			_encodePath = URLEncoder.encode(_bundle.getString("StopName"),"utf-8");
			_httpHelper.execute(new String[]{BUS_MAP_URL+_encodePath});
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Runs on the Timer's own thread and re-encodes the stop name on every run.
		mTimer = new Timer();
		mTimerTask = new TimerTask()
		{

			@Override
			public void run()
			{
				String _path;
				try
				{
					_path = URLEncoder.encode(_bundle.getString("StopName"),"utf-8");
					updateInfo(BUS_MAP_URL+_path);
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}

			}
		};
		stopName.setText(_bundle.getString("StopName"));
		// First refresh 80 s after onCreate, then every 60 s until onDestroy cancels the timer.
		mTimer.schedule(mTimerTask, 80000, 60000);
		
	}	
	
	/**
	 * Stops future refreshes and cancels the first request and the newest refresh; earlier refresh
	 * requests are no longer referenced.
	 */
	@Override public void onDestroy()
	{
	super.onDestroy();
	mTimer.cancel();
	_httpHelper.cancel(true);
	_httpHelper = null;
	if(_httpHelperBusU != null)
	{
		_httpHelperBusU.cancel(true);
		_httpHelperBusU = null;
	}
	}
	/**
	 * 重新取得站牌資訊並更新列表
	 * **/
	public void updateInfo(String _url)
	{
		Log.d("123", "1m loop");
		_httpHelperBusU = new HttpHelper();
		_httpHelperBusU.setHTTPMethod("NUTF8");
		_httpHelperBusU.setHTTPResponseListener(new HTTPResponseListener()
		{
			
			@Override
			public void getResponseSuccessfully(String response)
			{
				try
				{
					// Any reply containing "Err" leaves the current list as it is; unlike the
					// first load, no dialog is shown.
					if(!response.contains("Err"))
					{
						busInfo = BusDataReader.sortToList(response.toCharArray(), busKey);
						showListView(busInfo);
					}
					
					for (Map<String, String> map : busInfo)
					{
						Log.d("123",map.toString() );
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			@Override
			public void getResponseFailed()
			{
				Log.d(TAG, "FAILED");
			}
		});
		try
		{
			_httpHelperBusU.execute(new String[]{_url});
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}
	/**
	 * Builds a new adapter on each call, which puts the list back at the top. Row clicks read from
	 * showList, so each row opens BusStatusDetail with its own lane name, the direction text
	 * "source-destination", e.g. "A-B", and its "Go Or Back" value.
	 */
	public void showListView(final List<Map<String, String>> showList)
	{
		busMapDetailAdapter = new BusMapDetailAdapter(this, showList);
		busMapDetailListView.setAdapter(busMapDetailAdapter);
		busMapDetailListView.setSelection(0);
		busMapDetailAdapter.notifyDataSetChanged();

		
		busMapDetailListView.setOnItemClickListener(new OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Utilities.vibratePhone();
				Intent aintent = new Intent(BusMapDetail.this, BusStatusDetail.class);
				Bundle bundle = new Bundle();
				bundle.putString("BusName", showList.get(position).get("Lane Name"));
				bundle.putString("BusDirection", new StringBuilder().append(showList.get(position)
						.get("Lane Source")).append('-').append(showList.get(position)
								.get("Lane Destination")).toString());
				bundle.putString("Direction", showList.get(position).get("Go Or Back"));
				aintent.putExtras(bundle);
				startActivity(aintent);
			}
		});
	}
	/**
	 * Reports start and stop to the monitoring agent.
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
