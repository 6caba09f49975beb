/*
 * Represents a named channel lineup and keeps the process-wide set of lineups.
 * availableChannelLineups downloads the lineup data, and lineups and lineups_channels parse it
 * into a map of lineups by name plus a webtv lineup of streamable channels. That map is kept in
 * sLineups for later calls. When the download yields nothing, callers get a map holding only the
 * built-in TNT fallback. activeInstance picks the lineup named by the saved bouquet setting and
 * falls back to that TNT lineup; activate overrides the choice.
 */
package com.velnemex.fransat.model;

import android.util.Log;

import com.velnemex.fransat.util.SettingsHelper;
import com.velnemex.util.Dict;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.msgpack.type.ArrayValue;
import org.msgpack.type.MapValue;
import org.msgpack.type.Value;
import org.msgpack.type.ValueType;

public class TVChannelLineup implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String TAG = "TVChannelLineup";

	// -------------------------------
	public static final String CANALSAT = "canalsat";

	public static final String FREE = "free";
	public static final String TNT = "tnt";
	public static final String NUMERICABLE = "numericable";
	public static final String BOUYGUES = "bouygues";
	public static final String WEBTV = "webtv";
	public static final String ORANGE = "orange";
	public static final String FRANSAT = "fransat";
	public static final String SFR = "sfr";


	
	// -------------------------------
	private static TVChannelLineup sFallbackInstance;

	static {
		// Built-in TNT lineup of 25 channels. The first number is the channel id and the last is
		// the zap code, which skips some numbers.
		TVChannelLineup o = new TVChannelLineup(TNT, true);
		List<TVChannel> channels = new ArrayList<TVChannel>();

		channels.add(TVChannel.createChannel( 1 , "TF1" , o, 1));
		channels.add(TVChannel.createChannel(2, "France 2", o, 2));
		channels.add(TVChannel.createChannel(3, "France 3", o, 3));
		channels.add(TVChannel.createChannel(16, "Canal +", o, 4));
		channels.add(TVChannel.createChannel(69, "France 5", o, 5));
		channels.add(TVChannel.createChannel(13, "M6", o, 6));
		channels.add(TVChannel.createChannel(14, "ARTE", o, 7));
		channels.add(TVChannel.createChannel(1032, "D8", o, 8));
		channels.add(TVChannel.createChannel(322, "W9", o, 9));
		channels.add(TVChannel.createChannel(70, "TMC", o, 10));
		channels.add(TVChannel.createChannel(318, "NT1", o, 11));
		channels.add(TVChannel.createChannel(320, "NRJ 12", o, 12));

		channels.add(TVChannel.createChannel(321, "France 4", o, 14));
		channels.add(TVChannel.createChannel(363, "BFM TV", o, 15));
		channels.add(TVChannel.createChannel(179, "I-Tele", o, 16));
		channels.add(TVChannel.createChannel(1033, "D17", o, 17));
		channels.add(TVChannel.createChannel(361, "Gulli", o, 18));
		channels.add(TVChannel.createChannel(158, "L'EQUIPE TV", o, 21));
		channels.add(TVChannel.createChannel(22, "Paris Premiere", o, 31));
		channels.add(TVChannel.createChannel(284, "Canal + Sport", o, 32));
		channels.add(TVChannel.createChannel(282, "Canal + Cinéma", o, 33));

		channels.add(TVChannel.createChannel(21, "PLANETE +", o, 35));
		channels.add(TVChannel.createChannel(213, "TF6", o, 36));
		channels.add(TVChannel.createChannel(155, "LCI", o, 38));
		channels.add(TVChannel.createChannel(83, "Eurosport", o, 39));
		o.setChannels(channels);
		sFallbackInstance = o;
	}

	// -------------------------------
	private static TVChannelLineup 			sActiveInstance;
	/**
	 * Stays null until a download parses successfully, and is only ever assigned a complete map.
	 */
	private static volatile Map<String, TVChannelLineup> sLineups = null;
	/**
	 * One permit, so only one caller at a time downloads and parses.
	 */
	private static Semaphore sSemaphore = new Semaphore(1);

	// -------------------------------
	public boolean broadcast;
	public List<TVChannel> channels;
	public TVArtwork logo;
	public String name;
	
	public static void availableChannelLineups(final Callbacks.ChannelLineupsCallback callback)
	{
		// Once parsed, the kept map is returned with no download.
		if (sLineups != null) {
			Log.i(TAG, "::availableChannelLineups:sLineups:Déjà parsé");
			callback.run(sLineups);
			return ;
		}
		
		try {
			sSemaphore.acquire();
		
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		
		String debug = String.format("%s/lineups/fransat%s", TVHttpClient.API_BASE, TVHttpClient.API_SUFFIX);
		Log.e(TAG,":: fransat Lineups:: "+debug);
		
		Value v = (Value) TVHttpClient.getInstance().download(debug);
		
		if(v!=null)
		{
			lineups(v);
			// The permit is released before the callback runs, so a callback that calls this
			// method again does not wait on it.
			sSemaphore.release();
			
			// If the data was not a map or had no channels, sLineups is still null and the
			// callback receives null.
			callback.run(sLineups);
		}
		else
		{
			// This fallback map is not stored, so the next call tries the download again.
			Map<String, TVChannelLineup> result ;
			
			result = new HashMap<String, TVChannelLineup>();
			result.put(TNT, sFallbackInstance);
			
			sSemaphore.release();
			
			callback.run(result);
		}

	}

	private static void lineups(final Value o)
	{
		if(o.isMapValue())
		{
				MapValue m = o.asMapValue();
				Log.i(TAG, String.format("Map [%s]", m.size()));
				
				
				for(Map.Entry<Value,Value> e:m.entrySet())
				{
					Value k = e.getKey();
					Value v = e.getValue();
					
					
					Log.i(TAG, "Key: "+k);
					// Only the version and channels keys are used; other keys are just logged.
					if(TVHttpClient.valueEqualsToString(k,"version"))
						Log.i(TAG, "Version: "+v);
					else if(TVHttpClient.valueEqualsToString(k,"channels"))
						lineups_channels(v);
				}	
		}
		else
		{
			Log.e(TAG,"::lineups:ceci n'est pas une MapValue");
		}
		
		
	} 
	
	private static void lineups_channels(final Value o)
	{
		if(o.isArrayValue())
		{
			ArrayValue a = o.asArrayValue();
			
			// The map is filled here and assigned to sLineups only once complete, so a concurrent
			// availableChannelLineups caller never gets a partial map.
			Map<String, TVChannelLineup> parsedLineups = new LinkedHashMap<String, TVChannelLineup>();
			
			Map<String, List<TVChannel>> tvChannelsList = new LinkedHashMap<String, List<TVChannel>>();

			List<TVChannel> webTVChannelList = new ArrayList<TVChannel>();
			TVChannelLineup webTVChannelLineup = new TVChannelLineup(WEBTV,false);
			
			
			
			int count = 0;
			
			for (Value channel : a)
			{
				count++;
				
				MapValue channelMap = channel.asMapValue();
				Dict dico = new Dict (channelMap);
				
				// ------- Valeurs liées à sLineups
				
				MapValue lineup = dico.optObject("lineups");
				
				// lineups maps each lineup name to the channel's zap code in that lineup, for
				// example tnt to 1; values that are not integers are skipped.
				if(lineup!=null)
				{
					
					for(Map.Entry<Value,Value> entry:lineup.entrySet())
					{
						Value k = entry.getKey();
						Value v = entry.getValue();
					
						String lineupName = k.asRawValue().getString();
						
						
						if(v.getType()==ValueType.INTEGER)
						{
							int id = v.asIntegerValue().getInt();
													
							TVChannelLineup lineupList = parsedLineups.get(lineupName);
							
							if (lineupList==null)
							{
								// A lineup is created the first time its name appears, so lineups
								// keep the order in which their names are first seen.
								lineupList = new TVChannelLineup(lineupName,true);
								parsedLineups.put(lineupName,lineupList );
								tvChannelsList.put(lineupName, new ArrayList<TVChannel>());
							}
							
							// Each membership gets its own TVChannel, so a channel in three
							// lineups yields three objects with different zap codes.
							tvChannelsList.get(lineupName).add(new TVChannel(dico,lineupList,id));
						}
					} // End for(Map.Entry<Value,Value> entry:lineup.entrySet()
					
				} // end if(lineup!=null)

				// On regarde si la live existe
				
				if (dico.has("hls"))
				{
					// A channel with an hls stream also goes into the webtv lineup with zap code
					// 0, whatever other lineups it belongs to.
					webTVChannelList.add(new TVChannel(dico, webTVChannelLineup,0));
					Log.i(TAG,"::testAvailableChannels:"+count+":"+dico.optString("name")+" -> added to live");
				}
				
			} // end for (Value channel : a)
			
			
			
			
			
			// On trie tous les tvChannelsList et on les ajoute à la liste de chaines
			
			
			for (Map.Entry<String, List<TVChannel> > entry : tvChannelsList.entrySet())
			{
				String lineupName = entry.getKey();
				List<TVChannel> tvChannelList  = entry.getValue();
				
				TVChannelLineup lineupList = parsedLineups.get(lineupName);
				
				// On SORT !!
				
				Collections.sort(tvChannelList, new Comparator<TVChannel>() {
					@Override
					public int compare(TVChannel first, TVChannel second) {
						// Sorts by ascending zap code, so a lineup lists channels 1, 2, 3 in
						// number order; the webtv list is not sorted and keeps the array's order.
						return first.zapCode - second.zapCode;
					} });
				
				lineupList.setChannels(tvChannelList);
			}
			
			
			// On ajoute la webTVChannelList aux results
			
			webTVChannelLineup.setChannels(webTVChannelList);
			// Added last, so it replaces any parsed lineup that is also named webtv.
			parsedLineups.put(webTVChannelLineup.name, webTVChannelLineup);
			sLineups = parsedLineups;
		}
		else
		{
			Log.e(TAG, "::lineups_channels: ceci n'est pas un ArrayValue");
		}
	}
	
	public static TVChannelLineup fallbackInstance() {
		return sFallbackInstance;
	}
	
	private Map<Integer, TVChannel> channelsByIds;

	public static TVChannelLineup activeInstance()
	{
		// An active fallback lineup counts as unset, so each call retries the download until a
		// real lineup is chosen.
		if (sActiveInstance == null || sActiveInstance == sFallbackInstance)
		{
			
			availableChannelLineups(new Callbacks.ChannelLineupsCallback() 
			{
                
                @Override
                public void run(final Map<String, TVChannelLineup> lineups)
                {
					if(lineups!=null)
					{
	                    // availableChannelLineups runs this callback before it returns, so
	                    // sActiveInstance is already updated when the return below reads it. A
	                    // bouquet id that matches no lineup leads to the fallback.
	                    sActiveInstance = lineups.get(SettingsHelper.getInstance().getBouquetID());

						if(sActiveInstance==null)
							sActiveInstance = sFallbackInstance;
					}
					else
					{
						sActiveInstance = sFallbackInstance;
					}
							
                }
            });
			
		}
		
		return sActiveInstance;
	}

	// -------------------------------
	protected TVChannelLineup() {
		// Leaves name, logo and channels unset; a subclass with no constructor of its own, such as
		// TVChannelLineupExtended, comes through here.
		channelsByIds = new LinkedHashMap<Integer, TVChannel>();
	}

	// -------------------------------
	public TVChannelLineup(String _name, boolean _broadcast)
	{
		channelsByIds = new LinkedHashMap<Integer, TVChannel>();

		name = _name;
		broadcast = _broadcast;

		// name must be set first because the logo template is built from it.
		this.logo = TVArtwork.artwork(this);
	}

	// -------------------------------
	public void activate() {
		// Overrides the automatic choice; activeInstance keeps it unless it is the fallback
		// lineup.
		TVChannelLineup.sActiveInstance = this;
	}

	// -------------------------------
	public TVChannel channelForId(int channelId) {
		return channelsByIds.get(channelId);
	}

	// -------------------------------
	@Override
	public String toString() 
	{
		return String.format("<TVChannelLineup '%s'>", this.name);
	}

	// -------------------------------
	public void setChannels(final List<TVChannel> _channels)
	{
		// The given list is kept as is and indexed by channelId; when ids repeat, channelForId
		// finds the last one.
		channels = _channels;

		for (TVChannel channel : channels)
			channelsByIds.put(channel.channelId, channel);
	}
} // end TVChannelLineup
