/*
 * Plain stand-in for SmartAdServer's ad view (ads are not rebuilt): there is never an ad, so every
 * load fails.
 */
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SASAdView extends FrameLayout {

    public interface OnStateChangeListener {
        void onStateChanged(StateChangeEvent stateChangeEvent);
    }

    public interface AdResponseHandler {
        void adLoadingCompleted(com.smartadserver.android.library.model.SASAdElement adElement);

        void adLoadingFailed(Exception e);
    }

    public static class StateChangeEvent {
        private final int mType;

        public StateChangeEvent(int type) {
            mType = type;
        }

        public int getType() {
            return mType;
        }
    }

    public SASAdView(Context context) {
        super(context);
    }

    public void setLoaderView(View loaderView) {
    }

    public void addStateChangeListener(OnStateChangeListener listener) {
    }

    /**
     * Fails every load at once, on the calling thread, with no request. The SmartAdServer view
     * fetches its ad over the network.
     */
    public void loadAd(int siteId, String pageId, int formatId, boolean master, String target, AdResponseHandler handler) {
        handler.adLoadingFailed(new Exception("no ad server"));
    }

    public boolean handleKeyUpEvent(int keyCode, KeyEvent event) {
        return false;
    }

    public void onDestroy() {
    }
}
