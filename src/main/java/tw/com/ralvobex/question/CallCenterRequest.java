/*
 * An Android screen for filing a report. The user fills in address, description, name, sex and
 * contact numbers, picks an area, an issue category and an issue item from three spinners, and may
 * attach a photo from the camera or the gallery. On commit, a dialog asks which reply channels to
 * use and checks the required fields. A background thread then wraps the form in an XML string and
 * posts it as one form field. It reads the return code from the reply; on success it shows the
 * file number, clears the form, registers the file number with a push id through a second JSON
 * post, and records the report through ControlSQL. Name, number, mail and address are prefilled
 * from the local "setting" table, and the location manager may overwrite the address each time the
 * screen resumes.
 */
package tw.com.ralvobex.question;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import tw.com.ralvobex.app1999_android.MainActivity;
import tw.com.ralvobex.app1999_android.R;
import tw.com.ralvobex.sql.ControlSQL;
import tw.com.ralvobex.sql.SQLiteHelper;
import tw.com.ralvobex.utilities.App;
import tw.com.ralvobex.utilities.Config;
import tw.com.ralvobex.utilities.MyLocationManager;
import tw.com.ralvobex.utilities.Utilities;

/**
 * Fields such as sex, picfilename, ReplyType and regidfinal are written on the UI thread or a
 * sending thread and read on the other, so they carry state across the commit dialog, the network
 * threads and the UI runnables that post back.
 */
@Instrumented
public class CallCenterRequest extends Activity {
	EditText context, address, tel, phone, name, mail;
	private double dLat, dLng;
	ImageButton camera, map, setting, call1999, back, mainmenu, pic, clear,
			commit;

	private SQLiteDatabase db;
	private Cursor cursor;
	private SQLiteHelper dbHelper;

	PopupWindow mPop;
	RelativeLayout mRoot;

	private View dialog_view;

	RadioButton boy, girl;
	RadioGroup radiogroup;

	protected AlertDialog dialog;
	MyLocationManager myLocationManager;
	/**
	 * These strings use text sentinels rather than null: "null" means no picture or no sex chosen
	 * yet, and the flags hold "0" or "1" so they can be concatenated straight into ReplyType.
	 */
	String picfilename = "null", flag1 = "0", flag2 = "0", flag3 = "0",
			cphone = "1", ctel = "1", sex = "null", ReplyType;
	/**
	 * onCreate checks this before prefilling the address from the settings row; nothing in this
	 * class changes it from 0.
	 */
	int flag = 0;
	public String regidfinal;

	private Spinner issue_spinner, area_spinner, issueitem_spinner;
	private ArrayAdapter<CharSequence> issueadapter, areaadapter,
			issueitemadapter;

	/**
	 * Indexed by the issue_category spinner position, so its 12 entries must line up one-for-one
	 * with that array's entries.
	 */
	public static int[] issue_items = { R.array.issue_1_item,
			R.array.issue_2_item, R.array.issue_3_item, R.array.issue_4_item,
			R.array.issue_5_item, R.array.issue_6_item, R.array.issue_7_item,
			R.array.issue_8_item, R.array.issue_9_item,
			R.array.issue_10_item, R.array.issue_11_item,
			R.array.issue_12_item };

	/**
	 * Parallel to the area_spinner entries: the selected position picks the code sent as Zipcode
	 * and stored locally, so the R.array.area_spinner resource must list areas in this order and
	 * have the same 38 entries.
	 */
	String area_code[] = { "800", "801", "802", "803", "804", "805", "806",
			"807", "811", "812", "813", "814", "815", "820", "821", "822",
			"823", "824", "825", "826", "827", "828", "829", "830", "831",
			"832", "833", "840", "842", "843", "844", "845", "846", "847",
			"848", "849", "851", "852" };

	// Index of the first issue_NO entry of each issue category
	int issue_count[] = { 0, 12, 15, 20, 27, 29, 32, 36, 38, 39, 45, 50, 52 };

	private int _currentIndex = -1;

	/**
	 * Endpoint for the XML report; it is passed through Config.serverUrl before use.
	 */
	public static final String uriAPI = "https://eform.example/api/KSEFrom_Api.asmx/Insert_EFlowForm";

	/**
	 * Endpoint for the push registration post made after a report is accepted; it also goes
	 * through Config.serverUrl.
	 */
	public static final String uriAPI2 = "http://203.0.113.10/k1999/work.php";

	/**
	 * Flat table of 52 issue codes, grouped by category in the order given by issue_count. A code
	 * is found as issue_count[category] + item position; for example, category 2, item 3 gives 15
	 * + 3 = 18, which is "00040". Each category's item array must have exactly as many entries as
	 * the gap to the next start index.
	 */
	String[] issue_NO = { "00031", "00002", "00004", "00005", "00006",
			"00007", "00008", "00030", "00033", "00061", "00082", "00084",
			"00050", "00051", "00052", "00009", "00010", "00039", "00040",
			"00086", "00053", "00054", "00055", "00056", "00057", "00088",
			"00089", "00022", "00023", "00047", "00048", "00049", "00075",
			"00076", "00077", "00078", "00029", "00058", "00044", "00014",
			"00017", "00018", "00019", "00020", "00021", "00011", "00012",
			"00013", "00041", "00042", "00045", "00046" };
	/**
	 * Read from resources while the activity is being constructed, through App.getContext(), so
	 * the application context must exist before this activity is created.
	 */
	String[] _issue_Array = App.getContext().getResources()
			.getStringArray(R.array.issue_category);

	/**
	 * Parallel to issue_NO: entry i holds the category name for code i. Counts per category (12,
	 * 3, 5, 7, 2, 3, 4, 2, 1, 6, 5, 2) match the steps in issue_count.
	 */
	String[] issue_NAME = { _issue_Array[0], _issue_Array[0], _issue_Array[0],
			_issue_Array[0], _issue_Array[0], _issue_Array[0], _issue_Array[0],
			_issue_Array[0], _issue_Array[0], _issue_Array[0], _issue_Array[0],
			_issue_Array[0], _issue_Array[1], _issue_Array[1], _issue_Array[1],
			_issue_Array[2], _issue_Array[2], _issue_Array[2], _issue_Array[2],
			_issue_Array[2], _issue_Array[3], _issue_Array[3], _issue_Array[3],
			_issue_Array[3], _issue_Array[3], _issue_Array[3], _issue_Array[3],
			_issue_Array[4], _issue_Array[4], _issue_Array[5], _issue_Array[5],
			_issue_Array[5], _issue_Array[6], _issue_Array[6], _issue_Array[6],
			_issue_Array[6], _issue_Array[7], _issue_Array[7], _issue_Array[8],
			_issue_Array[9], _issue_Array[9], _issue_Array[9], _issue_Array[9],
			_issue_Array[9], _issue_Array[9], _issue_Array[10],
			_issue_Array[10], _issue_Array[10], _issue_Array[10],
			_issue_Array[10], _issue_Array[11], _issue_Array[11] };

	/**
	 * This method initializes popwindow.
	 * */
	private void initPopMenu() {
		// Builds the popup only once. Later calls keep the existing window, which onCreate,
		// onDestroy and the bottom-bar handlers share.
		if (mPop == null) {
			View menuView = this.getLayoutInflater().inflate(
					R.layout.camera_pup, null);
			mPop = new PopupWindow(menuView, LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
			Utilities.initPopMenu(this, mPop);
		}
	}

	/**
	 * Keeps the item spinner in step with the category spinner by swapping in that category's item
	 * array.
	 */
	public class issueOnSelectorListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> adapterView, View view,
				int position, long id) {
			// A new adapter is set on each category change, so the item selection starts over in
			// the new list. This keeps issue_count[category] + item inside that category's block.
			issueitemadapter = ArrayAdapter.createFromResource(
					CallCenterRequest.this, issue_items[position],
					android.R.layout.simple_spinner_item);
			issueitemadapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			issueitem_spinner.setAdapter(issueitemadapter);
		}

		public void onNothingSelected(AdapterView<?> adapterView) {
			return;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.question_online);

		address = (EditText) findViewById(R.id.eaddress);
		context = (EditText) findViewById(R.id.econtext);
		name = (EditText) findViewById(R.id.ename);
		tel = (EditText) findViewById(R.id.etel);
		phone = (EditText) findViewById(R.id.ephone);
		mail = (EditText) findViewById(R.id.email);
		call1999 = (ImageButton) findViewById(R.id.call1999);
		map = (ImageButton) findViewById(R.id.map);
		camera = (ImageButton) findViewById(R.id.camera);
		setting = (ImageButton) findViewById(R.id.setting);

		radiogroup = (RadioGroup) findViewById(R.id.radiogroup);
		boy = (RadioButton) findViewById(R.id.boy);
		girl = (RadioButton) findViewById(R.id.girl);

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mRoot = (RelativeLayout) findViewById(R.id.main);
		initPopMenu();
		if (mPop != null && mPop.isShowing()) {
			mPop.dismiss();
		}

		clear = (ImageButton) findViewById(R.id.clear);
		commit = (ImageButton) findViewById(R.id.commit);

		area_spinner = (Spinner) findViewById(R.id.area);
		issue_spinner = (Spinner) findViewById(R.id.issue);
		issueitem_spinner = (Spinner) findViewById(R.id.issue_item);

		// The area list comes from R.array.area_spinner, and its positions index area_code.
		areaadapter = ArrayAdapter.createFromResource(CallCenterRequest.this,
				R.array.area_spinner, android.R.layout.simple_spinner_item);
		areaadapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		area_spinner.setAdapter(areaadapter);

		issueadapter = ArrayAdapter.createFromResource(CallCenterRequest.this,
				R.array.issue_category, android.R.layout.simple_spinner_item);
		issueadapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		issue_spinner.setAdapter(issueadapter);
		issue_spinner.setOnItemSelectedListener(new issueOnSelectorListener());

		// Starts with category 0's items before any selection event, matching the category
		// spinner's initial position.
		issueitemadapter = ArrayAdapter.createFromResource(
				CallCenterRequest.this, R.array.issue_1_item,
				android.R.layout.simple_spinner_item);
		issueitemadapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		issueitem_spinner.setAdapter(issueitemadapter);

		back = (ImageButton) findViewById(R.id.back);

		mainmenu = (ImageButton) findViewById(R.id.mainmenu);

		pic = (ImageButton) findViewById(R.id.pic);
		// Restore the previously taken camera image.
		if (Config.WORK_CAMERA_TEMP_URI != null) {
			// Shows the camera image kept in Config.WORK_CAMERA_TEMP_URI by onActivityResult, so a
			// re-created screen still shows it. clearAllData sets it to null, so it is not
			// restored after a successful send or a clear.
			Bitmap bm = Utilities.getThumbnail(1,
					App.getContext(), Config.WORK_CAMERA_TEMP_URI,
					pic.getWidth());
			if (bm != null)
				pic.setImageBitmap(bm);
		}

		// sex is sent as "1" for boy and "0" for girl. It stays "null" until a button is checked,
		// which blocks sending.
		radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (boy.getId() == checkedId) {
					sex = "1";
				} else if (girl.getId() == checkedId) {
					sex = "0";
				}
			}
		});

		// Prefills the form from the first row of the "setting" table. Columns 1, 2, 3 and 6 are
		// read as name, number, mail and address.
		try {
			dbHelper = new SQLiteHelper(this, "info.db", null,
					Config.DB_VERSION);
			db = dbHelper.getWritableDatabase();
			cursor = db.query("setting", null, null, null, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
				if (cursor.getCount() >= 1) {

					if (flag == 0) {
						address.setText(cursor.getString(6));
					}
					name.setText(cursor.getString(1));
					// A number longer than 9 characters goes to phone, a shorter one to tel. For
					// example, a 10-character value fills phone and an 8-character value fills
					// tel.
					if (cursor.getString(2).length() > 9) {
						phone.setText(cursor.getString(2));
					} else {
						tel.setText(cursor.getString(2));
					}
					mail.setText(cursor.getString(3));
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			// When the query throws IllegalArgumentException, the shared Config.DB_VERSION is
			// raised by one and the helper is reopened under that version. The form is not
			// prefilled on that path.
			++Config.DB_VERSION;
			dbHelper = new SQLiteHelper(this, "info.db", null,
					Config.DB_VERSION);
			db = dbHelper.getWritableDatabase();
		} finally {
			// Only the cursor is closed here; db stays open for the life of the activity.
			if (cursor != null)
				cursor.close();
		}
		// The bottom bar buttons get the shared popup and root layout, so initPopMenu must run
		// before this call.
		Utilities.setupBottomFunctionEvent(call1999, map, camera, setting, this,
				mPop, mRoot);

		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utilities.vibratePhone();
				finish();
			}
		});

		mainmenu = (ImageButton) findViewById(R.id.mainmenu);
		Utilities.mainMenuButtonClick(mainmenu, this, MainActivity.class);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new location manager is made on every resume. A found address replaces whatever was
		// prefilled or typed, and is also shown in a toast.
		myLocationManager = new MyLocationManager();
		myLocationManager.updateLocation();
		String _currentAddress = myLocationManager.getCurrentAddress();

		if (_currentAddress != null) {
			Toast.makeText(this, _currentAddress, Toast.LENGTH_LONG).show();
			address.setText(_currentAddress);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Relies on onResume having set myLocationManager; Android always calls onResume before
		// onPause.
		myLocationManager.pauseUpdateLocation();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the gallery pick started in takePhoto. The chosen image is only shown
		// and is not kept in Config.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				Uri chosenImageUri = data.getData();
				try {
					Bitmap bm = Utilities.getThumbnail(2,
							App.getContext(), chosenImageUri, pic.getWidth());
					if (bm == null)
						return;
					pic.setImageBitmap(bm);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (requestCode == 0) {
			// Request code 0 is the camera capture started in takePhoto.
			if (resultCode == RESULT_OK) {
				if (data.getData() != null) {
					// A returned URI is kept in Config so onCreate can restore the thumbnail.
					Config.WORK_CAMERA_TEMP_URI = data.getData();
					try {
						Bitmap bm = Utilities.getThumbnail(1,
								App.getContext(),
								Config.WORK_CAMERA_TEMP_URI, pic.getWidth());
						if (bm == null)
							return;
						pic.setImageBitmap(bm);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {				
					// Without a URI, the camera's small bitmap is taken from the extras under
					// "data" and shown directly.
					Log.d(Config.CAMERA_TAG, String.valueOf(data.getExtras()));
					Bitmap bmp = (Bitmap) data.getExtras().get("data");
					pic.setImageBitmap(bmp);
				}
			}
		}
	}

	// Escapes user text for use inside the XML form fields
	private static String xmlEscape(String value) {
		// A null value becomes the literal text "null", the same sentinel post uses for missing
		// numbers.
		if (value == null) {
			return "null";
		}
		// "&" is replaced first so the ampersands added by the later replacements are not escaped
		// again; "a<b & c" becomes "a&lt;b &amp; c".
		return value.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("'", "&apos;")
				.replace("\"", "&quot;");
	}

	/**
	 * Runs on a worker thread. It builds the XML form, posts it, and parses the reply as text. UI
	 * work goes through runOnUiThread. Every failure, whether a non-200 status, an I/O error or a
	 * reply without a returncode, ends in sendFailed. It always returns null.
	 */
	private String post(String pic, String AreaCode, String address,
			String DescCode, String description, String cname,
			String ReplyType, String ReplyTel, String ReplyMobil,
			String ReplyEmail, String reportTime, String sex) {

		HttpPost httpRequest = new HttpPost(Config.serverUrl(uriAPI));

		// Add data to pass to the server
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Missing numbers are sent as the text "null", the same way picfilename and sex mark
		// absent values.
		if (ReplyTel == null) {
			ReplyTel = "null";
		}
		if (ReplyMobil == null) {
			ReplyMobil = "null";
		}
		// The picture value goes in a CDATA section inside its own field element and is not passed
		// through xmlEscape.
		String picstr = "<field name='ReportPic'><![CDATA["
				+ pic + "]]></field>";
		// User-typed values go through xmlEscape. AreaCode, DescCode, ReplyType, reportTime and
		// sex come from the fixed tables or are built in this class, and are inserted as they are.
		String checkstr = "<root><model><field name='CustTel'></field>"
				+ "<field name='ReportPic'></field>" + "<field name='Zipcode'>"
				+ AreaCode + "</field>" + "<field name='Address'>" + xmlEscape(address)
				+ "</field>" + "<field name='InformNo'>" + DescCode
				+ "</field>" + "<field name='Remark'>" + xmlEscape(description)
				+ "</field>" + "<field name='CustName'>" + xmlEscape(cname) + "</field>"
				+ "<field name='ReplyType'>" + ReplyType + "</field>"
				+ "<field name='ReplyTel'>" + xmlEscape(ReplyTel) + "</field>"
				+ "<field name='ReplyMobil'>" + xmlEscape(ReplyMobil) + "</field>"
				+ "<field name='ReplyEmail'>" + xmlEscape(ReplyEmail) + "</field>"
				+ "<field name='InComeTime'>" + reportTime + "</field>"
				+ "<field name='CustSex'>" + sex + "</field></model></root>";

		// The two documents differ only in ReportPic. When pic is "null" the field stays empty;
		// otherwise it holds picstr.
		if (!pic.equals("null")) {
			checkstr = "<root><model><field name='CustTel'></field>"
					+ "<field name='ReportPic'>" + picstr + "</field>"
					+ "<field name='Zipcode'>" + AreaCode + "</field>"
					+ "<field name='Address'>" + xmlEscape(address) + "</field>"
					+ "<field name='InformNo'>" + DescCode + "</field>"
					+ "<field name='Remark'>" + xmlEscape(description) + "</field>"
					+ "<field name='CustName'>" + xmlEscape(cname) + "</field>"
					+ "<field name='ReplyType'>" + ReplyType + "</field>"
					+ "<field name='ReplyTel'>" + xmlEscape(ReplyTel) + "</field>"
					+ "<field name='ReplyMobil'>" + xmlEscape(ReplyMobil) + "</field>"
					+ "<field name='ReplyEmail'>" + xmlEscape(ReplyEmail) + "</field>"
					+ "<field name='InComeTime'>" + reportTime + "</field>"
					+ "<field name='CustSex'>" + sex + "</field></model></root>";
		}
		// The whole XML document is sent as the single form field strXmlIn, URL-encoded as UTF-8.
		params.add(new BasicNameValuePair("strXmlIn", checkstr));

		try {

			// Add your data
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

			// Execute HTTP Post Request
			DefaultHttpClient client = new DefaultHttpClient();
			HttpResponse response = Instrumentation.execute(client, httpRequest);

			if (response.getStatusLine().getStatusCode() == 200) {
				SharedPreferences settings = this.getSharedPreferences(
						"regID_Pref", Context.MODE_PRIVATE);
				// The push registration id is read before parsing, for the second post. If none
				// was stored it is a single space.
				regidfinal = settings.getString("regId", " ");

				String strResult = EntityUtils.toString(response.getEntity());
				Log.d("repost", strResult);
				// The reply carries the result as escaped markup, so &gt; and &lt; are turned back
				// into angle brackets before searching for tags.
				strResult = strResult.replace("&gt;", ">");
				strResult = strResult.replace("&lt;", "<");
				Log.d("issac", strResult);
				// Takes the text between the first <returncode> and </returncode>. If the tag is
				// missing, index 1 does not exist and the exception handler below calls
				// sendFailed.
				String[] error2 = strResult.split("<returncode>")[1]
						.split("</returncode>");

				// "0" shows the error dialog and keeps the form. Codes other than "0" and "1"
				// produce no message.
				if (error2[0].equals("0")) {

					runOnUiThread(new Runnable() {
						public void run() {

							AlertDialog.Builder builder = new AlertDialog.Builder(
									CallCenterRequest.this);
							builder.setTitle(
									getApplicationContext().getString(
											R.string.question_error1))
									.setMessage(
											getApplicationContext().getString(
													R.string.question_error2))
									.setPositiveButton(
											getApplicationContext().getString(
													R.string.mail_commit),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													dialog.cancel();
												}
											});
							builder.show();

						}
					});
				}
				// returncode "1": the report was accepted; show its number,
				// register it for push and store it locally
				if (error2[0].equals("1")) {
					// The file number is taken the same way, from between <FileNo> tags; a missing
					// tag also ends in sendFailed.
					final String fileno = strResult.split("<FileNo>")[1]
							.split("</FileNo>")[0];
					runOnUiThread(new Runnable() {
						public void run() {

							AlertDialog.Builder builder = new AlertDialog.Builder(
									CallCenterRequest.this);
							builder.setTitle(
									getApplicationContext().getString(
											R.string.work_sent))
									.setMessage(
											getApplicationContext().getString(
													R.string.work_no)
													+ fileno)
									.setPositiveButton(
											getApplicationContext().getString(
													R.string.mail_commit),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													dialog.cancel();
												}
											});
							builder.show();

							// Clearing the fields here does not affect the local record, which
							// uses the strings passed into post. The spinners are not reset.
							clearAllData();
						}
					});
					// The push registration runs on its own thread, so a slow or failing second
					// request does not hold up this reply handling.
					new Thread(new Runnable() {

						public void run() {
							post(regidfinal, fileno);
						}
					}).start();
					Log.d("issac", fileno);
					runOnUiThread(new Runnable() {
						public void run() {
							// Rebuilds the same index used for DescCode, as issue_count[category]
							// + item. The spinner positions are read when this runnable runs, not
							// when the form was sent.
							int issueIndex = issue_count[issue_spinner
									.getSelectedItemPosition()]
									+ issueitem_spinner
											.getSelectedItemPosition();
							ControlSQL.insertWork_Data(
									CallCenterRequest.this,
									fileno,
									area_code[area_spinner
											.getSelectedItemPosition()],
									area_spinner
											.getItemAtPosition(
													area_spinner
															.getSelectedItemPosition())
											.toString(),
									issue_NO[issueIndex],
									issue_NAME[issueIndex],
									issueitem_spinner
											.getItemAtPosition(
													issueitem_spinner
															.getSelectedItemPosition())
											.toString(), description, cname,
									reportTime, " ", address, " ", " ",
									"\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd",
									" ");

						}
					});
				}
			} else {
				sendFailed();
			}
		} catch (IOException e) {
			sendFailed();
		} catch (Exception e) {
			sendFailed();
		}
		// Callers ignore the result; all outcomes are reported to the user through dialogs or
		// toasts.
		return null;
	}

	// the report did not reach the service (offline, or no return code in the reply); the form
	// keeps what was typed
	private void sendFailed() {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(CallCenterRequest.this,
						getApplicationContext().getString(R.string.question_error1),
						Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismisses the shared popup so it is not left open when the activity goes away.
		if (mPop != null && mPop.isShowing()) {
			mPop.dismiss();
		}
	}

	public void takePhoto(View v) {
		Utilities.vibratePhone();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.btn_star_big_on)
				.setMessage(
						App.getContext()
								.getString(R.string.smail_picsource))
				.setPositiveButton(
						App.getContext().getString(
								R.string.smail_fromcamera),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								// Request code 0 is the one onActivityResult treats as a camera
								// capture.
								startActivityForResult(intent, 0);
							}
						})
				.setNegativeButton(
						App.getContext().getString(
								R.string.smail_fromgallery),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent photoPickerIntent = new Intent(
										Intent.ACTION_GET_CONTENT);
								photoPickerIntent.setType("image/*");
								// Request code 1 is the one onActivityResult treats as a gallery
								// pick.
								startActivityForResult(photoPickerIntent, 1);
							}
						});
		AlertDialog about_dialog = builder.create();
		about_dialog.show();
	}

	public void clearButtonClick(View v) {
		Utilities.vibratePhone();
		clearAllData();
	}

	public void commitButtonClick(View v) {
		Utilities.vibratePhone();
		// A new dialog and a new set of reply checkboxes are inflated on every commit tap, so the
		// reply choices always start from the layout defaults.
		dialog_view = LayoutInflater.from(this).inflate(R.layout.report_pop,
				null);
		dialog = new AlertDialog.Builder(this).create();
		dialog.setView(dialog_view);
		final CheckBox telReply = (CheckBox) dialog_view.findViewById(R.id.checkBox1);
		final CheckBox phoneReply = (CheckBox) dialog_view.findViewById(R.id.checkBox2);
		final CheckBox mailReply = (CheckBox) dialog_view.findViewById(R.id.checkBox3);
		ImageButton cancel = (ImageButton) dialog_view
				.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utilities.vibratePhone();
				Log.d("name", picfilename);
				// On cancel, a picfilename other than "null" is replaced by its MD5 form through
				// Utilities.EncoderByMd5 before the dialog closes.
				if (!picfilename.equals("null")) {
					try {
						picfilename = Utilities.EncoderByMd5(picfilename);
						Log.d("mime", picfilename);
					} catch (NoSuchAlgorithmException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

				}
				dialog.dismiss();
			}
		});
		ImageButton sent = (ImageButton) dialog_view.findViewById(R.id.sent);
		sent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utilities.vibratePhone();
				final StringBuilder sb = new StringBuilder();
				sb.append(getApplicationContext().getString(R.string.forget));
				// Collects one line per missing field after the R.string.forget heading. It is
				// shown only when the combined check below fails.
				if (address.getText().toString().equals("")) {
					sb.append("\n"
							+ getApplicationContext().getString(
									R.string.question_faddress));
				}
				if (context.getText().toString().equals("")) {
					sb.append("\n"
							+ getApplicationContext().getString(
									R.string.question_fcontext));
				}
				if (name.getText().toString().equals("")) {
					sb.append("\n"
							+ getApplicationContext().getString(
									R.string.question_fname));
				}
				if (sex.equals("null")) {
					sb.append("\n"
							+ getApplicationContext().getString(
									R.string.question_fsex));
				}
				// tel must have at least 7 characters; an empty field also fails the length test.
				if (tel.getText().toString().equals("")
						|| tel.getText().length() < 7) {
					sb.append("\n"
							+ getApplicationContext().getString(
									R.string.question_nophone));
				}
				// The same five conditions as the checks above. Sending goes ahead only when none
				// of them added a line.
				if (!address.getText().toString().equals("")
						&& !context.getText().toString().equals("")
						&& !name.getText().toString().equals("")
						&& !sex.equals("null")
						&& !tel.getText().toString().equals("")
						&& tel.getText().length() >= 7) {

					// Each checkbox becomes "0" or "1" so it can be concatenated into ReplyType.
					if (telReply.isChecked()) {
						flag1 = "1";
					} else {
						flag1 = "0";
					}

					if (phoneReply.isChecked()) {
						flag2 = "1";
					} else {
						flag2 = "0";
					}

					if (mailReply.isChecked()) {
						flag3 = "1";
					} else {
						flag3 = "0";
					}

					// each send starts from both numbers given
					cphone = "1";
					ctel = "1";
					// With the second reply box checked, an empty number turns its digit in
					// ReplyType to "0".
					if (flag2.equals("1")) {
						if (phone.getText().toString().equals("")) {
							cphone = "0";
						}
						if (tel.getText().toString().equals("")) {
							ctel = "0";
						}
					}

					// Without the second box the type is "100" + mail flag + "00", for example
					// "100100" with mail checked. With it the type is "0" + tel + phone + "1" +
					// "00", for example "011100" when both numbers are given.
					if (flag2.equals("0")) {
						ReplyType = "100" + flag3 + "00";
					} else {
						ReplyType = "0" + ctel + cphone + flag2 + "00";
					}

					Time t = new Time();
					t.setToNow();
					@SuppressWarnings("deprecation")
					int year = t.year, month = t.month + 1;
					// Time.month counts from 0, so month is at most 12 after adding one.
					if (month == 13) {
						month = 1;
					}
					int day = t.monthDay, hour = t.hour, minute = t.minute, second = t.second;
					// Fields are not zero-padded, so 9:05:07 is written as 9:5:7 inside the
					// year/month/day string.
					final String time = String.valueOf(year) + "/"
							+ String.valueOf(month) + "/" + String.valueOf(day)
							+ " " + String.valueOf(hour) + ":"
							+ String.valueOf(minute) + ":"
							+ String.valueOf(second);

					// A chosen reply channel needs its contact data: the second box needs both
					// numbers, and the mail box needs a mail address. Otherwise only a toast is
					// shown and nothing is sent.
					if (flag2.equals("1")
							&& (phone.getText().toString().equals("") || tel
									.getText().toString().equals(""))) {
						Toast.makeText(
								CallCenterRequest.this,
								getApplicationContext().getString(
										R.string.question_nophone),
								Toast.LENGTH_LONG).show();
					} else if (flag3.equals("1")
							&& mail.getText().toString().equals("")
							) {
						Toast.makeText(
								CallCenterRequest.this,
								getApplicationContext().getString(
										R.string.question_nomail),
								Toast.LENGTH_LONG).show();
					} else {
						// The network call must stay off the UI thread. The arguments, including
						// spinner positions and field text, are read when the thread runs.
						new Thread(new Runnable() {
							@Override
							public void run() {
								post(picfilename,
										area_code[area_spinner
												.getSelectedItemPosition()],
										address.getText().toString(),
										issue_NO[issue_count[issue_spinner
												.getSelectedItemPosition()]
												+ issueitem_spinner
														.getSelectedItemPosition()],
										context.getText().toString(), name
												.getText().toString(),
										ReplyType, tel.getText().toString(),
										phone.getText().toString(), mail
												.getText().toString(), time,
										sex);
							}
						}).start();
					}
				} else {
					// Shows the heading plus every missing field collected above.
					Toast.makeText(CallCenterRequest.this, sb,
							Toast.LENGTH_SHORT).show();
				}
				// The dialog closes on every path, so after a failed check the user taps commit
				// again to retry.
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Registers the accepted file number for push delivery. The JSON holds the push id and the
	 * file number, with fixed "sys" and "srv" values, and is sent as the form field "mail".
	 * Failures are only printed; the user sees a toast only on status 200.
	 */
	void post(String regId, String id) {
		try {
			// Create a new HttpClient and Post Header
			HttpPost httpPost = new HttpPost(Config.serverUrl(uriAPI2));
			JSONObject jsonObject = new JSONObject();

			// add data to jsonObject
			jsonObject.put("mid", "");
			jsonObject.put("pushid", regId);
			jsonObject.put("sys", "A");
			jsonObject.put("srv", "w");
			jsonObject.put("id", id);

			// Add json data to post header
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("mail", jsonObject.toString()));

			// Add your data
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

			Log.v("json", jsonObject.toString());

			// Execute HTTP Post Request
			DefaultHttpClient client = new DefaultHttpClient();
			HttpResponse response = Instrumentation.execute(client, httpPost);

			if (response.getStatusLine().getStatusCode() == 200) {
				String strResult = EntityUtils.toString(response.getEntity());
				System.out.println("postok");
				Log.v("Return code", strResult);
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(CallCenterRequest.this, "work sent", Toast.LENGTH_SHORT).show();
					}
				});
			}
		} catch (ConnectException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets the text fields, the sex choice and the picture. The spinners keep their positions,
	 * and sex returns to "null" only through the radio listener's branches.
	 */
	private void clearAllData() {
		name.setText("");
		context.setText("");
		tel.setText("");
		phone.setText("");
		address.setText("");
		mail.setText("");
		radiogroup.clearCheck();
		pic.setImageBitmap(null);
		// Forget the stored camera image.
		Config.WORK_CAMERA_TEMP_URI = null;
	}

	@Override
	protected void onStart() {
	    super.onStart();
	    // Reports the start and stop of this activity to the instrumentation agent's
	    // ApplicationStateMonitor, in step with the activity lifecycle.
	    ApplicationStateMonitor.getInstance().activityStarted();
	}

	@Override
	protected void onStop() {
	    super.onStop();
	    ApplicationStateMonitor.getInstance().activityStopped();
	}

}
