// Stand-in for Facebook SDK 3's UiLifecycleHelper: follows an activity's lifecycle and keeps the
// activity's callback added to the active session from onCreate (and again on onResume) until
// onDestroy.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        addCallback();
    }

    public void onResume() {
        addCallback();
    }

    /** Results go to the session itself (Session.onActivityResult); nothing is left to do here. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onPause() {
    }

    public void onDestroy() {
        Session session = Session.getActiveSession();
        if (session != null && callback != null) {
            session.removeCallback(callback);
        }
    }

    /** The stand-in's sessions live in memory only, so there is nothing to save. */
    public void onSaveInstanceState(Bundle outState) {
    }

    private void addCallback() {
        Session session = Session.getActiveSession();
        if (session != null && callback != null) {
            session.addCallback(callback);
        }
    }
}
