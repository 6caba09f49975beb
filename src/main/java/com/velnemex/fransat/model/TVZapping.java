/*
 * Models one daily zapping clip: its day as epoch milliseconds, a mobile video URL and named
 * thumbnail artworks, all read from a JSON object. zappings downloads API_BASE +
 * "/zapping/all.json", its private parse builds one TVZapping per element of the "videos" array,
 * and the list goes to the callback. A null result, a missing "videos" array or a cancelled task
 * gives the callback null instead.
 */
package com.velnemex.fransat.model;

import android.util.Log;

import com.velnemex.util.JSONObjectExtended;

import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TVZapping {
    private static final String TAG = "TVZapping";
    /**
     * Shared by all instances; parses day strings in the year-month-day pattern using the default
     * time zone.
     */
    private static DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");


    public long date;
    public URL videoURL;
    public Map<String, TVArtwork> thumbnails;

    public String toString() {
        return String.format("<TVZapping date=%d url='%s' thumbnails=%s>", this.date, this.videoURL, this.thumbnails);
    }

    /**
     * Never throws: on a JSONException it logs and returns with the later fields unset, so if
     * "video" is missing, videoURL and thumbnails stay null, and if only "thumbnail" is missing,
     * the map stays empty.
     */
    public TVZapping(JSONObject serialized) {
        try {
            this.date = dateFromDay(serialized.getString("day"));
            JSONObjectExtended bdict = new JSONObjectExtended(serialized.getJSONObject("video"));
            this.videoURL = bdict.getURL("mobile");

            // LinkedHashMap keeps the thumbnail keys in the order the JSON iterator yields them.
            thumbnails = new LinkedHashMap<String, TVArtwork>();
            // This local shadows the field, so the loop writes through this.thumbnails.
            JSONObject thumbnails = serialized.getJSONObject("thumbnail");
            JSONObjectExtended dict = new JSONObjectExtended(thumbnails);
            for (Iterator<String> i = thumbnails.keys(); i.hasNext(); ) {
                String key = i.next();
                URL url = dict.getURL(key);
                this.thumbnails.put(key, TVArtwork.artwork(url.toString(), ""));
            }
        } catch (JSONException e) {
            Log.i(TAG, "::TVZapping:ERROR:" + e.getMessage());
        }
    }

    /**
     * Returns the instant of local midnight on that day in milliseconds, or 0 when the string does
     * not parse.
     */
    private long dateFromDay(String day){
    	try {
			return formatter.parse(day).getTime();
		} catch (ParseException e) {
			Log.i(TAG, "::dateFromDay:ERROR:day=" + day + ":" + e.getMessage());
		}
    	return 0;
    }

    public static void zappings(final Callbacks.ZappingsCallback callback) {
        String urlString = String.format("%s/zapping/all.json", TVHttpClient.API_BASE);
        TVHttpClient.DownloadAsyncTask downloadZappingsTask = new TVHttpClient.DownloadAsyncTask(urlString) {

            @Override
            protected void onResult(Object result) {
                if (result != null) { 
		            try {
		                List<TVZapping> zappings = parse((JSONObject) result);
		                callback.run(zappings);
		            } catch (JSONException e) {
		                Log.e(TAG, "::zappings:onReceiveResult:Error parsing JSON: " + e.toString());
		                callback.run(null);
                    }
                } else {
                    callback.run(null);
                }
            }
            @Override
            protected void onCancelled() {
                super.onCancelled();
                callback.run(null);
            }

            private List<TVZapping> parse(JSONObject json) throws JSONException {
                List<TVZapping> zappings = new ArrayList<TVZapping>();
                JSONArray videos = json.getJSONArray("videos");
                for (int i = 0; i < videos.length(); i++) {
					// Since the constructor catches its own errors, only an element that is not an
					// object reaches this catch; it is logged and skipped.
					try {
						JSONObject object = videos.getJSONObject(i);
						zappings.add(new TVZapping(object));
					} catch (JSONException e) {
						Log.i(TAG, "::parse:json error:" + e.getMessage());
					}
                }

                return zappings;
            }
        };
        TVHttpClient.getInstance().startDownloadTask(downloadZappingsTask);
    }


}
