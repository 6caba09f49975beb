/*
 * Stores favorite channel ids as one comma-joined string under "favoritesIDs" in the default
 * shared preferences, next to an "isFavoritesActive" flag holding "1" or "0". Every query re-reads
 * and splits that string, and every change rebuilds the whole list and writes it back.
 */
package com.velnemex.fransat.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velnemex.fransat.model.TVChannel;
import com.velnemex.fransat.model.TVChannelLineup;

import java.util.ArrayList;
import java.util.List;

public class FavoritesHelper {
		
	/**
	 * Returns a new mutable list of id strings; an absent or empty value gives an empty list, and
	 * "3,12" gives ["3", "12"].
	 */
	public static List<String> getFavoritesIDs(Context context) {

		List<String> favoritesIDs = new ArrayList<String>();
		String favoritesIDsPref = getPreference("favoritesIDs", context);
		if (favoritesIDsPref != null && !"".equalsIgnoreCase(favoritesIDsPref)) {
			if (favoritesIDsPref.contains(",")) {
				String[] tempArrayIDs = favoritesIDsPref.split(",");
				for (int i = 0; i < tempArrayIDs.length; i++) {
					favoritesIDs.add(tempArrayIDs[i]);
				}	
			} else {
				favoritesIDs.add(favoritesIDsPref);
			}			
		}
		return favoritesIDs;
	}

	public static int getFavoritesChannelsSizeForActualBouquet(Context context) {
		int size=0;  
		for (TVChannel channel : TVChannelLineup.activeInstance().channels) {
			// Counts the active lineup's channels whose id is a favorite, so stored ids of
			// channels outside the lineup are not counted; the preference is re-read for each
			// channel.
			if ( getFavoritesIDs(context).contains(String.valueOf(channel.channelId)) ) size++;
		}
		return size;
	}

	public static void setFavoritesIDs(Context context, List<String> favoritesIDs) {

		String favoritesIDsToRecord = "";
		// Joins with commas and no trailing comma: ["3", "12"] stores "3,12", and an empty list
		// stores "".
		for (int i=0; i< favoritesIDs.size(); i++) {
			favoritesIDsToRecord+= favoritesIDs.get(i);
			if (i<favoritesIDs.size()-1)
				favoritesIDsToRecord+=",";			
		}
		recordPreference("favoritesIDs", favoritesIDsToRecord, context);
	}

	public static void recordPreference(final String key, final String value, Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public static String getPreference(final String key, Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);		
		return preferences.getString(key,"");
	}

	public static boolean isFavoritesEnabled(Context context) {
		// Only "1" counts as on; a missing key reads as "" and means off.
		if ("1".equalsIgnoreCase(FavoritesHelper.getPreference("isFavoritesActive", context)))
			return true;
		else
			return false;
	}

	public static boolean isChannelFavorite(Context context,String channelId){
		if(getFavoritesIDs(context).contains(channelId))
			return true;
		else return false;
	}

	//Add channel to list if it is not in, remove it otherwise
	public static void refreshFavorite(Context context,String channelId){
		List<String> list = getFavoritesIDs(context);
		if(list.contains(channelId)) {
			for (int i=0;i<list.size();i++) {
				if ( list.get(i).equalsIgnoreCase(channelId) ) 
					list.remove(i);
			}
		} else {
			list.add(channelId);
		}
		// Emptying the list also switches the favorites flag off; adding an id does not switch it
		// on.
		if (list==null || list.size()<1)
			desableFavorites(context);
		
		setFavoritesIDs(context, list);
	}

	/**
	 * Stores an empty string, which reads back as no favorites; the enabled flag is left
	 * unchanged.
	 */
	public static void reset(Context context) {
		List<String> list = getFavoritesIDs(context);
		list.clear();
		setFavoritesIDs(context, list);
	}


	public static void enableFavorites(Context context) {
		FavoritesHelper.recordPreference("isFavoritesActive", "1", context);
	}

	public static void desableFavorites(Context context) {
		FavoritesHelper.recordPreference("isFavoritesActive", "0", context);
	}

}
