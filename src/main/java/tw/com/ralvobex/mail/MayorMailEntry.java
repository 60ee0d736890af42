/*
 * Entry screen for mayor mail with three buttons: one opens the mail-sending form after a
 * confirmation dialog, one the list of sent mails, and one the FAQ, each press logged to the
 * analytics tracker. On creation it also syncs every locally stored mail. checkMailStatus posts
 * each mail's id to a status service, and each response may record a newly assigned case id and,
 * when a reply is flagged, call postmail. postmail queries the reply service with an MD5 check
 * value and hands the returned reply array to updateReplyDatabase, which inserts only replies
 * beyond the count already stored for that case. A progress dialog covers the sync and is
 * dismissed by the success handlers.
 */
package tw.com.ralvobex.mail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ralvobex.app1999_android.MainActivity;
import tw.com.ralvobex.app1999_android.R;
import tw.com.ralvobex.network.HttpHelper;
import tw.com.ralvobex.sql.ControlSQL;
import tw.com.ralvobex.sql.SQLiteHelper;
import tw.com.ralvobex.utilities.App;
import tw.com.ralvobex.utilities.Config;
import tw.com.ralvobex.utilities.Utilities;

/**
 * 
 * <ol>
 * <li>Create 三個 button 1.信件回報2.信件查詢3.常見問題</li>
 * <li>使用 SQLite</li>
 * </ol>
 * 
 */
@Instrumented
public class MayorMailEntry extends Activity {

	ImageButton mail;
	ImageButton remain;
	ImageButton faq;
	ImageButton back;
	ImageButton mainmenu;
	
	/**
	 * checkMailStatus shows this dialog, and a success handler in checkMailStatus or postmail
	 * dismisses it; failure handlers leave it alone.
	 */
	private ProgressDialog _progressDialog;

	// SQLite
	private SQLiteHelper dbHelper;
	/**
	 * checkMailStatus reassigns these and updateReplyDatabase reassigns them again, so each fresh
	 * open replaces the previous reference.
	 */
	private SQLiteDatabase db;
	private Cursor cursor;
	PopupWindow mPop;
	ImageButton call1999;
	ImageButton map;
	ImageButton camera;
	ImageButton setting;
	RelativeLayout mRoot;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mailselect);

		// mail activity
		// button id get from mailselect.xml
		back = (ImageButton) findViewById(R.id.back);
		mainmenu = (ImageButton) findViewById(R.id.mainmenu);
		mail = (ImageButton) findViewById(R.id.mail);
		remain = (ImageButton) findViewById(R.id.remain);
		faq = (ImageButton) findViewById(R.id.faq);
		
		call1999 = (ImageButton) findViewById(R.id.call1999);
		map = (ImageButton) findViewById(R.id.map);
		camera = (ImageButton) findViewById(R.id.camera);
		setting = (ImageButton) findViewById(R.id.setting);
		mRoot = (RelativeLayout) findViewById(R.id.mailselect);
		
		// The popup is created before setupBottomFunctionEvent, so that call receives a real
		// window.
		initPopMenu();
		
		if((mPop != null) && mPop.isShowing())
		{
			mPop.dismiss();
		}

		/**
		 * 功能按鈕被點擊後的事件
		 */
		Utilities.setupBottomFunctionEvent(call1999, map, camera, setting, this, mPop, mRoot);
		
		/**
		 * main menu button is event.
		 */
		Utilities.mainMenuButtonClick(mainmenu, getApplication(),
				MainActivity.class);

		/**
		 * back button is created.
		 */
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				
				Utilities.vibratePhone();
			}
		});

		/**
		 * mail button is selected, create a mail page.
		 */
		mail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Every button press sends a ui_action/button_press event labelled with a Config
				// constant before acting.
				Tracker t = App.getGaTracker();
				t.send(MapBuilder.createEvent("ui_action", "button_press",
						Config.BtnMailMayor, null).build());
			    
				// Vibrating the phone device when the button clicked
				Utilities.vibratePhone();
				// The positive button carries the cancel label and only closes the dialog. The
				// negative button carries the OK label and opens the mail-sending screen with a
				// slide transition.
				final AlertDialog.Builder builder = new AlertDialog.Builder(
						MayorMailEntry.this);
				builder.setIcon(android.R.drawable.ic_dialog_email)
						.setTitle(
								MayorMailEntry.this.getResources().getString(
										R.string.tel_sweet))
						.setMessage(
								MayorMailEntry.this.getResources().getString(
										R.string.tel_sweetmsg))
						.setPositiveButton(
								MayorMailEntry.this.getResources().getString(
										R.string.tel_cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.cancel();
									}
								})
						.setNegativeButton(
								MayorMailEntry.this.getResources().getString(
										R.string.tel_ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										Intent aintent = new Intent(
												MayorMailEntry.this,
												MayorMailSend.class);
										startActivity(aintent);
										overridePendingTransition(
												// 切換效果
												R.anim.push_right_in,
												R.anim.push_left_out);
									}
								});
				// show the dialog
				AlertDialog about_dialog = builder.create();
				about_dialog.show();
				
			}
		});

		// After logging the press and vibrating, this opens the list of sent mails.
		remain.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Tracker t = App.getGaTracker();
				t.send(MapBuilder.createEvent("ui_action", "button_press",
						Config.BtnMailResponseLookup, null).build());
				
				Utilities.vibratePhone();
				Intent aintent = new Intent(MayorMailEntry.this,
						MayorMailList.class);
				startActivity(aintent);
				overridePendingTransition(
				// 切換效果
						R.anim.push_right_in, R.anim.push_left_out);
			}
		});

		/**
		 * 讓 faq button 可以跳到常見問題頁面
		 */
		faq.setOnClickListener(new View.OnClickListener() {
			// 常見問題咧~
			@Override
			public void onClick(View v) {
				Tracker t = App.getGaTracker();
				t.send(MapBuilder.createEvent("ui_action", "button_press",
						Config.BtnFAQ, null).build());
				Utilities.vibratePhone();
				Intent aintent = new Intent(MayorMailEntry.this,
						tw.com.ralvobex.faq.FAQActivity.class);
				
				startActivity(aintent);
				overridePendingTransition(
				// 切換效果
						R.anim.push_right_in, R.anim.push_left_out);
			}
		});
		
		
		// Check the internet or not
		if (!Config.haveInternet()) {
			// This is only a warning; the mail sync below still runs without a connection.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setMessage(
					getApplicationContext().getString(
							R.string.network_connection_error))
					.setPositiveButton(
							getApplicationContext().getString(R.string.fb_ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});

			builder.show();
		}

		// The sync runs last, so the layout and every button listener exist before the progress
		// dialog appears.
		checkMailStatus();
	}
	
	/**
	 * A popup is created only when none exists yet, so repeated calls reuse one window.
	 */
	private void initPopMenu()
	{
		if(mPop == null)
		{
			mPop = new PopupWindow(getLayoutInflater().inflate(R.layout.camera_pup, null), LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			Utilities.initPopMenu(getApplication(), mPop);
		}
	}

	/**
	 * Check the mail status: query every stored mail (newest first)
	 * and ask the server over Http for the status of each one.
	 */
	private void checkMailStatus() {
		// A new helper is built for each mail, so each request carries its own parameters and
		// listener.
		HttpHelper _http = null;

		// init SQLite
		try {
			// On IllegalArgumentException, the shared Config.DB_VERSION is raised by one and the
			// open is retried once. Every later open that reads Config.DB_VERSION, including
			// updateReplyDatabase, then uses the raised value.
			dbHelper = new SQLiteHelper(this, "info.db", null,
					Config.DB_VERSION);
			db = dbHelper.getWritableDatabase();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			Config.DB_VERSION++;
			dbHelper = new SQLiteHelper(this, "info.db", null,
					Config.DB_VERSION);
			db = dbHelper.getWritableDatabase();
		}

		try {

			// read every stored mail
			cursor = db.query("mail", null, null,
					null, null, null, "ID DESC");
			
			// Returning here still runs the finally block, so the cursor and database are closed
			// even when there is nothing to sync; no progress dialog is shown in that case.
			if (cursor == null || cursor.getCount() == 0) {
				return;
			}
			else{
				cursor.moveToFirst();
			}
			
			// Display
			_progressDialog = ProgressDialog.show(this, null, App.getContext().getString(R.string.onSynchronizing), true);

			for (int i = 0; i < cursor.getCount(); i++) {
				
				_http = new HttpHelper();
				_http.setHTTPMethod("post");
				List<NameValuePair> _params = new ArrayList<NameValuePair>();
				
				// Column 2 holds the mail id and column 1 the stored case id. They are copied into
				// finals because the listener outlives this iteration and the cursor is closed in
				// the finally block.
				final String _mid = cursor.getString(2);
				final String _caseId = cursor.getString(1);
				_params.add(new BasicNameValuePair("mid", _mid));
				_http.setParams(_params);

				_http.setHTTPResponseListener(new HttpHelper.HTTPResponseListener() {

					@Override
					public void getResponseSuccessfully(String response) {

						try {

							/* check the status of Http call back */
							Log.i(Config.MAYOR_MAIL_TAG, "Get the response : " + response);

							// If the body is not a JSON object, or a read field such as id, mail
							// or mailrep is absent, a JSONException is thrown and logged, which
							// ends handling of this one response only.
							JSONObject _jsonObject = new JSONObject(response);

							// server assigned a case id to a mail that has none yet: store it
							if((_jsonObject.getString("id").length() != 0) && _caseId.equals("0")){
								
								// A stored case id of 0 marks a mail the server had not numbered
								// yet. The mail and mail_count rows for the returned mid are both
								// updated before the server is notified through
								// sendCheckReplyToServer.
								ControlSQL.updateMail(App.getContext(), _jsonObject.getString("id"), _jsonObject.getString("mid") );
								
								ControlSQL.updatetMail_count(App.getContext(), _jsonObject.getString("id"), _jsonObject.getString("mid"));
								
								sendCheckReplyToServer(_mid, _jsonObject.getString("id"));

							}
							
							// mail reply from server
							if (_jsonObject.getString("mail").length() > 0) {
								
								// Reply mail
								if ((_jsonObject.getString("id").length() > 0)  && _jsonObject.getString("mailrep").equals("1") && (_caseId.length() > 0)) {
									// get the mail id and the case id from server responce
									
									String case_id = _jsonObject.getString("id");
									// A stored case id of 0 also passes the non-empty check, so a
									// mail numbered in this same response can fetch its reply
									// immediately.
									String mail_id = _jsonObject.getString("mid");
									String mail = _jsonObject.getString("mail");
									
									// The check value is built from mid, case id and mail address
									// concatenated in that order. For mid 12, id A7 and mail r@s,
									// the source is 12A7r@s, which is then hashed with MD5.
									String check_source = new StringBuilder(String.valueOf(mail_id))
											.append(case_id).append(mail).toString();

									// Message for mail , id, memo
									Log.v(Config.MAYOR_MAIL_TAG,
											"Got the mail reply, case_id : " + case_id + " and mail_id : " + mail_id);
									String check_NO = Utilities.MD5(check_source);
									// Fetching and storing the replies continues in postmail's own
									// response callback.
									postmail(case_id, mail, mail_id, check_NO);
								}
							}

						} catch (JSONException je) {
							je.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						} finally{
							// The first successful response dismisses the dialog, even while
							// requests for other mails are still pending; later responses find it
							// already hidden.
							if(_progressDialog.isShowing()){
								_progressDialog.dismiss();
							}
						}

					}

					@Override
					public void getResponseFailed() {
						/* check the status of Http call back */
						Log.d("MayorMail", "FAILED");
					}
				});

				/* execute http call back */
				_http.execute(new String[] { "http://203.0.113.163/k1999/mailsta.php" });
				// Each iteration moves one row, so every stored mail triggers exactly one status
				// request.
				cursor.moveToNext();
			}

		} catch (IllegalStateException ie) {
			ie.printStackTrace();
		} catch (Exception e) {
			// error handling
			e.printStackTrace();
		} finally {

			/* Always close the cursor */
			if (cursor != null) {
				cursor.close();
			}

			/* Always close the SQLiteDatabase */
			if (db != null) {
				db.close();
			}
			if (dbHelper != null) {
				dbHelper.close();
			}

		}

	}

	// send check reply to server
	private void sendCheckReplyToServer(String mailid, String caseid) {
		// Posts the case id and mail id as case_id and mail_id; the response is only logged, and a
		// failure is ignored.
		HttpHelper _httpHelper = new HttpHelper();

		List<NameValuePair> _paramsList = new ArrayList<NameValuePair>();

		_paramsList.add(new BasicNameValuePair("case_id", caseid));
		_paramsList.add(new BasicNameValuePair("mail_id", mailid));

		_httpHelper.setHTTPMethod("post");
		_httpHelper.setParams(_paramsList);
		_httpHelper.setHTTPResponseListener(new HttpHelper.HTTPResponseListener() {
			@Override
			public void getResponseSuccessfully(String response) {
				try {
					Log.v("SEND_CHECK_REPLY", response);


				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void getResponseFailed() {

			}

		});
		
		_httpHelper.execute(new String[] { "http://203.0.113.163/k1999/repch.php" });
	}
	
	// send post to server for get mail
	private void postmail(String case_NO, String email, String mail_id, String check_NO) {
		
		HttpHelper _sendHttpHelper = new HttpHelper();

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		
		// The case number, the mail address and the MD5 check value are the three fields of the
		// query.
		params.add(new BasicNameValuePair("case_NO", String.valueOf(case_NO)));
		params.add(new BasicNameValuePair("email", String.valueOf(email)));
		params.add(new BasicNameValuePair("check_NO", String.valueOf(check_NO)));
		
		_sendHttpHelper.setHTTPMethod("post");
		_sendHttpHelper.setParams(params);
		_sendHttpHelper.setHTTPResponseListener(new HttpHelper.HTTPResponseListener() {
			@Override
			public void getResponseSuccessfully(String response) {

				Log.v(Config.GCM_TAG, "Send the device info to server success! response - "+ response);
				try{
					JSONObject presult = new JSONObject(response);
					
					// An RS of 1 means Data is an array of replies for updateReplyDatabase; any
					// other value treats Data as a message string and logs it.
					if (presult.getInt("RS") == 1) {
						updateReplyDatabase(presult.getJSONArray("Data"));
					} else {
						Log.d(Config.MAYOR_MAIL_TAG, presult.getString("Data"));
					}
				} catch (JSONException e) {
					// A malformed response, or a missing field inside updateReplyDatabase, ends
					// here; the finally block still dismisses the progress dialog.
					e.printStackTrace();
				} finally{
					if (_progressDialog.isShowing()) {
						_progressDialog.dismiss();
					}
				}
			}

			@Override
			public void getResponseFailed() {
				Log.v(Config.GCM_TAG, "Send the device info to server error!");
			}
		});
		
		_sendHttpHelper.execute(new String[] { "https://mailquery.example/QueryAPI.aspx"});
	}

	private void updateReplyDatabase(JSONArray _itemArray) throws JSONException {
		try{
			dbHelper = new SQLiteHelper(this, "info.db", null, Config.DB_VERSION);
			db = dbHelper.getWritableDatabase();
			// read the stored reply count of every case
			cursor = db.query("mail_count", null, null, null, null, null, null);
			cursor.moveToFirst();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			Config.DB_VERSION++;
			dbHelper = new SQLiteHelper(this, "info.db", null, Config.DB_VERSION);
			db = dbHelper.getWritableDatabase();
		}
		
		// index of the first reply not stored yet
		int start = 0;
		// For each reply, the mail_count rows are scanned for its case_NO. On a match, start takes
		// the stored count and, when the array is longer, the stored count is raised to the array
		// length. start keeps the value of the last match and stays 0 when no row matches, in
		// which case every reply is stored.
		int count = 0;
		while(count < _itemArray.length())
		{
			JSONObject reply = _itemArray.getJSONObject(count);
		
			int row = 0;
			cursor.moveToFirst();
			while(row < cursor.getCount()){
				Log.d(Config.MAYOR_MAIL_TAG, "case_no " + reply.getString("case_NO") + " curor " + cursor.getString(1));
				if (reply.getString("case_NO").equals(cursor.getString(1))) {
						int stored = cursor.getInt(3);
						start = stored;
						// With five replies and a stored count of 3, start becomes 3, the count
						// becomes 5, and only replies 3 and 4 are inserted below. A stored count
						// of 5 gives start 5, and nothing is inserted.
						if((_itemArray.length() - stored) > 0)
						{
							ControlSQL.updatetMail_count2(App.getContext(), reply.getString("case_NO"), _itemArray.length());
							break;
						}
				}
				else{
					cursor.moveToNext();
				}
				row = row + 1;
			}
			count = count + 1;
		}
		
		int t_count = start ;
		
		// for every data do for
		while(t_count < _itemArray.length()){
			// The JSON field names are read from string resources, so those strings must equal the
			// keys the reply service returns. A missing key throws JSONException and stops storing
			// the remaining replies.
			JSONObject reply = _itemArray.getJSONObject(t_count);

			Resources _resources = App.getContext().getResources();
			
			final String serial_title = _resources.getString(R.string.serial_title);
			
			Log.v(serial_title, reply.getString(serial_title));

			storeReply(reply.getString("case_NO"),
					reply.getString(_resources.getString(R.string.mail_processing_title)),
					reply.getString(serial_title),
					reply.getString(_resources.getString(R.string.charge_unit_title)),
					reply.getString(_resources.getString(R.string.room_title)),
					reply.getString(_resources.getString(R.string.finished_date_title)),
					reply.getString(_resources.getString(R.string.charge_person_title)),
					reply.getString(_resources.getString(R.string.charge_tel_title)),
					reply.getString(_resources.getString(R.string.attached_file_title)));
					
					
			t_count++;
		}

	}

	public void storeReply(String case_NO, String processing, String serial, String unit, String room,
			String finished_date, String person, String tel, String attached) {

		// store the reply in the database
		Log.d(Config.MAYOR_MAIL_TAG,"Insert mail reply!!");

		// The second and last arguments are the four-letter text null rather than a Java null
		// reference.
		ControlSQL.insertReply(App.getContext(), case_NO, "null", processing, serial, unit, room, finished_date, person,
				 tel, attached, "null");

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
