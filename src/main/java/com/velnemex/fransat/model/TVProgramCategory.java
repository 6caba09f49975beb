/*
 * Describes a program's category and genre by numeric ids, with short and full labels taken from
 * two string-array resources. The Dict-based factory shares one instance per category and genre
 * pair through a static map, while the int-based factory and category() build a new object each
 * time. equals and hashCode compare only the two ids, so shared and new instances with the same
 * ids act as equal keys.
 */
package com.velnemex.fransat.model;

import android.util.Log;

import com.velnemex.fransat.FransatApplication;
import com.velnemex.fransat.R;
import com.velnemex.util.Dict;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TVProgramCategory implements Serializable {

	private static final long serialVersionUID = 1L;
	private static String TAG = "TVProgramCategory";

	public int categoryId;
	public String fullName;
	public String genre;
	public int genreId;
	public String shortName;
	public boolean censored;
	/**
	 * Keyed as "category_genre", for example "2_5"; filled only by the Dict-based factory.
	 */
	private static Map<String, TVProgramCategory> instances = 
		new HashMap<String, TVProgramCategory>();
	
	/**
	 * Loaded on first construction and kept for the life of the process.
	 */
	private static String[] categories_array = null;
	private static String[] genres_array = null;

	private TVProgramCategory(int category, int genre) {
		this.categoryId = category;
		this.genreId = genre;
		if(genres_array == null) genres_array = FransatApplication.getAppContext().getResources().getStringArray(R.array.genres_array);
		if(categories_array == null) categories_array = FransatApplication.getAppContext().getResources().getStringArray(R.array.categories_array);
		// Category 0 or one past the array leaves shortName and fullName null; genre labels count
		// from index 3, and a label equal to NONE in any case keeps fullName as the short name.
		// With labels "A" and "B", category 2 and genre 5 give "A, B"; an out-of-range category
		// with a valid genre gives "null, B".
		if(category >= 1 && category < categories_array.length){
			shortName = categories_array[category];
			fullName = shortName;
		}
		if(genre >= 3 && genre < genres_array.length){
			this.genre = genres_array[genre];
			if(!this.genre.equalsIgnoreCase("NONE")){
				fullName = String.format("%s, %s", this.shortName, this.genre);
			}
		}
	}

	private TVProgramCategory categoryWithoutGenre() {
		return mondadoriCategory(this.categoryId, 0);
	}
	/**
	 * Returns a new, unshared instance with this category id and the given genre.
	 */
	public TVProgramCategory category(int genre) {
		return mondadoriCategory(this.categoryId, genre);
	}
	
	private boolean isCensored() {
		return this.genreId == 4;
	}
	
	public static TVProgramCategory mondadoriCategory(int category, int genre) {
		// Not flyweight here, so the caller must take care of it.
		return new TVProgramCategory(category, genre);
	}

	/**
	 * Returns null when either key cannot be read from the Dict.
	 */
	public static TVProgramCategory mondadoriCategory(Dict dict, String categoryKey, String genreKey) {
		try {
			int category = dict.getInt(categoryKey);
			int genre = dict.getInt(genreKey);
			
			String key = String.format("%d_%d", category, genre);
			TVProgramCategory instance = instances.get(key);
			if(instance == null) {
				instance = new TVProgramCategory(category, genre);
				instances.put(key, instance);
			}
			return instance;
		} catch (IOException e) {
			Log.e(TAG, "::TVProgramCategory mondadoriCategory:ERROR"+e.getMessage());
			return null;
		}
	}
	
	public static TVProgramCategory mondadoriCategoryFromDict(JSONObject dict, String categoryKey, String genreKey) {
		Log.e(TAG, "::mondadoriCategoryFromDict:not implemented:returning null");
		return null;
	}
	
	
	
	@Override
	public String toString() {
		return String.format("<TVProgramCategory #%d-%d>", categoryId, genreId); 
	}

	@Override
	public boolean equals(Object o) {
		if(!(o instanceof TVProgramCategory)) return false;
		TVProgramCategory other = (TVProgramCategory) o; 
		return(categoryId == other.categoryId && genreId == other.genreId);
	}
	
	@Override
	public int hashCode() {
		// Category 3 and genre 5 give (5 << 6) + 3 = 323.
		return (genreId << 6) + categoryId;
	}

}
