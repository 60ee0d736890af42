// Stand-in for GCM's GCMBaseIntentService: the base of the app's GCMIntentService. It turns GCM's
// intents into callbacks: REGISTRATION with "registration_id" is stored by GCMRegistrar and then
// passed to onRegistered (with "unregistered" to onUnregistered, with "error" to onError), and
// RECEIVE goes to onMessage.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    /** The sender ids only matter to the real service. */
    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (GCMRegistrar.INTENT_REGISTRATION.equals(action)) {
            String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
            if (registrationId != null) {
                GCMRegistrar.setRegistrationId(context, registrationId);
                onRegistered(context, registrationId);
            } else if (intent.getStringExtra("unregistered") != null) {
                String oldId = GCMRegistrar.getRegistrationId(context);
                GCMRegistrar.setRegistrationId(context, "");
                onUnregistered(context, oldId);
            } else {
                onError(context, intent.getStringExtra("error"));
            }
        } else if (GCMRegistrar.INTENT_RECEIVE.equals(action)) {
            onMessage(context, intent);
        }
    }
}
