/*
 * Application subclass that, at process start, keeps itself in a static field and sets up a Google
 * Analytics instance and tracker for other code to read through static getters. It also watches
 * the default shared preferences, so changing the tracking preference switches analytics opt-out
 * for the whole app.
 */
package tw.com.ralvobex.utilities;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.Tracker;

public class App extends Application {
    // analytics-related constant
    private static final String GA_PROPERTY_ID = "UA-00000000-0";
    private static final String TRACKING_PREF_KEY = "GaTrackingPreference";
    /**
     * False lets hits be sent to the analytics service rather than only processed locally.
     */
    private static final boolean GA_IS_DRY_RUN = false;
    private static final Logger.LogLevel GA_LOG_VERBOSITY = Logger.LogLevel.VERBOSE;


    /**
     * These statics stay null until onCreate runs, so every getter returns null before then.
     */
    private static GoogleAnalytics mGa;
    private static Tracker mTracker;
    private static Context mContext = null;
    // kept here because the preferences hold their listeners only weakly
    private SharedPreferences.OnSharedPreferenceChangeListener mTrackingListener;

    private void initializeGa() {
        mGa = GoogleAnalytics.getInstance(this);
        mTracker = mGa.getTracker(GA_PROPERTY_ID);
        mGa.setDryRun(GA_IS_DRY_RUN);
        mGa.getLogger().setLogLevel(GA_LOG_VERBOSITY);

        SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        userPrefs.registerOnSharedPreferenceChangeListener(
                mTrackingListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                        // Only this key matters; a stored true opts the app out, and a missing
                        // value reads as false, which keeps tracking on.
                        if (key.equals(TRACKING_PREF_KEY))
                            GoogleAnalytics.getInstance(getApplicationContext()).setAppOptOut(sharedPreferences.getBoolean(key, false));
                    }
                }
        );
    }

    public void onCreate() {
        super.onCreate();
        // Config copies this context into its own static field when that class first loads, so
        // Config must not load before this line runs.
        mContext = this;
        initializeGa();
    }

    public static Context getContext() {
        return mContext;
    }

    public static Tracker getGaTracker() {
        return mTracker;
    }

    public static GoogleAnalytics getGaInstance() {
        return mGa;
    }

}
