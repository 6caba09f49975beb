/*
 * Holds one channel as it appears in one lineup: its id, name, zap code and logo, plus optional
 * stream, web, catch-up and Twitter data, read from a msgpack Dict or from JSON. Equality and
 * hashing use channelId only, so copies of a channel from different lineups compare equal. zap()
 * sends the channel to the active zapping device, and when none is active it first activates the
 * only device or asks the user to pick one.
 */
package com.velnemex.fransat.model;

import android.util.Log;

import com.velnemex.fransat.util.zapping.ZappingDevice;
import com.velnemex.fransat.util.zapping.ZappingHelper;
import com.velnemex.util.Dict;
import com.velnemex.util.JSONObjectExtended;

import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;

public class TVChannel implements Serializable
{
	private static final String	TAG	= "TVChannel";
	
	private static final long serialVersionUID = 1L;

	/**
	 * Builds a bare channel with no logo or links, as used for the built-in fallback lineup.
	 */
	public static TVChannel createChannel(int channelId, String name, TVChannelLineup lineup, int zapCode)
	{
		TVChannel channel = new TVChannel();
		channel.channelId = channelId;
		channel.name = name;
		channel.zapCode = zapCode;
		channel.lineup = lineup;
		

		return channel;
	}
	
	/**
	 * id is the zap code this channel has in lineupList. If reading id or name throws, the
	 * remaining fields stay unset, logo included.
	 */
	public TVChannel(Dict dico,TVChannelLineup lineupList,int id)
	{
		try 
		{
			channelId	= dico.getInt("id");
			name 		= dico.getString("name");
			lineup 		= lineupList;
			zapCode		= id;
			// Set after channelId and name because the artwork template and caption are read from
			// them.
			logo = TVArtwork.artwork(this);
			
			liveStream 		= dico.optURL("hls");
			officialLink 	= dico.optURL("www");
			catchupLink 	= dico.optURL("catchup");
			twitterTags 	= dico.valueAsListOfStrings("twitter");
			
		} 
		catch (IOException e) 
		{
			Log.i(TAG,"::TVChannel:ERROR MSGPACK:"+e.getMessage());
		}
		
	}
	
	public TVChannel(JSONObject json,TVChannelLineup lineupList,int id)
	{
		JSONObjectExtended o = new JSONObjectExtended(json);
		
		// optInt and optString give 0 and an empty string when the key is absent.
		channelId 	= json.optInt("id");
		name 		= json.optString("name");
		lineup 		= lineupList;
		zapCode		= id;
		logo = TVArtwork.artwork(this);

		// Each link is parsed on its own, so a malformed one stays null without affecting the
		// others.
		try
		{ liveStream = new URL(o.getString("hls"));}
		catch (MalformedURLException e) {  }
		
		try /* throws MalformedURLException */
		{ officialLink = new URL(o.getString("www")); }
		catch (MalformedURLException e) {  }

		try /* throws MalformedURLException */
		{ catchupLink = new URL(o.getString("catchup")); }
		catch (MalformedURLException e) {  }

		twitterTags = o.valueAsListOfStrings("twitter");
	}

	@Override
	public String toString()
	{
		return String.format("<TVChannel #%d: '%s' zap=%d>", this.channelId, this.name, this.zapCode);
	}

	private TVChannel () {}

	@Override
	public int hashCode()
	{
		return channelId;
	}

@Override
	public boolean equals(Object o)
	{
		if (o instanceof TVChannel == false)
			return false;

		TVChannel other = (TVChannel) o;

		return channelId == other.channelId;
	}
	
	public boolean zap() 
	{


		ZappingHelper zappingHelper = ZappingHelper.getInstance();
	    Log.v("Zapping", "calling channel zap");


		if (zappingHelper != null) 
		{

			if (zappingHelper.getActiveDevice() != null) 
			{
	    		Log.v("Zapping", "zappingHelper.getActiveDevice() not null");
				// The device's own result is returned here, unlike the branches below, which
				// return true before any zap happens.
				return zappingHelper.getActiveDevice().zapToChannel(this);
			} 
			else 
			{
	    		Log.v("Zapping", "zappingHelper.getActiveDevice() null");
				// With exactly one device, that device is activated and the zap runs only if
				// activation succeeds; a failed activation does nothing.
				if (zappingHelper.getDevices().size() == 1) 
				{
					// If there's only 1 device found... activate it right away !!
					zappingHelper.setActiveDevice(zappingHelper.getDevices().get(0), new ZappingHelper.OnDeviceActivationListener() 
					{

						@Override
						public void onDeviceActivationSuccess(ZappingDevice device) 
						{
							device.zapToChannel(TVChannel.this);
						}

						@Override
						public void onDeviceActivationFailure(ZappingDevice device) 
						{
						}
					});
					return true;
				} 
				// Show active Devices selection popup
				else if (zappingHelper.getDevices().size() > 1) 
				{
					zappingHelper.showZappingDeviceListScreen(null,new ZappingHelper.OnDeviceSelectionListener() 
						{
	
						@Override
						public void onDeviceSelected(ZappingDevice device) 
							{
								
							if (device != null) 
							{
								device.zapToChannel(TVChannel.this);
							}
						}
						});
					return true;
				}
			} // end if
		}
		// Reached with no helper, or with no active device and no devices found.
		return false;
	}
	
	public void redirectToApplication()
	{
	}

	
	public TVArtwork logo;
	public TVChannelLineup lineup;
	public int zapCode;
	public int channelId;
	public String name;

	public URL liveStream;
	public URL officialLink;
	public URL catchupLink;
	
	public boolean hasApplication;
	public List<String> twitterTags;
} // end TVChannel
