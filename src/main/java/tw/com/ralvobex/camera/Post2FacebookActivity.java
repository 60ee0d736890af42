/*
 * Uploads the image file named by the "photo" extra to Facebook, with the "desc" extra as its
 * message, using the active Facebook session. If the session lacks any publish permission listed
 * in resources, it requests them and sets pendingPublishReauthorization; the session callback
 * retries the upload once the token is updated. A successful upload sets RESULT_OK and finishes,
 * and a closed session sets RESULT_CANCELED and finishes. Every lifecycle call is forwarded to
 * UiLifecycleHelper, and the pending flag is saved and restored with the instance state.
 */
package tw.com.ralvobex.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import tw.com.ralvobex.app1999_android.R;

@Instrumented
public class Post2FacebookActivity extends Activity {

	private UiLifecycleHelper uiHelper;
	private Session mSession;
	private List<String> publishPermissions;
	private File mImageFile;
	
	private Bundle mBundle;
	
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
    private boolean pendingPublishReauthorization = false;

    /**
     * Retries only on a token update while a permission request is pending; clearing the flag
     * first keeps later updates from posting again.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        if (state.isOpened()) {
            if (pendingPublishReauthorization && state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
                pendingPublishReauthorization = false;
                publishPhotoToFacebook(mSession);
            }
        } else if (state.isClosed()) {
        	setResult(RESULT_CANCELED);
        	finish();
        }
    }
    
    private void publishPhotoToFacebook(Session session) {
        if (session != null){

            List<String> original_Permissions = session.getPermissions();
            // For example, if the needed permissions are {a, b} and the session holds only {a}, b
            // is missing, so new permissions are requested and the upload waits for the token
            // update.
            if (!isSubsetOf(publishPermissions, original_Permissions)) {
                pendingPublishReauthorization = true;
                Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, publishPermissions);
                session.requestNewPublishPermissions(newPermissionsRequest);               
            } else {
            	Request.Callback callback = new Request.Callback() {

        			public void onCompleted(Response response) {
        				FacebookRequestError error = response.getError();
        				if (error != null) {
        					// On an error the message is only logged; no result is set and the
        					// activity stays open.
        					Log.d("Facebook Error Response", error.getErrorMessage());
        				} else {
        					setResult(RESULT_OK);
        					finish();
        				}
        			}
        		};
        		
        		// This feed request is sent instead of the photo upload only if the image file
        		// cannot be found.
        		Request request = new Request(session, "me/feed", null, HttpMethod.POST, callback);
        		try {
        			request = Request.newUploadPhotoRequest(session, mImageFile, callback);
        		} catch (FileNotFoundException e) {
        			e.printStackTrace();
        		}

        		// The description is added as "message" to whichever request is sent.
        		Bundle params = request.getParameters();
        		params.putString("message", mBundle.getString("desc"));

        		request.executeAsync();
            }       
        } 
    }

    /**
     * Returns true as soon as every element is found, and also when subset is empty.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }

	private Session.StatusCallback callback = new Session.StatusCallback() {

		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		init();

		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);
		
		mSession = Session.getActiveSession();
		
		publishPhotoToFacebook(mSession);
	}

	private void init() {
		mBundle = getIntent().getExtras();
		
        // Get the publish permissions list
        publishPermissions = Arrays.asList(getResources().getStringArray(R.array.facebook_publish_permissions));

        // Get image file
		mImageFile = new File(mBundle.getString("photo"));
	}
	
	@Override
	protected void onStart() {
		ApplicationStateMonitor.getInstance().activityStarted();
		super.onStart();
		// Registers the status callback on the active session, so its state changes reach
		// onSessionStateChange.
		Session.getActiveSession().addCallback(callback);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the pending flag, keeping the current value when the bundle lacks the key.
		pendingPublishReauthorization = savedInstanceState.getBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
	}

	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();
		
		mSession = Session.getActiveSession();
		// Replays the session's current state on resume, so a session that closed or updated its
		// token while the activity was paused is still handled.
		if (mSession != null && (mSession.isOpened() || mSession.isClosed()) ) {
			onSessionStateChange(mSession, mSession.getState(), null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the result on to the session, which is how a permission request's answer
		// completes and triggers the token update.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so that a recreated activity still retries the upload once the new permissions are
		// granted.
		outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	protected void onStop() {
		super.onStop();
		ApplicationStateMonitor.getInstance().activityStopped();
	}
}
