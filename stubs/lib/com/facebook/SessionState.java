// Stand-in for Facebook SDK 3's SessionState: the states a stand-in Session goes through.
package com.facebook;

public enum SessionState {
    /**
     * The SDK also has CREATED, OPENING and CLOSED_LOGIN_FAILED, among others.
     */
    OPENED, OPENED_TOKEN_UPDATED, CLOSED;

    public boolean isOpened() {
        return this == OPENED || this == OPENED_TOKEN_UPDATED;
    }

    public boolean isClosed() {
        return this == CLOSED;
    }
}
