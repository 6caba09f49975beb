/*
 * Plain stand-in for a Facebook Graph request (a sign-in service, not rebuilt): posts are answered
 * locally and kept in posts; the same post (message, link and name) made twice is refused as a
 * duplicate (506), and a post needs an open session with publish_actions.
 */
package com.facebook;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    /** The posts made, the graph path then each parameter. */
    public static final List<Bundle> posts = new ArrayList<Bundle>();

    private final Session mSession;
    private final String mGraphPath;
    private final Bundle mParameters;
    private final HttpMethod mMethod;
    private final Callback mCallback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod method, Callback callback) {
        mSession = session;
        mGraphPath = graphPath;
        mParameters = parameters == null ? new Bundle() : parameters;
        mMethod = method;
        mCallback = callback;
    }

    Response execute() {
        Response response;
        synchronized (posts) {
            // Every request, GET included, needs publish_actions in this stub; the SDK sends it
            // and lets the Graph server decide.
            if (mSession == null || !mSession.isOpened() || !mSession.getPermissions().contains("publish_actions")) {
                response = new Response(null, new FacebookRequestError(200, "permission denied"));
            } else if (isDuplicate()) {
                response = new Response(null, new FacebookRequestError(506, "duplicate status message"));
            } else {
                Bundle post = new Bundle(mParameters);
                post.putString("graphPath", mGraphPath);
                posts.add(post);
                response = new Response("{\"id\":\"" + posts.size() + "\"}", null);
            }
        }
        return response;
    }

    private boolean isDuplicate() {
        for (Bundle post : posts) {
            if (mParameters.getString("message") != null
                    && Objects.equals(mParameters.getString("message"), post.getString("message"))
                    && Objects.equals(mParameters.getString("link"), post.getString("link"))
                    && Objects.equals(mParameters.getString("name"), post.getString("name"))) {
                return true;
            }
        }
        return false;
    }

    Callback getCallback() {
        return mCallback;
    }
}
