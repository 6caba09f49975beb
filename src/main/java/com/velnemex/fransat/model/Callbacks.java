/*
 * Single-method callback interfaces gathered in one holder class, each with a run method that
 * receives a result: lists of model objects, maps keyed by channel or airing, single objects, a
 * bitmap, Twitter statuses, or a validity flag. Callers pass an implementation and receive the
 * data through run rather than through a return value.
 */
package com.velnemex.fransat.model;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import twitter4j.Status;

public final class Callbacks {

	public interface ArtworksCallback {
		public void run(List<TVArtwork> artworks);
	}

	public interface VideosCallback {
		public void run(List<TVProgramVideo> videos);
	}

	public interface SearchCallback {

		public void run(TVSearch.Result searchResult);
	}

	public interface ChannelsCallback {
		public void run(List<TVChannel> channels);
	}

	public interface ChannelLineupCallback {

		public void run(TVChannelLineup channelLineup);
	}

	public interface ChannelLineupsCallback {

		public void run(Map<String, TVChannelLineup> channelLineup);
	}

	/**
	 * Receives an Integer per channel, with TVChannel objects as the map keys.
	 */
	public interface BuzzsCallback {

		public void run(Map<TVChannel, Integer> buzzsByChannel);

	}

	public interface ZappingsCallback {

		public void run(List<TVZapping> zappings);
	}

	/**
	 * Receives a Double per airing, with TVProgramAiring objects as the map keys.
	 */
	public interface AudiencesCallback {

		public void run(Map<TVProgramAiring, Double> audiences);

	}

	public interface AiringsForChannelCallback {

		public void run(Map<TVChannel, List<TVProgramAiring>> airings);
	}

	public interface AiringForChannelCallback {
		public void run(Map<TVChannel, TVProgramAiring> airings);

	}

	public interface AiringCallback {

		public void run(TVProgramAiring airing);

	}

	public interface ProgramAiringsCallback {

		public void run(List<TVProgramAiring> airings);

	}

	public interface ProgramCallback {

		public void run(TVProgram program);

	}

	public interface SeasonCallback {
		public void run(TVSeason season);
	}

	public interface SerieCallback {
		public void run(TVSeries series);
	}

	public interface SeriesCallback {
		public void run(List<TVSeries> series);
	}

	public interface SeriesAiringsCallback {
		public void run(List<TVSeriesAiring> airings);
	}

	public interface AiringMapCallback {

		public void run(Map<TVProgramAiring, Integer> airings);
	}

	/**
	 * Receives several airing-to-Integer maps at once, one list entry per map.
	 */
	public interface AiringMapListCallback {

		public void run(List<Map<TVProgramAiring, Integer>> airings);

	}

    public interface NewsCallback {
        public void run(List<TVNews> news);
    }

	public interface BitmapCallback {
		public void run(final Bitmap bm);
	}

    public interface TwitterStatusCallback {
        public void run(List<Status> status);
    }

    public interface LiveTwitterStatusCallback {
        /**
         * Besides the statuses, receives a map from String keys to lists of Long ids.
         */
        public void run(List<Status> status, HashMap<String, List<Long>> broadcastIdsMap);
    }

    public interface TwitterAccountCallback {
        public void run(boolean valid);
    }

}
