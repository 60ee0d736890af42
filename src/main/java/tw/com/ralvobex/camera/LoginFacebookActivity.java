/*
 * Opens the active Facebook session and allows the login UI to appear. The activity finishes with
 * RESULT_OK when the session opens and RESULT_CANCELED when it closes; any other state keeps it
 * waiting. onActivityResult forwards the login screen's answer to the session, which then drives
 * that callback.
 */
package tw.com.ralvobex.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;
import com.facebook.SessionState;

/** Opens the Facebook session and answers RESULT_OK once it is open. */
public class LoginFacebookActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Session.openActiveSession(this, true, new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				if (state.isOpened()) {
					setResult(RESULT_OK);
					finish();
				} else if (state.isClosed()) {
					setResult(RESULT_CANCELED);
					finish();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}
}
