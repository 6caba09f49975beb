/*
 * Plain stand-in for a Facebook Graph error (a sign-in service, not rebuilt).
 */
package com.facebook;

public class FacebookRequestError {

    private final int mErrorCode;
    private final String mMessage;

    FacebookRequestError(int errorCode, String message) {
        mErrorCode = errorCode;
        mMessage = message;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    @Override
    public String toString() {
        return "{FacebookRequestError: " + mErrorCode + ", " + mMessage + "}";
    }
}
