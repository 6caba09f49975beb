/*
 * Records and reads per-tutorial boolean flags in the context's default SharedPreferences, keyed
 * by the caller's tutorial name; commit writes synchronously.
 */
package com.velnemex.fransat.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SwipeHelper {

	
	
	  public static void recordPreference(String whatTutorial, Boolean value, Context ctx) {
		  
		  SharedPreferences prefs =
		  PreferenceManager.getDefaultSharedPreferences(ctx);
		  //create an editor to write something
		  SharedPreferences.Editor editor = prefs.edit(); 
		  //write the changes directly
		  editor.putBoolean(whatTutorial, value);
		  editor.commit();
		  } 
	  
	  public static Boolean getStringPreference(String whatTutorial, Context ctx) {
		  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		 // A flag that was never recorded reads as false.
		 return prefs.getBoolean(whatTutorial, false);
	  }
}
