/*
 * Lets a user write a mail to the mayor's office, optionally with a photo, and hands it to a mail
 * app the user picks. onCreate fills the name, phone, mail and address fields from the first row
 * of the local setting table. When GPS is on, it also starts location updates, and onResume copies
 * the resulting address into an empty address field. commitButtonClick checks the fields, builds
 * an ACTION_SEND intent and opens a chooser with request code 2. When the chooser returns,
 * onActivityResult records the mail locally, posts its id to the server on a new thread and clears
 * the form. The attached photo's URI is kept in the static Config.MAYOR_CAMERA_TEMP_URI, which the
 * camera and gallery results set and a send or clear resets.
 */
package tw.com.ralvobex.mail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

import tw.com.ralvobex.app1999_android.MainActivity;
import tw.com.ralvobex.app1999_android.R;
import tw.com.ralvobex.sql.ControlSQL;
import tw.com.ralvobex.sql.SQLiteHelper;
import tw.com.ralvobex.sql.SettingStruct;
import tw.com.ralvobex.utilities.App;
import tw.com.ralvobex.utilities.Config;
import tw.com.ralvobex.utilities.MyLocationManager;
import tw.com.ralvobex.utilities.Utilities;

@Instrumented
public class MayorMailSend extends Activity {
	/**
	 * Passed through Config.serverUrl before use, so the request goes to whatever URL that method
	 * builds from this value.
	 */
	public static final String uriAPI = "http://203.0.113.10/k1999/mail.php";
	private final String MAYOR_MAIL_ADDRESS = "mayor@cityhall.example";
	/**
	 * These are the form's edit fields; context here is the mail body field, not an Android
	 * Context.
	 */
	private EditText address, name, tel, mail, title, context;
	private double dLat;
	private double dLng;
	/**
	 * Inflated once by initPopMenu and shared with the bottom bar set up in onCreate; it is
	 * dismissed in onCreate and onDestroy if it is showing.
	 */
	PopupWindow mPop;
	ImageButton pic, clear, commit, call1999, map, camera, settings, back, mainmenu;
	Bitmap bmpPhoto;
	File destination;
	/**
	 * Reset to 0 in onCreate; getSettingsFromDB fills the address from the setting row only while
	 * it is 0.
	 */
	int flag;
	/**
	 * orgtitle and orgcontext are captured at commit and saved in the local mail record when the
	 * chooser returns. uuidfinal is a random UUID with its dashes removed (32 hex characters),
	 * used in the subject, the record and the server post alike.
	 */
	public String orgcontext, orgtitle, uuidfinal;
	/**
	 * Push registration id read from the regID_Pref preferences at commit, or "" when none is
	 * stored.
	 */
	public String regidfinal;
	String picfilename = "null";
	RelativeLayout mRoot;
	private SQLiteHelper dbHelper;
	private SQLiteDatabase db;
	private Cursor cursor, cursor2;
	Uri attachedFileUri = null;
	ArrayList<SettingStruct> setting;
	/**
	 * Static, so a version raised after a failed open stays raised for later opens of info.db in
	 * the same process.
	 */
	private static int DB_VERSION = 1;
	/**
	 * Stays null while GPS is off, and onResume and onPause test for that.
	 */
	MyLocationManager myLocationManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mailto);
		
		flag = 0;
		dLat = 0;
		dLng = 0;
		// Views must be looked up first, because the steps below write into the fields and hand
		// the buttons to the bottom bar.
		findViewsByResourceID();
		initPopMenu();
		checkGPSProvider();

		if (mPop != null && mPop.isShowing()) {
			mPop.dismiss();
		}

		// The URI is static, so a photo attached on an earlier visit to this screen is shown again
		// here; type 1 is the same thumbnail mode the camera result uses.
		if (Config.MAYOR_CAMERA_TEMP_URI != null) {

			Bitmap attachedImage = Utilities.getThumbnail(1, App.getContext(), Config.MAYOR_CAMERA_TEMP_URI, pic.getWidth());
			// A failed thumbnail only leaves the button's own image; the rest of the form is set
			// up below all the same.
			if (attachedImage != null) {
				pic.setImageBitmap(attachedImage);
			}
		}
		// Needs mPop from initPopMenu, which is why that call comes first.
		Utilities.setupBottomFunctionEvent(call1999, map, camera, settings,
					MayorMailSend.this, mPop, mRoot);
		getSettingsFromDB();
		Utilities.mainMenuButtonClick(mainmenu, this, MainActivity.class);
	}

	private void findViewsByResourceID() {
		call1999 = (ImageButton) findViewById(R.id.call1999);
		map = (ImageButton) findViewById(R.id.map);
		camera = (ImageButton) findViewById(R.id.camera);
		settings = (ImageButton) findViewById(R.id.setting);
		title = (EditText) findViewById(R.id.mail_Title);
		name = (EditText) findViewById(R.id.ename);
		tel = (EditText) findViewById(R.id.etel);
		mail = (EditText) findViewById(R.id.email);
		address = (EditText) findViewById(R.id.eaddress);
		context = (EditText) findViewById(R.id.econtext);
		pic = (ImageButton) findViewById(R.id.pic);
		clear = (ImageButton) findViewById(R.id.clear);
		commit = (ImageButton) findViewById(R.id.commit);
		back = (ImageButton) findViewById(R.id.back);
		mainmenu = (ImageButton) findViewById(R.id.mainmenu);
		mRoot = (RelativeLayout) findViewById(R.id.main);
	}

	/**
	 * Inflates the camera popup only when none exists yet, so calling it again reuses the same
	 * window.
	 */
	private void initPopMenu() {
		if (mPop == null) {
			View popView = getLayoutInflater().inflate(R.layout.camera_pup, null);
			mPop = new PopupWindow(popView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			Utilities.initPopMenu(getApplication(), mPop);
		}
	}

	private void checkGPSProvider() {
		LocationManager locationManager = (LocationManager) App
				.getContext()
				.getSystemService(Context.LOCATION_SERVICE);
		// With GPS off the user is sent to the location settings and no MyLocationManager is made
		// until the user comes back with GPS on, so onResume and onPause skip their location work.
		if (!locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
			startActivityForResult(myIntent, REQUEST_CODE);
		}else{
			// The constructor is followed straight away by updateLocation, so an address can be
			// ready by the first onResume.
			myLocationManager = new MyLocationManager();
			myLocationManager.updateLocation();
		}
	}
	
	/**
	 * Request code for the location settings screen, while 0, 1 and 2 are camera, gallery and mail
	 * chooser.
	 */
	private static final int REQUEST_CODE = 5;
	/**
	 * Opens info.db and keeps db open in the field, because onActivityResult later queries
	 * work_temp through it. Only the first row of setting is used: column 1 is the name, 2 the
	 * phone, 3 the mail and 6 the address. The logging loop reads columns 0 to 6, so the table is
	 * assumed to have at least seven columns.
	 */
	private void getSettingsFromDB() {
		try {
			dbHelper = new SQLiteHelper(this, "info.db", null, DB_VERSION);
			db = dbHelper.getWritableDatabase();
			cursor = db.query("setting", null, null, null, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
				if (Config.TRACE) {
					Log.d(Config.SETTINGS_TAG, "Setting count: " + String.valueOf(cursor.getCount()));
				}
				// With zero rows the fields keep whatever they hold; the cursor is closed in
				// finally either way.
				if (cursor.getCount() >= 1) {
					for (int i = 0; i < 7; i++) {
						Log.d ("settings_row", String.valueOf(cursor.getString(i)));
					}
					
					name.setText(cursor.getString(1));
					tel.setText(cursor.getString(2));
					mail.setText(cursor.getString(3));
					if (flag == 0) {
						address.setText(cursor.getString(6));
					}
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			DB_VERSION += 1;
			// Reopened at the raised version, so the helper itself upgrades from the stored one;
			// the static stays raised for later opens of info.db in this process.
			dbHelper = new SQLiteHelper(this, "info.db", null, DB_VERSION);
			db = dbHelper.getWritableDatabase();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Fills the address only when it is still empty, so a typed address is never replaced. When
	 * getCurrentAddress returns null the field stays empty and the next onResume tries again.
	 */
	@Override
	protected void onResume(){
		super.onResume();
		if(address.getText().toString().equals("") && myLocationManager!=null){
			String currentAddress = myLocationManager.getCurrentAddress(); 
			if(currentAddress!=null){Toast.makeText(this, currentAddress, Toast.LENGTH_LONG).show(); address.setText(currentAddress);}
		}
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		if(myLocationManager!=null){
			myLocationManager.pauseUpdateLocation();
		}
	}

	/**
	 * Dispatches on request code: 0 is the camera, 1 the gallery, 2 the mail chooser and
	 * REQUEST_CODE the location settings.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// back from the mail chooser
		if (requestCode == 2) {

			// A new mail is stored with case id "0", received flag "0" and a count of 0.
			String case_id = "0";
			String receive = "0";

			// Time.month is zero-based, hence the +1. No field is zero-padded, so 9:05:07 on the
			// 3rd of April becomes "...-4-3 9:5:7".
			Time now = new Time();
			now.setToNow();
			int year = now.year;
			int month = now.month + 1;
			if (month == 13) {
				month = 1;
			}
			int day = now.monthDay;
			int hour = now.hour;
			int minute = now.minute;
			int second = now.second;
			String date_time = year + "-" + month + "-" + day + " " + hour
					+ ":" + minute + ":" + second;

			
			// Runs for any resultCode from the chooser, using the uuidfinal, orgtitle and
			// orgcontext set by commitButtonClick.
			ControlSQL.insertMail(this, case_id, uuidfinal, receive,
					date_time, orgtitle, orgcontext);
			ControlSQL.insertMail_count(this, case_id, uuidfinal, 0);
			
			try {
				// Uses the db opened in getSettingsFromDB; if the query fails, the catch below still
				// clears the form.
				cursor2 = db
						.query("work_temp", null, null, null, null, null, null);
				if (cursor2 != null) {
					cursor2.moveToFirst();
					// Only when work_temp holds exactly one row is it overwritten with "1" and
					// blank values; zero or several rows are left as they are.
					if (cursor2.getCount() == 1) {

						ControlSQL.updateMailTemp(this, "1", "", "", "", "", "");
					}

					// post does network I/O, which Android does not allow on the main thread, so
					// it runs on a new thread and shows its own dialog through runOnUiThread.
					Runnable runnable = new Runnable() {

						@Override
						public void run() {

							post(regidfinal,uuidfinal);

						}
					};
					new Thread(runnable).start();
				}
			} catch (Exception e) {
				e.printStackTrace();

			} finally {
				
				// In finally, so the form is cleared even if the work_temp query throws.
				clearAllData();
				if (cursor2 != null) {
					cursor2.close();
				}
			}
			
			Config.MAYOR_CAMERA_TEMP_URI = null;
		}

		// picked from gallery
		else if (requestCode == 1) {

			// On a cancelled pick nothing changes, and any earlier attachment stays.
			if (resultCode == RESULT_OK) {
				if (data.getData() != null) {
					Uri selectedImage = data.getData();

					// The URI is stored before the thumbnail is made, so a thumbnail failure still
					// leaves the image attached.
					Config.MAYOR_CAMERA_TEMP_URI = selectedImage;
					try {
						Bitmap previewBitmap = Utilities.getThumbnail(2,
								App.getContext(), selectedImage,
								pic.getWidth());

						
						if (previewBitmap != null) {
							pic.setImageBitmap(previewBitmap);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// Without a data URI only the extras are logged, and no attachment is set.
					Log.d(Config.CAMERA_TAG, String.valueOf(data.getExtras()));
				}
			}

			
		}

		// taken with the camera
		else if (requestCode == 0) {

			if (resultCode == RESULT_OK) {
				// Some camera apps return a URI while others return only a small bitmap in the
				// "data" extra. The else branch saves that bitmap to a file so it can be attached
				// by URI.
				if (data.getData() != null) {

					Config.MAYOR_CAMERA_TEMP_URI = data.getData();
					
					try {
						Bitmap previewBitmap = Utilities.getThumbnail(1,
								App.getContext(),
								Config.MAYOR_CAMERA_TEMP_URI,
								pic.getWidth());

						if (previewBitmap != null) {
							pic.setImageBitmap(previewBitmap);
						}
						
					} catch (Exception e) {
						e.printStackTrace();

					}
				} else {
					Bitmap bmp = (Bitmap) data.getExtras().get("data");
					pic.setImageBitmap(bmp);
					Config.MAYOR_CAMERA_TEMP_URI = writeBitmapToFile(bmp);

					Log.d(Config.MAYOR_MAIL_TAG, "Attached File URI - "
							+ attachedFileUri);
					// a photo that could not be saved is not attached, so it is not shown either
					if (Config.MAYOR_CAMERA_TEMP_URI == null) {
						pic.setImageBitmap(null);
					}
				}
			}
		}

		// back from the location settings, where the user may have turned GPS on
		else if (requestCode == REQUEST_CODE) {
			if (((LocationManager) App.getContext().getSystemService(Context.LOCATION_SERVICE))
					.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				myLocationManager = new MyLocationManager();
			}
		}
	}

	/**
	 * Builds the external storage path from its parent and name, which points back at the same
	 * directory, and appends K1999/Photos, creating it when absent. Each camera photo is written
	 * to the fixed name mayorMail.jpg, so a new photo overwrites the last one. If the directory
	 * cannot be made, the FileOutputStream throws FileNotFoundException and the method returns
	 * null.
	 */
	private Uri writeBitmapToFile(Bitmap bitmap) {
		File dir = new File(Environment.getExternalStorageDirectory()
				.getParent() + "/"
				+ Environment.getExternalStorageDirectory().getName()
				+ "/K1999/Photos");
		if (!dir.exists()) {
			dir.mkdirs();
		}

		File capturedFile = null;
		BufferedOutputStream stream;
		try {
			capturedFile = new File(dir + "/" + "mayorMail.jpg");
			stream = new BufferedOutputStream(new FileOutputStream(
					capturedFile));
			// JPEG at quality 100; compress returns false when encoding fails, and the stream is
			// flushed and closed before that result is checked.
			boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			stream.flush();
			stream.close();
			if (!written) {
				return null;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		// null above when the photo could not be written whole, so no missing or partial file is attached
		return Uri.fromFile(capturedFile);
	}

	/**
	 * Queries the media store for images sorted by DATE_TAKEN, newest first, and builds a content
	 * URI from the first row's _ID. It returns null when there are no images.
	 */
	private Uri getTheLatestImageUri() {
		Uri result = null;
		ContentResolver cr = getContentResolver();

		String[] projection = new String[] { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATE_TAKEN };
		Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, projection[1] + " DESC");

		if (cursor.moveToFirst()) {
			String uristringpic = "content://media/external/images/media/"
					+ cursor.getInt(0);
			result = Uri.parse(uristringpic);
			Log.i("TAG", "newuri   " + result);
		}

		cursor.close();
		return result;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mPop != null && mPop.isShowing()) {
			mPop.dismiss();
		}
	}

	/**
	 * Sends one form field, "mail", whose value is the JSON
	 * {"mid":uuid,"pushid":regId,"sys":"A","srv":"m"}, URL-encoded as UTF-8.
	 */
	void post(String regId, String uuid) {
		try {
			HttpPost httpPost = new HttpPost(Config.serverUrl(uriAPI));
			JSONObject jsobj = new JSONObject();
			jsobj.put("mid", uuid);
			jsobj.put("pushid", regId);
			jsobj.put("sys", "A");
			jsobj.put("srv", "m");
			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();

			nameValuePair.add(new BasicNameValuePair("mail", jsobj
					.toString()));

			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair,
					HTTP.UTF_8));
			Log.v("json", jsobj.toString());
			HttpClient httpClient = new DefaultHttpClient();
			// The request is executed through Instrumentation.execute rather than by calling the
			// client directly.
			HttpResponse response = Instrumentation.execute(httpClient,httpPost);
			
			// The confirmation dialog appears only on status 200; any other status or exception is
			// only logged, and the user sees nothing.
			if (response.getStatusLine().getStatusCode() == 200) {

				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						AlertDialog.Builder builder = new AlertDialog.Builder(
								MayorMailSend.this);
						builder.setMessage(MayorMailSend.this.getApplicationContext().getString(R.string.maildone_1)
								+ "\n"
								+ MayorMailSend.this.getApplicationContext().getString(R.string.maildone_2)
								+ "\n"
								+ MayorMailSend.this.getApplicationContext().getString(R.string.maildone_3))
								.setPositiveButton(
										MayorMailSend.this.getApplicationContext().getString(R.string.mail_commit),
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
		} catch (ConnectException ex) {

			ex.printStackTrace();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Empties all six fields and the preview and drops the photo URI, so the next commit takes the
	 * no-photo branch.
	 */
	private void clearAllData() {

		Utilities.vibratePhone();
		name.setText("");
		tel.setText("");
		context.setText("");
		address.setText("");
		mail.setText("");
		title.setText("");
		pic.setImageBitmap(null);

		Config.MAYOR_CAMERA_TEMP_URI = null;
		attachedFileUri = null;
		destination = null;
	}

	
	/**
	 * Finishes first and vibrates after, so the vibration still runs as the screen closes.
	 */
	public void backPrevious(View v) {
		finish();
		Utilities.vibratePhone();
	}

	public void takePhoto(View v) {

		Utilities.vibratePhone();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.btn_star_big_on)
				.setMessage(App.getContext().getString(R.string.smail_picsource))
				.setPositiveButton(App.getContext().getString(R.string.smail_fromcamera),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								startActivityForResult(intent, 0);
							}
						})
				.setNegativeButton(App.getContext().getString(R.string.smail_fromgallery),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent photoPickerIntent = new Intent(
										Intent.ACTION_GET_CONTENT);
								photoPickerIntent.setType("image/*");
								startActivityForResult(photoPickerIntent, 1);
							}
						});

		AlertDialog about_dialog = builder.create();
		about_dialog.show();

	}

	public void clearButtonClick(View v) {
		clearAllData();
	}

	public void commitButtonClick(View v) {

		Utilities.vibratePhone();

		// A fresh id is made on every tap, even when the checks below fail and nothing is sent.
		UUID uuid = UUID.randomUUID();
		uuidfinal = uuid.toString().replace("-", "");
		SharedPreferences prefs = this.getSharedPreferences("regID_Pref",
				Context.MODE_PRIVATE);
		regidfinal = prefs.getString("regId", "");

		// Collects the names of missing fields for the toast. A phone number shorter than seven
		// characters is listed as missing too.
		StringBuilder sb = new StringBuilder();

		sb.append(this.getApplicationContext().getString(R.string.forget));
		if (title.getText().toString().equals("")) {
			
			sb.append("\n" + this.getApplicationContext().getString(R.string.smail_title));
		}
		if (context.getText().toString().equals("")) {
			
			sb.append("\n" + this.getApplicationContext().getString(R.string.smail_content));
		}
		if (name.getText().toString().equals("")) {
			
			sb.append("\n" + this.getApplicationContext().getString(R.string.smail_name));
		}
		if (mail.getText().toString().equals("")) {
			
			sb.append("\n" + this.getApplicationContext().getString(R.string.smail_mail));
		}
		if (tel.getText().toString().equals("") || tel.getText().length() < 7) {
			
			sb.append("\n" + this.getApplicationContext().getString(R.string.smail_tel));
		}
		if (address.getText().toString().equals("")) {
			
			sb.append("\n" + this.getApplicationContext().getString(R.string.smail_address));
		}
		Intent mailto = new Intent(android.content.Intent.ACTION_SEND);
		orgtitle = title.getText().toString();
		orgcontext = context.getText().toString();
		Log.d("content", orgcontext);
		Log.d("content", context.getText().toString());
		// The body lists the name, phone and address, then a blank line, the content heading with
		// the flow text, and finally the typed content; the user's mail address is not included.
		String contextok = this.getApplicationContext().getString(R.string.smail_info) + "\n" + this.getApplicationContext().getString(R.string.smail_name) + ":" + name.getText().toString() + "\n"
				+ this.getApplicationContext().getString(R.string.smail_tel) + ":" + tel.getText().toString() + "\n"
				+ this.getApplicationContext().getString(R.string.smail_address) + ":" + address.getText().toString() + "\n" + "\n"
				+   this.getApplicationContext().getString(R.string.smail_content2) + ":" + App.getContext().getString(R.string.smail_flow)+ "\n"
				+ context.getText().toString();
		

		
		// The type is "plain/text" without a photo and is replaced by "application/octet-stream"
		// when a photo is attached.
		mailto.setType("plain/text");

		mailto.putExtra(
				android.content.Intent.EXTRA_EMAIL,
				new String[] { MAYOR_MAIL_ADDRESS });
		
		// The subject is the fixed tag, then the id and the title, each in brackets; a title of
		// "Broken lamp" ends the subject with "[Broken lamp]".
		mailto.putExtra(android.content.Intent.EXTRA_SUBJECT, "[397220000A]" + "[" +uuidfinal+ "]"+ "[" + title.getText().toString() + "]");
		mailto.putExtra(android.content.Intent.EXTRA_TEXT,contextok);

		// The required fields differ by branch: without a photo, title, name, content, phone and
		// mail must be filled; with a photo, address, title, name, content and phone must be
		// filled.
		if (Config.MAYOR_CAMERA_TEMP_URI == null) {

			if (title.getText().toString().equals("") || name.getText().toString().equals("")
					|| context.getText().toString().equals("")
					|| tel.getText().toString().equals("")
					|| mail.getText().toString().equals("")) {

				Toast.makeText(this, sb, Toast.LENGTH_SHORT).show();

			} else {

				
				try {
				
					// Code 2 brings the chooser's return to onActivityResult, where the mail is
					// recorded, posted and cleared.
					startActivityForResult(Intent.createChooser(mailto, this.getApplicationContext().getString(R.string.smail_way)), 2);

			} catch (android.content.ActivityNotFoundException ex) {
				ex.printStackTrace();

			}

			}
		}

		else {

			if (address.getText().toString().equals("")
					|| title.getText().toString().equals("")
					|| name.getText().toString().equals("")
					|| context.getText().toString().equals("")
					|| tel.getText().toString().equals("")) {

				Toast.makeText(this, sb, Toast.LENGTH_SHORT).show();

			} else {
				// The photo URI goes in EXTRA_STREAM so the chosen mail app attaches it.
				mailto.putExtra(Intent.EXTRA_STREAM,
						Config.MAYOR_CAMERA_TEMP_URI);
				mailto.setType("application/octet-stream");

				try {
					startActivityForResult(Intent.createChooser(mailto, App.getContext().getString(R.string.smail_way)), 2);
				} catch (android.content.ActivityNotFoundException ex) {
					Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT)
							.show();

				}
			}
			}
	}

	/**
	 * Reports this activity's start to the application state monitor, which pairs with the stop
	 * report in onStop.
	 */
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
