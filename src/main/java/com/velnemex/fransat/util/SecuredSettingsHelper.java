/*
 * Lazily created singleton that saves and reads a login and a password as strings in a private
 * preferences file named "secured". Each setter commits at once, and each getter returns null when
 * nothing is stored.
 */
package com.velnemex.fransat.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.velnemex.fransat.FransatApplication;
import com.velnemex.util.Singleton;

public class SecuredSettingsHelper implements Singleton{
	
	
	private SharedPreferences mSharedPreferences;
	
	// Singleton implementation
	private static SecuredSettingsHelper _sTHIS;
	private SecuredSettingsHelper() { 
		super();		
		mSharedPreferences  = FransatApplication.getAppContext().getSharedPreferences("secured", Context.MODE_PRIVATE);
	}
	
	public static SecuredSettingsHelper getInstance() {
		if (_sTHIS == null) _sTHIS = new SecuredSettingsHelper();
		return _sTHIS;
	}
	
	/**
	 * Passing null removes the key, so getFreeLogin returns null again afterwards.
	 */
	public void setFreeLogin(String freeLogin){
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString("freeLogin", freeLogin);
		editor.commit();
	}
	
	public String getFreeLogin(){
		return mSharedPreferences.getString("freeLogin", null);
	}
	
	public void setFreePassword(String freePassword){
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString("freePassword", freePassword);
		editor.commit();
	}
	
	public String getFreePassword(){
		return mSharedPreferences.getString("freePassword", null);
	}
	
}
