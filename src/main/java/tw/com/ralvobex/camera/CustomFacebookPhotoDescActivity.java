/*
 * Shows the photo as a thumbnail with a text box for its description. Publish returns RESULT_OK
 * with the typed text under "desc", Cancel returns RESULT_CANCELED, and both finish the screen.
 */
package tw.com.ralvobex.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

import tw.com.ralvobex.app1999_android.R;
import tw.com.ralvobex.utilities.Utilities;

@Instrumented
public class CustomFacebookPhotoDescActivity extends Activity {
	private EditText desc;
	private Button btn_publish;
	private Button btn_cancel;
	
	private ImageView iv_thumbnail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.camera_facebook);
		// Must run before the listeners below are attached, since it looks up the views they use.
		init();
		iv_thumbnail.setImageBitmap(Utilities.getPhotoFromBundle(this, "photo"));
		
		btn_publish.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// An empty box still returns RESULT_OK, with an empty string as the description.
				String description = desc.getText().toString();
				
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("desc", description);
				intent.putExtras(bundle);
				
				CustomFacebookPhotoDescActivity.this.setResult(RESULT_OK, intent);
				finish();
			}
		});
		
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				CustomFacebookPhotoDescActivity.this.setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
	
	private void init() {
		desc = (EditText) findViewById(R.id.fb_msg);
		btn_publish = (Button) findViewById(R.id.publish);
		btn_cancel = (Button) findViewById(R.id.back);
		iv_thumbnail = (ImageView) findViewById(R.id.uploadpic);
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
