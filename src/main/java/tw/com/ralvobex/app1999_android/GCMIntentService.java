package tw.com.ralvobex.app1999_android;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import tw.com.ralvobex.utilities.Config;

/** Receives GCM's registrations and push messages. A message's service ("srv": m mail, w repair, n news)
 *  goes on to the home screen's badges as the local broadcast "gcm_event".
 */
public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		// the registrar keeps the id; the home screen sends it to the server on its next start
		Log.v(Config.GCM_TAG, "Registered: " + registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.v(Config.GCM_TAG, "Unregistered: " + registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		String srv = intent.getStringExtra("srv");
		// A message without an "srv" extra is dropped, so no badge changes.
		if (srv == null) return;
		// Receivers registered with LocalBroadcastManager in this process hear this, and nothing
		// outside the app does.
		Intent event = new Intent("gcm_event");
		event.putExtra("srv", srv);
		LocalBroadcastManager.getInstance(context).sendBroadcast(event);
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.v(Config.GCM_TAG, "Error: " + errorId);
	}
}
