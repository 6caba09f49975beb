/*
 * Keeps app-wide settings in the private SharedPreferences file "global" through one lazily
 * created shared instance: the selected bouquet ID and a Twitter access token split into two
 * string entries. Each setter commits synchronously, and the token getter rebuilds an AccessToken
 * only when both parts are stored.
 */
package com.velnemex.fransat.util;

import android.app.Activity;
import android.content.SharedPreferences;

import com.velnemex.fransat.FransatApplication;
import com.velnemex.util.Singleton;

import twitter4j.auth.AccessToken;

public class SettingsHelper implements Singleton {

	private SharedPreferences mSharedPreferences;

	private SettingsHelper() {
		mSharedPreferences = FransatApplication.getAppContext().getSharedPreferences("global", Activity.MODE_PRIVATE);
	}

	private static SettingsHelper _sTHIS;

	/**
	 * Creates the instance on the first call and returns that same instance on every later call.
	 */
	public static SettingsHelper getInstance() {
		if (_sTHIS == null) {
			_sTHIS = new SettingsHelper();
		}
		return _sTHIS;
	}

	/*
	 * Bouquet ID
	 */

	public void setBouquetID(String bouquetID) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString("bouquet", bouquetID);
		editor.commit();
	}

	public String getBouquetID() {
		// Falls back to "fransat" when no bouquet was ever saved.
		return mSharedPreferences.getString("bouquet", "fransat");
	}

	/*
	 * Twitter access token
	 */

	public void setTwitterAccessToken(AccessToken token) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		if (token != null) {
			editor.putString("twitterAccessToken", token.getToken());
			editor.putString("twitterAccessTokenSecret", token.getTokenSecret());
		}
		else {
			// A null value makes the editor remove the key, so getTwitterAccessToken then returns
			// null.
			editor.putString("twitterAccessToken", null);
			editor.putString("twitterAccessTokenSecret", null);
		}
		editor.commit();
	}

	public AccessToken getTwitterAccessToken() {
		String accessToken = mSharedPreferences.getString("twitterAccessToken", null);
		String accessTokenSecret = mSharedPreferences.getString("twitterAccessTokenSecret", null);
		if (accessToken != null && accessTokenSecret != null) {
			AccessToken token = new AccessToken(accessToken, accessTokenSecret);
			return token;
		}
		return null;
	}

}
