/*
 * Shows one mayor mail followed by the replies stored for it, as a single list. onCreate reads the
 * mail's title, date, text and case id from the launching intent's extras. It then opens the local
 * database and scans the reply table, turning the mail and each matching reply into a row map for
 * a SimpleAdapter. The cursor and database are closed before the adapter is built, because the
 * maps already hold copied strings. The same call wires the bottom function buttons, popup,
 * main-menu and back buttons, and onStart and onStop report the screen to the application state
 * monitor.
 */
package tw.com.ralvobex.mail;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.com.ralvobex.app1999_android.MainActivity;
import tw.com.ralvobex.app1999_android.R;
import tw.com.ralvobex.sql.SQLiteHelper;
import tw.com.ralvobex.utilities.Utilities;

/**
 * 
 * <ol>
 * <li>使用 SQLite</li>
 * <li>Create 正在處理中信件 Activity 分開顯示 1.市民資訊 2.處理資訊</li>
 * </ol>
 * 
 * 
 */
@Instrumented
public class MayorMailDetail extends Activity {

	private SQLiteHelper dbHelper;
	private SQLiteDatabase db;
	/**
	 * This is shared by every instance in the process. When opening the helper throws
	 * IllegalArgumentException, the value is raised by one and the open is retried, and later
	 * instances start from the raised value.
	 */
	private static int DB_VERSION = 1;
	private Cursor cursor;

	private ImageButton back;
	private ImageButton mainmenu;

	private ListView listView;
	private SimpleAdapter simpleAdapter;
	private Vibrator vibrator;
	
	PopupWindow mPop;
	ImageButton call1999;
	ImageButton map;
	ImageButton camera;
	ImageButton setting;
	RelativeLayout mRoot;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mail_reply);

		listView = (ListView) findViewById(R.id.listView1);
		back = (ImageButton) findViewById(R.id.back);
		
		call1999 = (ImageButton) findViewById(R.id.call1999);
		map = (ImageButton) findViewById(R.id.map);
		camera = (ImageButton) findViewById(R.id.camera);
		setting = (ImageButton) findViewById(R.id.setting);
		mRoot = (RelativeLayout) findViewById(R.id.main);
		
		if((mPop != null) && mPop.isShowing())
		{
			mPop.dismiss();
		}
		// Each row map uses the keys date, title and content, matching the adapter's from-array
		// below.
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		
		// The popup is created before the bottom buttons are wired, because mPop is handed to
		// them.
		initPopMenu();
		/**
		 * 功能按鈕被點擊後的事件
		 */
		Utilities.setupBottomFunctionEvent(call1999, map, camera, setting, getApplication(), mPop, mRoot);
		
		// get Message from mail
		Bundle bundle = this.getIntent().getExtras();

		// Message for Debug
		Log.d("title", String.valueOf(bundle.getString("TITLE")));

		// If the first open throws IllegalArgumentException, exactly one retry is made with the
		// next version number; a second failure is not caught.
		try {

			/* 開啟或建立名為 info.db 的資料庫 */
			dbHelper = new SQLiteHelper(this, "info.db", null, DB_VERSION);

			/* 取得可寫入的 SQLiteDatabase 物件 */
			db = dbHelper.getWritableDatabase();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			DB_VERSION++;
			dbHelper = new SQLiteHelper(this, "info.db", null, DB_VERSION);
			db = dbHelper.getWritableDatabase();
		}

		// read every stored reply
		cursor = db.query("reply", null, null, null,
				null, null, null);
		
		cursor.moveToFirst();

		// Show the cursor number
		Log.d("number", String.valueOf(cursor.getCount()));

		// With no stored replies at all, the list holds only the mail itself. String.valueOf turns
		// a missing extra into the text null instead of failing.
		if (cursor.getCount() == 0) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("title", getApplicationContext().getString(
					R.string.mails_title1)
					+" " + String.valueOf(bundle.getString("TITLE")));
			item.put("date", getApplicationContext().getString(
					R.string.mails_you)
					+" "+ String.valueOf(bundle.getString("DATE"))
					+ getApplicationContext().getString(R.string.mails_sent));

			item.put("content", bundle.getString("CONTEXT"));
			items.add(item);
		}
		if (cursor.getCount() >= 1) {

			for (int i = 0; i < cursor.getCount(); i++) {
				// The mail itself is added once, before the first row is examined, so it heads the
				// list whenever replies exist.
				if (i == 0) {
					Map<String, Object> item = new HashMap<String, Object>();
					item.put("title", getApplicationContext().getString(
							R.string.mails_title1)
							+" "+ String.valueOf(bundle.getString("TITLE")));
					item.put(
							"date",
							getApplicationContext().getString(
									R.string.mails_you)
									+" "
									+ String.valueOf(bundle.getString("DATE"))
									+ getApplicationContext().getString(
											R.string.mails_sent));

					item.put("content", bundle.getString("CONTEXT"));
					items.add(item);
				}
				// Only rows whose column 1 equals the case id from the extras are shown, so
				// replies to other cases are skipped. Because String.valueOf is used, a missing
				// CASE_ID matches only a row holding the text null.
				if (cursor.getString(1).equals(
						String.valueOf(bundle.getString("CASE_ID")))) {
					// Column 7 must hold at least eight characters or substring throws. For
					// example, 20140305 becomes 2014-03-05.
					Map<String, Object> item = new HashMap<String, Object>();

					// reply date is stored as yyyyMMdd, shown as yyyy-MM-dd
					String time = new StringBuilder(String.valueOf(cursor
							.getString(7).substring(0, 4))).append("-")
							.append(cursor.getString(7).substring(4, 6))
							.append("-").append(cursor.getString(7)
							.substring(6, 8)).toString();

					item.put("title", getApplicationContext().getString(
							R.string.mails_title2));
					item.put(
							"date",
							getApplicationContext().getString(
									R.string.mails_time)
									+ time
									+ getApplicationContext().getString(
											R.string.mails_replyed));

					// Column 3 holds the reply text shown as the row's content.
					item.put("content", cursor.getString(3));

					items.add(item);
				}
				// The cursor advances on every row, matched or not, so each row is visited exactly
				// once.
				cursor.moveToNext();
			}
		}
		// Closing is possible here because the adapter reads only the maps, never the cursor.
		cursor.close();
		db.close();
		simpleAdapter = new SimpleAdapter(this, items, R.layout.mailreply_content,
				new String[] { "date", "title", "content" }, new int[] {
						R.id.date, R.id.title, R.id.content });
		// updata data to list view
		listView.setAdapter(simpleAdapter);

		mainmenu = (ImageButton) findViewById(R.id.mainmenu);
		Utilities.mainMenuButtonClick(mainmenu, getApplication(),
				MainActivity.class);

		// back button create
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();

				Utilities.vibratePhone();
			}
		});
	}
	
	private void initPopMenu()
	{
		// The window is built at most once per instance; later calls keep the existing one.
		if(mPop == null)
		{
			mPop = new PopupWindow(getLayoutInflater().inflate(R.layout.camera_pup, null), LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			Utilities.initPopMenu(getApplication(), mPop);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// This pairs with the stop call below, so the monitor sees this screen enter and leave the
		// foreground.
		ApplicationStateMonitor.getInstance().activityStarted();
	}

	@Override
	protected void onStop() {
		super.onStop();
		ApplicationStateMonitor.getInstance().activityStopped();
	}

}
