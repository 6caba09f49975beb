/*
 * Holds one broadcast of a series episode: its channel plus the start time, season and episode
 * numbers, read from a JSON object or a Dict, with absent keys left at the opt* defaults.
 */
package com.velnemex.fransat.model;

import com.velnemex.util.Dict;

import org.json.JSONObject;

public class TVSeriesAiring {
    public TVChannel channel;
    public long start;
    public int season;
    public int episode;

    public TVSeriesAiring(TVChannel channel, JSONObject serialized) {
        this.channel = channel;
        this.start = serialized.optLong("airtime");
        this.season = serialized.optInt("season");
        this.episode = serialized.optInt("episode");
    }

    public TVSeriesAiring(TVChannel channel, Dict spec) {
        this.channel = channel;
        this.start = spec.optLong("airtime");
        this.season = spec.optInt("season");
        this.episode = spec.optInt("episode");
    }

	/**
	 * Ignores both arguments and runs the callback with null.
	 */
	public void airingsForChannel(TVProgramAiring programAiring,
			Callbacks.AiringCallback callback) {
		callback.run(null);
	}


    public String toString() {
    	return String.format("<TVSeriesAiring channel=%s start=%d season=%d episode=%d>", this.channel, (int)this.start, season, episode);
    }

	/**
	 * Delegates to TVProgramAiring.airingForChannel with this channel and start time and passes
	 * its result straight through.
	 */
	public void airing(final Callbacks.AiringCallback callback) {
		TVProgramAiring.airingForChannel(channel, start, new Callbacks.AiringCallback() {
			@Override
			public void run(TVProgramAiring airing) {
				callback.run(airing);
			}
		});
	}
}
