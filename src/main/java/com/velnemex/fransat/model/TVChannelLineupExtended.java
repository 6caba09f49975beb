/*
 * Gives each channel of the lineup a random buzz weight and passes the whole map to the callback
 * at once.
 */
package com.velnemex.fransat.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

public class TVChannelLineupExtended extends TVChannelLineup
{
	public void currentBuzz(Callbacks.BuzzsCallback callback)
	{
		buzzAt(System.currentTimeMillis(), callback);
	}
	
	public void buzzAt(double millis, Callbacks.BuzzsCallback callback)
	{
		Map<TVChannel, Integer> weights = new LinkedHashMap<TVChannel, Integer>();
		Random rand = new Random();

		for (TVChannel channel : this.channels)
			if (channel.zapCode % 2 == 0)
				weights.put(channel, 0);
			else
			{
				int weight = rand.nextInt(250);
				// Even zap codes weigh 0. Odd ones get a squared random plus noise, from 0 to
				// 62,250; for example 10 and 5 give 105.
				weights.put(channel, weight * weight + rand.nextInt(250));
			}
		
		callback.run(weights);
	}
}
