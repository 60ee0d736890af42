// Stand-in for GCM's GCMRegistrar. GCM is a push service that is gone: register() makes up a new
// registration id and hands it to the app's own <package>.GCMIntentService in a REGISTRATION
// intent, as GCM would; that service (GCMBaseIntentService) stores it here in SharedPreferences,
// where getRegistrationId() finds it afterwards.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

public final class GCMRegistrar {

    static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /** Any device will do: the stand-in needs no Google services on it. */
    public static void checkDevice(Context context) {
    }

    /**
     * Throws IllegalStateException unless the manifest declares the C2D_MESSAGE permission, a
     * receiver for GCM's REGISTRATION and RECEIVE intents, and the service <package>.GCMIntentService.
     */
    public static void checkManifest(Context context) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        String permission = packageName + ".permission.C2D_MESSAGE";
        try {
            pm.getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
        for (String action : new String[] { INTENT_REGISTRATION, INTENT_RECEIVE }) {
            Intent intent = new Intent(action).setPackage(packageName).addCategory(packageName);
            if (pm.queryBroadcastReceivers(intent, 0).isEmpty()) {
                throw new IllegalStateException("No receiver for action " + action);
            }
        }
        if (pm.resolveService(serviceIntent(context), 0) == null) {
            throw new IllegalStateException("No service " + packageName + ".GCMIntentService");
        }
    }

    /** Returns "" when the app is not registered. */
    public static String getRegistrationId(Context context) {
        return preferences(context).getString(PROPERTY_REG_ID, "");
    }

    /** The sender ids only matter to the real service; any registration succeeds here. */
    public static void register(Context context, String... senderIds) {
        // Unlike GCM, no request leaves the device: the made-up id goes straight to the app's own
        // service.
        Intent intent = serviceIntent(context);
        intent.setAction(INTENT_REGISTRATION);
        intent.putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
        context.startService(intent);
    }

    /** Nothing to release: the stand-in registers no receivers of its own. */
    public static void onDestroy(Context context) {
    }

    static void setRegistrationId(Context context, String registrationId) {
        preferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
    }

    static Intent serviceIntent(Context context) {
        String packageName = context.getPackageName();
        return new Intent().setClassName(packageName, packageName + ".GCMIntentService");
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
