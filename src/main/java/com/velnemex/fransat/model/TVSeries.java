/*
 * Models a TV series read either from a JSON object or from a msgpack map wrapped in Dict, and
 * loads the data tied to it from the remote API: artworks, videos, one season's episodes, airings
 * and the full series list. Each loader formats a URL from TVHttpClient.API_BASE, a path and
 * TVHttpClient.API_SUFFIX, and starts a DownloadAsyncTask through the TVHttpClient singleton. In
 * onResult it casts the result to a msgpack Value and hands it to the matching *_parse method,
 * whose output goes to the caller's callback; a null download result gives the callback null. The
 * static cache is filled only by tvSeries from the full list, and two series are equal when their
 * ids match.
 */
package com.velnemex.fransat.model;

import android.content.Context;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.velnemex.fransat.FransatApplication;
import com.velnemex.util.Dict;
import com.velnemex.util.JSONObjectExtended;

import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.msgpack.template.Templates;
import org.msgpack.type.ArrayValue;
import org.msgpack.type.Value;
import org.msgpack.unpacker.Converter;

public class TVSeries implements Serializable {
    private final static String TAG = "TVSeries";
    private final static long serialVersionUID = 1l;
    /**
     * Created by the first tvSeries call with room for 100 entries, keyed by series id; it stays
     * null until then, so readers check for null first.
     */
    private static LruCache<Integer, TVSeries> sSeriesCache;
    private List<TVArtwork> mArtworksResult;

    public int id;
    public String title;
    public String summary;
    public int startYear;
    /**
     * Only ids in this list can be fetched through season; any other id gets null without a
     * request.
     */
    public List<Integer> seasonIDs;
    public int runtime;
    /**
     * With a count of zero or less, artworks calls back with an empty list and makes no request;
     * videoCount does the same for videos.
     */
    public int artworksCount;
    public int videoCount;
    public TVArtwork poster;
    public TVProgramCategory type;
    public List<String> countries;

    public URL officialLink;
    public URL wikipediaLink;
    public URL facebookLink;

    public List<String> twitterTags;

    /**
     * JSON form: "seasons", "category" and "genre" are read straight from the org.json object,
     * whose get calls throw JSONException when a key is missing.
     */
    public TVSeries(JSONObject object) throws JSONException {
        JSONObjectExtended dict = new JSONObjectExtended(object);
        this.id = dict.getInt("id");
        this.title = dict.getString("title");
        this.summary = dict.getString("summary");
        this.startYear = dict.getInt("start");
        this.seasonIDs = new ArrayList<Integer>();
        JSONArray asJSONArray = object.getJSONArray("seasons");
        for (int i = 0; i < asJSONArray.length(); i++)
            this.seasonIDs.add((Integer) asJSONArray.get(i));
        this.runtime = dict.getInt("runtime");

        this.artworksCount = dict.getInt("artworks");
        this.videoCount = dict.getInt("videos");

        // Runs after id, title and the counts are set, so TVArtwork.artwork receives the series
        // with those fields already filled; the Dict constructor keeps the same order.
        this.poster = TVArtwork.artwork(this);
        this.type = TVProgramCategory.mondadoriCategoryFromDict(object, object.getString("category"), object.getString("genre"));
        // Stays empty here; only the Dict constructor fills countries.
        this.countries = new ArrayList<String>();
        this.twitterTags = dict.valueAsListOfStrings("twitter");

        this.officialLink = dict.getURL("www");
        this.wikipediaLink = dict.getURL("wikipedia");
        this.facebookLink = dict.getURL("facebook");
    }

    /**
     * An IOException from a required key is logged and thrown on, so no half-filled series is
     * listed.
     */
    public TVSeries(Dict dict) throws IOException {
        try {
            this.id = dict.getInt("id");
            this.title = dict.getString("title");
            // Summary and start go through the opt* getters, while the other scalar keys use get*
            // calls that can throw IOException.
            this.summary = dict.optString("summary");
            this.startYear = dict.optInt("start");
            ArrayValue seasonIDsArray = dict.getArray("seasons");
            Converter conv = new Converter(seasonIDsArray);
            // The msgpack Converter reads the whole array into a List<Integer> through the
            // list-of-integer template.
            this.seasonIDs = conv.read(Templates.tList(Templates.TInteger));
            this.runtime = dict.getInt("runtime");

            this.artworksCount = dict.getInt("artworks");
            this.videoCount = dict.getInt("videos");

            this.poster = TVArtwork.artwork(this);
            this.type = TVProgramCategory.mondadoriCategory(dict, "category", "genre");

            this.countries = new ArrayList<String>();
            // "countries" may be either an array or a single string
            try {
                // Any exception here, from a missing or non-array value or a non-raw element,
                // sends control to the single-string fallback; if that also throws IOException,
                // the list keeps whatever was already added, empty when the first read failed.
                ArrayValue countries = dict.getArray("countries");
                for (Value country : countries) {
                    String countryRaw = country.asRawValue().getString();
                    String countryName = getLocalizedCountryString(countryRaw);
                    this.countries.add(countryName);
                }
            } catch (Exception e) {
                try {
                    String countryRaw = dict.getString("countries");
                    String countryName = getLocalizedCountryString(countryRaw);
                    this.countries.add(countryName);
                } catch (IOException ee) {
                }
            }
            this.twitterTags = dict.valueAsListOfStrings("twitter");

            this.officialLink = dict.optURL("www");
            this.wikipediaLink = dict.optURL("wikipedia");
            this.facebookLink = dict.optURL("facebook");
        } catch (IOException e) {
            Log.i(TAG, "::TVSeries:" + e.getMessage());
            throw e;
        }
    }

    /**
     * Looks up an Android string resource whose name equals the raw value in the app's own
     * package. getIdentifier returns 0 when there is none, and the raw value is then returned
     * unchanged: raw "fr" yields the text of a string resource named fr if one exists, otherwise
     * "fr".
     */
    private String getLocalizedCountryString(String countryRaw) {
        Context context = FransatApplication.getAppContext();
        int resID = context.getResources().getIdentifier(countryRaw, "string", context.getPackageName());
        if (resID == 0)
            return countryRaw;
        else
            return context.getString(resID);
    }

    public void artworks(final Callbacks.ArtworksCallback callback) {
        if (this.artworksCount <= 0) {
            callback.run(new ArrayList<TVArtwork>());
            return;
        }
        // For id 42 the path is API_BASE + "/tvseries/42/artworks" + API_SUFFIX; videos, season
        // and airings build their URLs the same way.
        String urlString = String.format("%s/tvseries/%d/artworks%s", TVHttpClient.API_BASE, this.id, TVHttpClient.API_SUFFIX);
        Log.i(TAG, "::artworks:URL: " + urlString);
        TVHttpClient.DownloadAsyncTask downloadArtworksTask = new TVHttpClient.DownloadAsyncTask(urlString) {
            @Override
            protected void onResult(Object result) {
                // A parse failure returns an empty list rather than null, so null reaches the
                // callback only when the download gave no result or the task was cancelled.
                if (result != null)
                    callback.run(artworks_parse((Value) result));
                else {
                    callback.run(null);
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                callback.run(null);
            }
        };
        TVHttpClient.getInstance().startDownloadTask(downloadArtworksTask);

    }

    /**
     * Expects a map with an int "version" and an "artworks" array of maps, each with "artworkId"
     * and "caption". Entries for which TVArtwork.artwork returns null are dropped. An IOException
     * from any read discards every entry parsed so far and returns an empty list.
     */
    protected List<TVArtwork> artworks_parse(Value result) {
        try {
            Dict dict = new Dict(result.asMapValue());
            int artworksVersion = dict.getInt("version");
            ArrayValue artworksRes = dict.getArray("artworks");
            List<TVArtwork> artworks = new ArrayList<TVArtwork>(artworksRes.size());
            for (Value artwork : artworksRes) {
                Dict artworkDict = new Dict(artwork.asMapValue());
                TVArtwork a = TVArtwork.artwork(artworkDict.getInt("artworkId"), artworkDict.getString("caption"));
                if (a != null) artworks.add(a);
            }
            Log.i(TAG, "::artworks_parseRawBytes:version:1=" + artworksVersion + ":artworks:count=" + artworks.size());
            return artworks;
        } catch (IOException e) {
            Log.i(TAG, "::artworks_parseRawBytes:" + this.id + ":ERROR msgpack:" + e.getMessage());
        }
        return new ArrayList<TVArtwork>();
    }

    public void videos(final Callbacks.VideosCallback callback) {
        if (this.videoCount <= 0) {
            callback.run(new ArrayList<TVProgramVideo>());
            return;
        }
        String urlString = String.format("%s/tvseries/%d/videos%s", TVHttpClient.API_BASE, this.id, TVHttpClient.API_SUFFIX);
        Log.d(TAG, "::videos:URL: " + urlString);

        TVHttpClient.DownloadAsyncTask downloadArtworksTask = new TVHttpClient.DownloadAsyncTask(urlString) {
            @Override
            protected void onResult(Object result) {
                if (result != null)
                    callback.run(videos_parse((Value) result));
                else
                    callback.run(null);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                callback.run(null);
            }
        };
        TVHttpClient.getInstance().startDownloadTask(downloadArtworksTask);
    }

    /**
     * Each entry of "videos" must carry a "title", an int "md_id" and a "ps_id" string; null
     * videos are dropped, and any IOException yields an empty list.
     */
    protected List<TVProgramVideo> videos_parse(Value result) {
        try {
            List<TVArtwork> artworks = new ArrayList<TVArtwork>();
            Dict dict = new Dict(result.asMapValue());
            ArrayValue videosRes = dict.getArray("videos");
            List<TVProgramVideo> videos = new ArrayList<TVProgramVideo>(videosRes.size());
            for (Value videoV : videosRes) {
                Dict video = new Dict(videoV.asMapValue());
                TVProgramVideo tempVideo = TVProgramVideo.video(video.getString("title"), video.getInt("md_id"), video.getString("ps_id"));
                if (tempVideo != null) videos.add(tempVideo);
            }
            return videos;
        } catch (IOException e) {
            Log.i(TAG, "::artworks_parseRawBytes:" + this.id + ":ERROR msgpack:" + e.getMessage());
        }
        return new ArrayList<TVProgramVideo>();
    }

    /**
     * Checks the id against seasonIDs with a linear scan before any request, so an unknown id
     * calls back with null at once, on the caller's thread.
     */
    public void season(final int seasonId, final Callbacks.SeasonCallback callback) {
        boolean seasonFound = false;
        for (int i : this.seasonIDs) {
            if (i == seasonId) {
                seasonFound = true;
                break;
            }
        }
        if (!seasonFound) {
            Log.w(TAG, String.format("Asking for an unknown season ID %d", seasonId));
            callback.run(null);
            return;
        }
        String urlString = String.format("%s/tvseries/%d/seasons/%d%s", TVHttpClient.API_BASE, this.id, seasonId, TVHttpClient.API_SUFFIX);
        Log.d(TAG, "::season:url:" + urlString);

        TVHttpClient.DownloadAsyncTask downloadSeasonTask = new TVHttpClient.DownloadAsyncTask(urlString) {
            @Override
            protected void onResult(Object result) {
                if (result != null)
                    callback.run(season_parse((Value) result, seasonId));
                else
                    callback.run(null);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                callback.run(null);
            }
        };
        TVHttpClient.getInstance().startDownloadTask(downloadSeasonTask);
    }

    /**
     * Parses the "episodes" array and keeps each entry that TVProgram.createProgram turns into a
     * non-null program, then builds the season from this series, the id and those episodes.
     * Returns null, not an empty season, when a read throws.
     */
    protected TVSeason season_parse(Value result, int seasonId) {
        try {
            Dict dict = new Dict(result.asMapValue());
            int seasonVersion = dict.getInt("version");
            ArrayValue episodesRes = dict.getArray("episodes");
            List<TVProgram> episodes = new ArrayList<TVProgram>(episodesRes.size());
            for (Value episode : episodesRes) {
                TVProgram p = TVProgram.createProgram(new Dict(episode.asMapValue()));
                if (p != null)
                    episodes.add(p);
            }
            return TVSeason.createSeason(this, seasonId, episodes);
        } catch (IOException e) {
            Log.e(TAG, "::season_parseRawBytes:ERROR msgpack:" + e.getMessage());
        }
        return null;
    }

    /**
     * Unlike artworks and videos there is no count check, so this always starts a request.
     */
    public void airings(final TVChannelLineup lineup, final Callbacks.SeriesAiringsCallback callback) {
        String urlString = String.format("%s/tvseries/%d/airings%s", TVHttpClient.API_BASE, this.id, TVHttpClient.API_SUFFIX);
        TVHttpClient.DownloadAsyncTask downloadAiringsTask = new TVHttpClient.DownloadAsyncTask(urlString) {
            @Override
            protected void onResult(Object result) {
                if (result != null) {
                    callback.run(airings_parse((Value) result, lineup));
                } else {
                    callback.run(null);
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                callback.run(null);
            }
        };
        TVHttpClient.getInstance().startDownloadTask(downloadAiringsTask);
    }

    /**
     * Each airing needs an int "channel", and airings whose channel the lineup cannot resolve are
     * skipped: with airings on channels 1, 2 and 9 and a lineup that knows only 1 and 2, two are
     * returned. An IOException returns null.
     */
    protected List<TVSeriesAiring> airings_parse(Value result, TVChannelLineup lineup) {
        try {
            Dict dict = new Dict(result.asMapValue());
            int airingVersion = dict.getInt("version");
            Log.i(TAG, "::airings_parseRawBytes:version:1=" + airingVersion);
            ArrayValue airings = dict.getArray("airings");
            List<TVSeriesAiring> res = new ArrayList<TVSeriesAiring>(airings.size());
            for (Value airing : airings) {
                Dict current = new Dict(airing.asMapValue());
                int current_channel = current.getInt("channel");
                TVChannel channel = lineup.channelForId(current_channel);
                if (channel == null)
                    continue;

                 res.add(new TVSeriesAiring(channel, current));
            }
            return res;
        } catch (IOException e) {
            Log.i(TAG, "::airings_parseRawBytes:ERROR msgpack:" + e.getMessage());
        }
        return null;
    }


    /**
     * Static loader for the full list; tvSeries uses it to refresh the cache.
     */
    public static void availableTVSeries(final Callbacks.SeriesCallback callback) {
        String urlString = String.format("%s/tvseries/all%s", TVHttpClient.API_BASE, TVHttpClient.API_SUFFIX);
        Log.i(TAG, "::availableTVSeries:URL: " + urlString);
        TVHttpClient.DownloadAsyncTask downloadSeriesTask = new TVHttpClient.DownloadAsyncTask(urlString) {
            @Override
            protected void onResult(Object result) {
                if (result != null) {
                    callback.run(availableTVSeries_parse((Value) result));
                } else {
                    callback.run(null);
                }
            }
        };
        TVHttpClient.getInstance().startDownloadTask(downloadSeriesTask);
    }

    /**
     * Reads the "tvseries" array; an IOException at the top level returns an empty list, while a
     * bad entry loses only itself.
     */
    protected static List<TVSeries> availableTVSeries_parse(Value result) {
        try {
            Dict dict = new Dict(result.asMapValue());
            ArrayValue series = dict.getArray("tvseries");
            List<TVSeries> res = new ArrayList<TVSeries>(series.size());
            for (Value common: series) {
                Dict spec = new Dict(common.asMapValue());
                try {
                    res.add(new TVSeries(spec));
                } catch (IOException e) {
                    // A series lacking a required key is left out of the list.
                }
            }
            return res;
        } catch (IOException e) {
            Log.i(TAG, "::availableTVSeries_parseRawBytes:ERROR msgpack:" + e.getMessage());
        }
        return new ArrayList<TVSeries>();
    }

    /**
     * The callback runs once: at once with the cached series, otherwise after the full list
     * loads (with null if the list fails or lacks the id). The list is reloaded either way.
     */
    public static void tvSeries(final int id, final Callbacks.SerieCallback callback) {
		// A cached series is delivered at once, then the whole list is reloaded
		final TVSeries cached = (sSeriesCache != null) ? sSeriesCache.get(id) : null;
		if (cached != null)
			callback.run(cached);
		// The cache is cleared before the reload so ids missing from the new list are not served
		// later; any hit was already captured in cached above.
		if (sSeriesCache != null) {
			sSeriesCache.evictAll();
		} else {
			sSeriesCache = new LruCache<Integer, TVSeries>(100);
        }
        TVSeries.availableTVSeries(new Callbacks.SeriesCallback() {
            @Override
            public void run(List<TVSeries> result) {
                TVSeries tvs = null;
                if (result != null) {
                    for (TVSeries series : result) {
                    	// Every series is cached, not only the requested one. With capacity 100, a
                    	// list of 150 series leaves only the last 100 put, since LruCache evicts
                    	// the least recently used entry.
                    	sSeriesCache.put(series.id, series);
                        if (series.id == id)
                            tvs = series;
                    }
                }
                // When the cached copy was already delivered, the fresh one is not sent, so the
                // callback runs a single time; the refreshed data is kept only in the cache.
                if (cached == null)
                    callback.run(tvs);
            }
        });
    }

    @Override
    public String toString() {
        return String.format("<TVSeries #%d: '%s'>", this.id, this.title);
    }

    @Override
    public boolean equals(Object s) {
        if (!(s instanceof TVSeries)) {
            return false;
        }
        TVSeries that = (TVSeries) s;
        return this.id == that.id;
    }

}
