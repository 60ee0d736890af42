/*
 * Posts a photo to Facebook through a chain of three child activities: login, then a description
 * screen, then the upload. Each is started for a result and matched by its request code in
 * onActivityResult. The extras this activity was started with are kept in mBundle, passed as they
 * are to the description screen, and then passed to the upload with the typed "desc" added. No
 * internet at start, a failed login, a cancelled description or any upload result ends the flow,
 * with a toast in every case except the cancelled description.
 */
package tw.com.ralvobex.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

import tw.com.ralvobex.app1999_android.R;
import tw.com.ralvobex.utilities.Config;

/**
 * 1.getIntent，然後判斷有沒有登入facebook，如果沒有就進入登入
 * 2.跳出自定義圖片說明輸入畫面
 * 3.輸入完成後直接上傳圖片
 */
@Instrumented
public class CameraToFacebook extends Activity {
	/**
	 * Request codes identifying which step of the chain has returned.
	 */
	private static final int LOGIN_FACEBOOK = 0;
	private static final int CUSTOM_DESCRIPTION = 1;
	private static final int PUBLISH_PHOTO = 2;
	
	private Bundle mBundle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Checked before anything else; without a connection the activity closes and no login is
		// started.
		if (!Config.haveInternet()) {
			Log.d("DEBUG", "No internet connection.");
			Toast.makeText(this, getResources().getString(R.string.network_connection_error), Toast.LENGTH_SHORT).show();
			
			this.finish();
			return;
		}
		
		init();
		Intent intent = new Intent();
		intent.setClass(this, LoginFacebookActivity.class);
		
		//進入登入facebook頁面
		startActivityForResult(intent, LOGIN_FACEBOOK);
	}
	
	private void init() {
		mBundle = getIntent().getExtras();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode) {
		case LOGIN_FACEBOOK:
			if (resultCode == RESULT_OK) {
				//Go to facebook custom page		
				Intent intent = new Intent();
				intent.putExtras(mBundle);
				intent.setClass(this, CustomFacebookPhotoDescActivity.class);
				
				//Input photo description
				startActivityForResult(intent, CUSTOM_DESCRIPTION);
			} else {
				Toast.makeText(this, R.string.login_facebook_notice, Toast.LENGTH_SHORT).show();
				finish();
			}
			break;
			
		case CUSTOM_DESCRIPTION:
			if (resultCode == Activity.RESULT_OK) {
				// The text arrives under "desc", the key CustomFacebookPhotoDescActivity sets when
				// it returns RESULT_OK.
				String desc = data.getExtras().getString("desc");
				
				// mBundle itself is changed, so the upload screen receives the original extras
				// together with the description.
				mBundle.putString("desc", desc);
				
				Intent intent = new Intent();
				intent.putExtras(mBundle);
				intent.setClass(this, Post2FacebookActivity.class);
				
				//Publish photo to facebook
				startActivityForResult(intent, PUBLISH_PHOTO);	
			} else {
				finish();
			}
			break;
			
		case PUBLISH_PHOTO:
			// The activity finishes on either outcome; only the toast differs.
			if (resultCode == RESULT_OK) {
				Toast.makeText(this, getResources().getString(R.string.facebook_success), Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(this, getResources().getString(R.string.facebook_faile), Toast.LENGTH_SHORT).show();
				finish();
			}
			break;
		}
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
