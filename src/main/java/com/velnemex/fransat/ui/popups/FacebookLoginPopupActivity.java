/*
 * Has no layout of its own: it asks the Facebook SDK to open the active session and finishes with
 * RESULT_LOGGED_IN once the session reports open.
 */
package com.velnemex.fransat.ui.popups;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.Session;
import com.facebook.SessionState;

/**
 * Opens the Facebook session and returns 1 once it is open.
 */
public class FacebookLoginPopupActivity extends Activity {

    public static final int RESULT_LOGGED_IN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // true lets the SDK show its login UI; the callback can fire once per state change, and
        // only an opened state finishes this activity.
        Session.openActiveSession(this, true, new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                if (state.isOpened()) {
                    setResult(RESULT_LOGGED_IN);
                    finish();
                }
            }
        });
    }
}
