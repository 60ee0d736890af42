// Stand-in for Facebook SDK 3's Session. Facebook is a sign-in service that is not reachable here:
// openActiveSession() opens a session at once (state OPENED, no permissions) and makes it the
// active one, and requestNewPublishPermissions() grants what is asked. As with the real login
// screen, the callbacks hear of each change a little later, from the main looper.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class NewPermissionsRequest {
        private final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            // The activity is ignored, as no login screen is shown; the SDK uses it to show one.
            this.permissions = new ArrayList<String>(permissions);
        }
    }

    private static Session activeSession;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<String> permissions = new ArrayList<String>();
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    /**
     * Every session starts OPENED, where the SDK's sessions start CREATED.
     */
    private SessionState state = SessionState.OPENED;

    private Session() {
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    /**
     * Opens a new session and makes it the active one; it is OPENED when this returns, and the
     * callback (also kept for later changes) is called with OPENED from the main looper. The
     * sign-in needs no screen here, so allowLoginUI changes nothing.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        final Session session = new Session();
        activeSession = session;
        if (callback != null) {
            session.addCallback(callback);
        }
        session.handler.post(new Runnable() {
            public void run() {
                session.notifyCallbacks(SessionState.OPENED);
            }
        });
        return session;
    }

    public List<String> getPermissions() {
        return Collections.unmodifiableList(new ArrayList<String>(permissions));
    }

    /**
     * Grants the requested permissions from the main looper, then moves to OPENED_TOKEN_UPDATED and
     * calls the callbacks with it.
     */
    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        if (!isOpened()) {
            throw new UnsupportedOperationException("Session is not open");
        }
        final List<String> requested = request.permissions;
        handler.post(new Runnable() {
            public void run() {
                for (String permission : requested) {
                    if (!permissions.contains(permission)) {
                        permissions.add(permission);
                    }
                }
                state = SessionState.OPENED_TOKEN_UPDATED;
                notifyCallbacks(state);
            }
        });
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public SessionState getState() {
        return state;
    }

    /** A callback already added is not added twice. */
    public void addCallback(StatusCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    /** The stand-in starts no login screen, so no result is ever the session's. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Package-private here; public in the SDK.
     */
    void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    private void notifyCallbacks(SessionState newState) {
        for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
            callback.call(this, newState, null);
        }
    }
}
