/*
 * Holds one credit, made of a name, a role and an id, read from a msgpack Dict or from a JSON
 * object.
 */
package com.velnemex.fransat.model;

import android.util.Log;

import com.velnemex.util.Dict;
import com.velnemex.util.JSONObjectExtended;

import java.io.IOException;
import java.io.Serializable;

import org.json.JSONObject;

public class TVCredit implements Serializable
{
	private static final String	TAG	= "TVCredit";
	
	private static final long serialVersionUID = 1L;
	
	public String role;
	public String name;
	private int id;
	
	public static String DIRECTORS = "directors";
	public static String SCREENWRITERS = "screenwriters";
	public static String EDITORS = "editors";
	public static String COMPOSERS = "composers";
	public static String ACTORS = "actors";
	public static String COMPANY  = "company";
	
	public static TVCredit createCredit(Dict dico)
	{
		return new TVCredit(dico);
	}
	
	public TVCredit(Dict dico)
	{

		// md_id and name are required: if either throws, the whole Dict is logged and the fields
		// after it stay unset. role is optional.
		try
		{
			id		= dico.getInt("md_id");
			name 		= dico.getString("name");
			role 		= dico.optString("role");
		}
		catch (IOException e)
		{
			Log.e(TAG,"::TVCredit:ERROR parsing: "+dico);
		}
	}
	
	public TVCredit(JSONObject json)
	{
		JSONObjectExtended o = new JSONObjectExtended(json);
		
		id 	= o.getInt("md_id");
		name 		= o.getString("name");
		role 		= o.getString("role");
	}

	@Override
	public String toString()
	{
		return String.format("<TVCredit role=%s '%s'>", role, name);
	}
}
