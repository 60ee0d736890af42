/*
 * Shows a weekly calendar of city activities: a strip of seven day labels from Sunday to Saturday,
 * arrows that move the strip by a week, and a list of the activities that cover the chosen day.
 * Activity records are maps of strings, read from a cache file at start and refreshed from an HTTP
 * feed whose response is parsed, sorted and stored in xmlList. Every day and arrow click filters
 * that list through searchList. dateSaved (the week's Sunday) and dateArray (its seven dates) are
 * set before updateTextview or any filter runs, and selectedFlag tracks which label is
 * highlighted. On destroy the current list is written back to the cache file.
 */
package tw.com.ralvobex.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import tw.com.ralvobex.app1999_android.MainActivity;
import tw.com.ralvobex.app1999_android.R;
import tw.com.ralvobex.network.HttpHelper;
import tw.com.ralvobex.utilities.Config;
import tw.com.ralvobex.utilities.Utilities;

@Instrumented
public class CityActivity extends Activity {

	/**
	 * Feed address, fetched once per onCreate by getRssData.
	 */
	private final String RSS_ACT_URL = "http://kcginfo.kcg.gov.tw/xml/active.aspx";
	/**
	 * Cache file name; only its existence is checked with it here, while loading and saving go
	 * through CityActivityFileController's calls without a name.
	 */
	private final String FILE_NAME = "activity_json.txt";
	private ImageButton back;
	private ImageButton mainmenu;
	private ImageButton call1999;
	private ImageButton map;
	private ImageButton camera;
	private ImageButton setting;
	RelativeLayout mRoot;
	private ImageButton preBtn, nextBtn;
	private ProgressDialog _progressDialog;
	
	private ListView actListView;
	private CityActivityAdapter _Adapter;
	TextView _sun, _mon, _tue, _wed, _thr, _fri, _sat;
	PopupWindow mPop;
	HttpHelper _httpHelper;

	/**
	 * Index of today in dateArray: 0 for Sunday through 6 for Saturday, from Calendar.DAY_OF_WEEK
	 * minus one.
	 */
	int todayWeek;
	/**
	 * Seven unpadded year/month/day strings, Sunday to Saturday, of the shown week; index i pairs
	 * with dateId[i] and the matching label.
	 */
	String[] dateArray;
	/**
	 * Sunday of the shown week. After an arrow click it is zero-padded by dateToString, which
	 * stringToDate still parses because the fields are slash-separated.
	 */
	String dateSaved;
	CityActivityDateController adc;
	DateQuickSort dateSort;
	boolean fileExsit;
	CityActivityFileController activityCtrl;
	/**
	 * Sorted activity list shared by all click listeners, replaced by the fetch callback and saved
	 * on destroy; searchList reads each map's minDate and maxDate in year/month/day form.
	 */
	List<Map<String, String>> xmlList = new ArrayList<Map<String, String>>();
	/**
	 * Parsed feed before sorting; it keeps its earlier contents if parsing throws.
	 */
	List<Map<String, String>> tempList = new ArrayList<Map<String, String>>();
	/**
	 * Index of the highlighted day label; 7 means none, and removeSelectedState skips it because
	 * it is past the last index of dateId.
	 */
	int selectedFlag = 7;
	int[] dateId = { R.id.sun, R.id.mon, R.id.tue, R.id.wen, R.id.thu,
			R.id.fri, R.id.sat };
	

	/**
	 * Builds the camera popup only on the first call and keeps it afterwards; onCreate runs this
	 * before setupBottomFunctionEvent, which receives mPop.
	 */
	private void initPopMenu() {

		if (mPop == null) {

			mPop = new PopupWindow(
					getLayoutInflater().inflate(R.layout.camera_pup, null),
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

			Utilities.initPopMenu(this, mPop);

		}

	}

    final String TAG = "CityActivity";
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_information);
		actListView = (ListView) findViewById(R.id.list);
        
		Handler hander = new Handler();
        
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);		
		
		if (Config.TRACE)
			Log.d(Config.PDFVIEWER_TAG, "onCreate");

		back = (ImageButton) findViewById(R.id.back);
		call1999 = (ImageButton) findViewById(R.id.call1999);
		map = (ImageButton) findViewById(R.id.map);
		camera = (ImageButton) findViewById(R.id.camera);
		setting = (ImageButton) findViewById(R.id.setting);
		mRoot = (RelativeLayout) findViewById(R.id.main);
		preBtn = (ImageButton) findViewById(R.id.arrow_left);
		nextBtn = (ImageButton) findViewById(R.id.arrow_right);
		_sun = (TextView) findViewById(R.id.sun);
		_mon = (TextView) findViewById(R.id.mon);
		_tue = (TextView) findViewById(R.id.tue);
		_wed = (TextView) findViewById(R.id.wen);
		_thr = (TextView) findViewById(R.id.thu);
		_fri = (TextView) findViewById(R.id.fri);
		_sat = (TextView) findViewById(R.id.sat);

		initPopMenu();

		if (mPop != null && mPop.isShowing()) {

			mPop.dismiss();

		}

		mainmenu = (ImageButton) CityActivity.this
				.findViewById(R.id.mainmenu);

		Utilities.mainMenuButtonClick(mainmenu, this, MainActivity.class);

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Utilities.vibratePhone();

				finish();

			}
		});

		// Click events of the bottom function buttons
		Utilities.setupBottomFunctionEvent(call1999, map, camera, setting, this,
				mPop, mRoot);

		adc = new CityActivityDateController();

		// initialize 2 variables: datSaved,dateArray
		Date date = new Date();
		// The week's Sunday as an unpadded string is parsed back and expanded into the seven dates
		// shown on the labels.
		dateSaved = adc.getWeekFirstDayStr(date);
		dateArray = adc.getWeekDate(adc.stringToDate(dateSaved));
		updateTextview();
		// DAY_OF_WEEK counts Sunday as 1, so a Wednesday gives 4 - 1 = 3, the index of Wednesday
		// in dateArray.
		todayWeek = adc.getDayOfWeek(date) - 1;

		preBtn.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				Utilities.vibratePhone();
				// The old highlight is cleared first, then selectedFlag becomes 7 so no label is
				// marked, while the list shows the new week's Sunday.
				removeSelectedState();
				selectedFlag = 7;
				dateSaved = adc.changeWeekFirstDate(dateSaved, -7);
				dateArray = adc.getWeekDate(adc.stringToDate(dateSaved));
				showListView(searchList(xmlList, dateArray[0]));
				updateTextview();
			}
		});

		nextBtn.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				Utilities.vibratePhone();
				removeSelectedState();
				selectedFlag = 7;
				dateSaved = adc.changeWeekFirstDate(dateSaved, +7);
				dateArray = adc.getWeekDate(adc.stringToDate(dateSaved));
				showListView(searchList(xmlList, dateArray[0]));
				updateTextview();
			}
		});

		// Each day label repeats these steps with its own index, 0 to 6, into dateArray, which
		// holds the week currently shown.
		_sun.setOnClickListener(new TextView.OnClickListener() {
			public void onClick(View v) {
				Utilities.vibratePhone();
				removeSelectedState();
				setSelectedState(0);
				showListView(searchList(xmlList, dateArray[0]));
			}
		});

		_mon.setOnClickListener(new TextView.OnClickListener() {
			public void onClick(View v) {
				Utilities.vibratePhone();
				removeSelectedState();
				setSelectedState(1);
				showListView(searchList(xmlList, dateArray[1]));
			}
		});

		_tue.setOnClickListener(new TextView.OnClickListener() {
			public void onClick(View v) {
				Utilities.vibratePhone();
				removeSelectedState();
				setSelectedState(2);
				showListView(searchList(xmlList, dateArray[2]));
			}
		});

		_wed.setOnClickListener(new TextView.OnClickListener() {
			public void onClick(View v) {
				Utilities.vibratePhone();
				removeSelectedState();
				setSelectedState(3);
				showListView(searchList(xmlList, dateArray[3]));
			}
		});

		_thr.setOnClickListener(new TextView.OnClickListener() {
			public void onClick(View v) {
				Utilities.vibratePhone();
				removeSelectedState();
				setSelectedState(4);
				showListView(searchList(xmlList, dateArray[4]));
			}
		});

		_fri.setOnClickListener(new TextView.OnClickListener() {
			public void onClick(View v) {
				Utilities.vibratePhone();
				removeSelectedState();
				setSelectedState(5);
				showListView(searchList(xmlList, dateArray[5]));
			}
		});

		_sat.setOnClickListener(new TextView.OnClickListener() {
			public void onClick(View v) {
				Utilities.vibratePhone();
				removeSelectedState();
				setSelectedState(6);
				showListView(searchList(xmlList, dateArray[6]));
			}
		});

		// check file is exsit ,if no ,put progress dialog
		activityCtrl = new CityActivityFileController();
		fileExsit = activityCtrl.checkFileExist(FILE_NAME);
		if (fileExsit) {
			Log.d(TAG, "file exist");
			xmlList = activityCtrl.loadFromStorage();
			// file is Exist and not null
			if (xmlList != null) {
				// Today is drawn from the cache at once; _progressDialog stays null, which later
				// tells the fetch callback that a list is already on screen.
				sortTodayListview();
			}
			// file is Exist but is null: the list starts empty again, so a failed fetch leaves
			// days with nothing to show
			else {
				xmlList = new ArrayList<Map<String, String>>();
				_progressDialog = ProgressDialog.show(CityActivity.this,
						getString(R.string.activity_loading),
						getString(R.string.please_wait_a_moment), true);
			}
			getRssData();
		} else {
			Log.d(TAG, "file not exist");
			// The dialog being set is what makes the fetch callback draw today's list when data
			// arrives.
			_progressDialog = ProgressDialog.show(CityActivity.this,
					getString(R.string.activity_loading),
					getString(R.string.please_wait_a_moment), true);
			getRssData();
		}

	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		
		// The request is cancelled before xmlList is saved and set to null below, because the
		// response callback reads and replaces xmlList.
		if (_httpHelper != null) {
			
			_httpHelper.cancel(true);
			
			_httpHelper = null;
			
		} 
		if (_progressDialog != null && _progressDialog.isShowing()) {
			_progressDialog.dismiss();
		}

		// Saves the current list: the fetched one, the cached one, or the empty list made when the
		// cached file loaded as null.
		activityCtrl.saveToStorage(xmlList);
		xmlList = null;
		activityCtrl = null;

	}

	/**
	 * 填入資料到ListView
	 * 
	 * @param _showList
	 *            顯示在ListView的內容
	 */
	public void showListView(final List<Map<String, String>> _showList) {
		// A new adapter is built on each call, and the view scrolls back to the first row.
		_Adapter = new CityActivityAdapter(this, _showList);
		actListView.setAdapter(_Adapter);
		actListView.setSelection(0);
		_Adapter.notifyDataSetChanged();
		// The listener captures this call's _showList, so positions index the filtered day list,
		// not xmlList. String.valueOf turns a missing key into the text "null", and the feed keys
		// Contact, Place and ActivePeriod are passed under lower-case bundle names.
		actListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Utilities.vibratePhone();
				Intent aintent = new Intent(CityActivity.this,
						CityActivityDetailView.class);
				Bundle bundle = new Bundle();
				bundle.putString("title",
						String.valueOf(_showList.get(position).get("title")));
				bundle.putString("contact",
						String.valueOf(_showList.get(position).get("Contact")));
				bundle.putString("place",
						String.valueOf(_showList.get(position).get("Place")));
				bundle.putString("activePeriod", String.valueOf(_showList
						.get(position).get("ActivePeriod")));
				bundle.putString("description", String.valueOf(_showList
						.get(position).get("description")));
				aintent.putExtras(bundle);
				startActivity(aintent);

			}
		});
	}

	/**
	 * Each label drops the first five characters, the four-digit year and its slash, leaving the
	 * month and day without zero padding.
	 */
	private void updateTextview() {
		_sun.setText(dateArray[0].substring(5));
		_mon.setText(dateArray[1].substring(5));
		_tue.setText(dateArray[2].substring(5));
		_wed.setText(dateArray[3].substring(5));
		_thr.setText(dateArray[4].substring(5));
		_fri.setText(dateArray[5].substring(5));
		_sat.setText(dateArray[6].substring(5));
	}

	/**
	 * Restores the normal selector background of the label at selectedFlag; with the value 7
	 * nothing changes.
	 */
	private void removeSelectedState() {
		Log.d(TAG,"slectedflag"+selectedFlag);
		if (selectedFlag <= dateId.length - 1) {
			TextView _tView = (TextView) findViewById(dateId[selectedFlag]);
			switch (dateId[selectedFlag]) {
				case R.id.sun:
					_tView.setBackgroundResource(R.drawable.act_info_sun_selector);
					break;
					
				case R.id.mon:
					_tView.setBackgroundResource(R.drawable.act_info_mon_selector);
					break;
					
				case R.id.tue:
					_tView.setBackgroundResource(R.drawable.act_info_tue_selector);
					break;
					
				case R.id.wen:
					_tView.setBackgroundResource(R.drawable.act_info_wed_selector);
					break;
					
				case R.id.thu:
					_tView.setBackgroundResource(R.drawable.act_info_thu_selector);
					break;
					
				case R.id.fri:
					_tView.setBackgroundResource(R.drawable.act_info_fri_selector);
					break;
					
				case R.id.sat:
					_tView.setBackgroundResource(R.drawable.act_info_sat_selector);
					break;
					
				default:
					break;
			}
		}
			
			
	}

	/**
	 * Switches the label at _dayIndex (0 to 6) to its highlighted drawable and records it in
	 * selectedFlag, so the next removeSelectedState can undo it; an index above 6 throws from the
	 * array access.
	 */
	private void setSelectedState(int _dayIndex) {
		TextView _tView = (TextView) findViewById(dateId[_dayIndex]);
		switch (dateId[_dayIndex]) {
			case R.id.sun:
				_tView.setBackgroundResource(R.drawable.date_sun2);
				break;
				
			case R.id.mon:
				_tView.setBackgroundResource(R.drawable.date_mon2);
				break;
				
			case R.id.tue:
				_tView.setBackgroundResource(R.drawable.date_tue2);
				break;
				
			case R.id.wen:
				_tView.setBackgroundResource(R.drawable.date_wed2);
				break;
				
			case R.id.thu:
				_tView.setBackgroundResource(R.drawable.date_thu2);
				break;
				
			case R.id.fri:
				_tView.setBackgroundResource(R.drawable.date_fri2);
				break;
				
			case R.id.sat:
				_tView.setBackgroundResource(R.drawable.date_sat2);
				break;
				
			default:
				break;
		}
		
				 selectedFlag = _dayIndex;
		
	}

	/**
	 * 取得高市府RESTful主要內容
	 */
	private void getRssData() {	    
		_httpHelper = new HttpHelper();

		_httpHelper.setHTTPMethod("get");

		dateSort = new DateQuickSort();
		
		_httpHelper.setHTTPResponseListener(new HttpHelper.HTTPResponseListener() {
			@Override
			public void getResponseSuccessfully(final String response) {

				try {

					// If parsing throws, tempList keeps its earlier value, the empty list from the
					// field initializer on the first call.
					tempList = XmlReader.xmlParse(response.toString());

				} catch (Exception e) {

					e.printStackTrace();
				}

				// First time run APP

				if (_progressDialog != null) {
					// First-load path: the sorted results become xmlList, and today's list is
					// drawn once the dialog closes.
					xmlList = dateSort.sort(tempList);
					_progressDialog.dismiss();
					sortTodayListview();
					tempList = null;
				}
				// not first time run
				else {
					// With a cache already shown, the stored list is replaced only when the item
					// count changes and the feed gave items (an unreadable feed gives none). The
					// screen is not redrawn here; the new list appears on the next day or week click.
					if (!tempList.isEmpty() && tempList.size() != xmlList.size()) {
						Log.d(TAG, "has new item");
						xmlList = dateSort.sort(tempList);
						tempList = null;
					} else
						Log.d(TAG, "no new item");
				}
			}

			// On failure only the dialog is closed and xmlList is left as it was, so with no cache
			// no list is drawn.
			public void getResponseFailed() {
				Log.d("TAG", "FAILED");
				if (_progressDialog != null) {
					_progressDialog.dismiss();
				}
			}
		});
		try {
			_httpHelper.execute(RSS_ACT_URL);
		} catch (IllegalStateException e) {

			e.printStackTrace();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 進入App時顯示當天的活動列表
	 */
	private void sortTodayListview() {
		// todayWeek indexes whatever week dateArray holds at call time, which is the current week
		// unless an arrow was pressed first.
		Log.d(TAG, dateArray[todayWeek]);
		setSelectedState(todayWeek);
		showListView(searchList(xmlList, dateArray[todayWeek]));
	}

	/**
	 * 搜尋現有的活動列表以符合查詢條件
	 * 
	 * @param _list
	 *            儲存RSS解析後的內容列表
	 * @param _userDateStr
	 *            選擇的日期
	 * @return 新的符合條件的列表
	 */
	private List<Map<String, String>> searchList(
			List<Map<String, String>> _list, String _userDateStr) {
		List<Map<String, String>> roughList = new ArrayList<Map<String, String>>();
		List<Map<String, String>> finishList = new ArrayList<Map<String, String>>();
		boolean find = false;
		int index = 0;
		// Finds the first entry whose minDate lies after the chosen day: calculateDate returns the
		// chosen day minus the start in whole days, so a negative value means the activity starts
		// later. Entries from there on are not examined, so the result is complete only when the
		// list is ordered by minDate.
		for (int i = 0; i < _list.size(); i++) {
			if (adc.calculateDate(_list.get(i).get("minDate"), _userDateStr) < 0) {
				index = i;
				find = true;
				break;
			}
		}

		if (find) {
			roughList = _list.subList(0, index);
			for (Map<String, String> map : roughList) {
				Log.d("marcus", map.get("ActivePeriod"));
				// Of the earlier entries, keeps those whose maxDate is on or after the chosen day.
				// For example, an activity from two days before to one day after the chosen day
				// gives 2 at the cut test and -1 here, so it is kept. A date that cannot be parsed
				// counts as 0, and with index 0 the result is empty.
				if (adc.calculateDate(map.get("maxDate"), _userDateStr) <= 0) {
					finishList.add(map);
				}
			}
			
			return finishList ;
		} else {
			// No entry starts after the chosen day, so the end-date test runs over the whole list.
			for (Map<String, String> map : _list) {
				if (adc.calculateDate(map.get("maxDate"), _userDateStr) <= 0) {
					finishList.add(map);
				}
			}
		}
		return finishList;

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reports the start to the New Relic agent's application state monitor, paired with
		// activityStopped in onStop.
		ApplicationStateMonitor.getInstance().activityStarted();
	}

	@Override
	protected void onStop() {
		super.onStop();
		ApplicationStateMonitor.getInstance().activityStopped();
	}
}
