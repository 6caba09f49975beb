/*
 * Plain stand-in for a Facebook Graph response (a sign-in service, not rebuilt).
 */
package com.facebook;

public class Response {

    private final Object mGraphObject;
    private final FacebookRequestError mError;

    /**
     * Here the graph object is a JSON string, not a GraphObject as in the SDK.
     */
    Response(Object graphObject, FacebookRequestError error) {
        mGraphObject = graphObject;
        mError = error;
    }

    public Object getGraphObject() {
        return mGraphObject;
    }

    public FacebookRequestError getError() {
        return mError;
    }
}
