/*
 * Plain stand-in for the Facebook SDK 3 lifecycle helper (a sign-in service, not rebuilt): it
 * hands the session's state changes to the activity's callback while the activity lives.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

    private final Session.StatusCallback mCallback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        mCallback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (mCallback != null) {
            Session.sCallbacks.add(mCallback);
        }
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /**
     * Does nothing here; the SDK passes the result on to the session.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
        Session.sCallbacks.remove(mCallback);
    }
}
