package com.velnemex.fransat.util;

import android.content.Context;

import com.awl.android.xiti.XitiTag;
import com.velnemex.fransat.FransatApplication;
import com.velnemex.fransat.R;
import com.velnemex.util.Singleton;

import java.net.URLEncoder;

public class AnalyticsHelper implements Singleton {
	private Context mContext;
	
	// Singleton implementation
	private static AnalyticsHelper _sTHIS;
	private AnalyticsHelper() { 
		super();		
		// mContext is still null while sendMediametrie runs.
		sendMediametrie();
		mContext = FransatApplication.getAppContext();
	}
	public static AnalyticsHelper getInstance() {
		if (_sTHIS == null) _sTHIS = new AnalyticsHelper();
		return _sTHIS;
	}
	
	/**
	 * Map the class canonical name with a string resource which is the language agnostic tracked screen name 
	 * @param object
	 * @return an alternative tracked screen name found in strings.xml, or the class canonical name if non found
	 */
	private String getTrackedViewName(Object object) {
		// Looks for a string resource named after the class's canonical name. An identifier of 0
		// means none was found.
		String resourceIdentifier = "com.velnemex.fransat:string/" + object.getClass().getCanonicalName();
		int identifier = mContext.getResources().getIdentifier(resourceIdentifier, null, null);
		if (identifier > 0) {
			return mContext.getString(identifier);
		} else {
			return object.getClass().getCanonicalName();
		}
	}
	
	public void trackPage(Object object) {
		String screenName = getTrackedViewName(object);
		try {
			// The screen name is URL-encoded as UTF-8 before tagging.
			XitiTag.tagPage(URLEncoder.encode(screenName, "UTF-8"));
		} catch (Throwable t) {
			t.printStackTrace();
			// On any failure the tagger is initialised and the call is retried once. A second
			// failure is only printed.
			try {
				XitiTag.init(mContext, R.string.xiti_subdomain, R.string.xiti_siteid);
				XitiTag.tagPage(URLEncoder.encode(screenName, "UTF-8"));
			} catch (Throwable t2) {
				t2.printStackTrace();
			}
		}
	}
	
	public void trackSettingsAction(String level3, String label) {
	}
	
	public void trackVideoAction(String actionName, String label) {
	}
	
	private void sendMediametrie() {
	}

}
