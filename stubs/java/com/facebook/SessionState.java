/*
 * Plain stand-in for the Facebook SDK 3 session states (a sign-in service, not rebuilt).
 */
package com.facebook;

public enum SessionState {
    /**
     * The SDK also has OPENING, CREATED_TOKEN_LOADED and CLOSED_LOGIN_FAILED.
     */
    CREATED, OPENED, OPENED_TOKEN_UPDATED, CLOSED;

    public boolean isOpened() {
        return this == OPENED || this == OPENED_TOKEN_UPDATED;
    }

    public boolean isClosed() {
        return this == CLOSED;
    }
}
