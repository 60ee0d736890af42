// Stand-in for GCM's GCMBroadcastReceiver: the manifest receiver for GCM's intents, which passes
// each one on to the app's service <package>.GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setComponent(GCMRegistrar.serviceIntent(context).getComponent());
        // No wake lock is held for the service, unlike GCM's receiver.
        context.startService(service);
    }
}
