/*
 * Plain stand-in for the Facebook SDK 3 session (a sign-in service, not rebuilt): a local session
 * that opens when the login popup asks and takes the permissions it is asked for.
 */
package com.facebook;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class NewPermissionsRequest {
        final List<String> mPermissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            mPermissions = permissions;
        }
    }

    private static Session sActiveSession;
    static final List<StatusCallback> sCallbacks = new ArrayList<StatusCallback>();

    private SessionState mState = SessionState.CREATED;
    private final List<String> mPermissions = new ArrayList<String>();

    public static Session getActiveSession() {
        return sActiveSession;
    }

    /**
     * Opens at once with only public_profile, whatever allowLoginUI says, and calls the callback
     * before the registered callbacks hear of the change. The Facebook SDK opens through its login
     * UI or a cached token, and gives null when allowLoginUI is false and there is no cached
     * token.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session();
        session.mPermissions.add("public_profile");
        sActiveSession = session;
        if (callback != null) {
            callback.call(session, SessionState.OPENED, null);
        }
        session.setState(SessionState.OPENED);
        return session;
    }

    public boolean isOpened() {
        return mState.isOpened();
    }

    public List<String> getPermissions() {
        return new ArrayList<String>(mPermissions);
    }

    /**
     * Grants the permissions at once, with no login UI, unlike the SDK.
     */
    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        mPermissions.addAll(request.mPermissions);
        setState(SessionState.OPENED_TOKEN_UPDATED);
    }

    public void closeAndClearTokenInformation() {
        mPermissions.clear();
        if (sActiveSession == this) {
            sActiveSession = null;
        }
        setState(SessionState.CLOSED);
    }

    private void setState(SessionState state) {
        mState = state;
        for (StatusCallback callback : new ArrayList<StatusCallback>(sCallbacks)) {
            callback.call(this, state, null);
        }
    }
}
