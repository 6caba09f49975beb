/*
 * Runs a free-text search against a channel lineup and delivers channels, airings and series
 * through one callback. The query is normalised and sent as an asynchronous download. On a JSON
 * reply, three blocks each fill one section of a shared Result, and a SerialOperationsHelper
 * created with a count of three runs the completion step once the blocks have called rejoin.
 * Completion optionally sorts airings by start time before invoking the callback. A null reply or
 * a cancelled download leads to callback.run(null), so callers must handle a null result.
 */
package com.velnemex.fransat.model;

import android.util.Log;

import com.velnemex.util.SerialOperationsHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TVSearch {

    private static final String TAG = "TVSearch";

    private static String CHANNELS = "channels";
    private static String AIRINGS = "airings";
    private static String SERIES = "tvseries";

    /**
     * Lists start empty, so a section that fails to parse leaves an empty list rather than null in
     * the delivered result.
     */
    public static class Result {
        public List<TVChannel> channels = new ArrayList<TVChannel>();
        public List<TVProgramAiring> airings = new ArrayList<TVProgramAiring>();
        public List<TVSeries> series = new ArrayList<TVSeries>();
    }

    public static void results(String query, final TVChannelLineup lineup, final Callbacks.SearchCallback callback) {

        // replace spaces by +, and encode the rest of the query for the URL
        try {
            // Runs of spaces collapse to one before encoding turns each space into '+', so "star
            // wars" is sent as "star+wars"; if UTF-8 encoding fails, the raw query is used as is.
            query = URLEncoder.encode(query.replaceAll("( )+", " "), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String requestUrl = String.format("%s/lineups/%s/search.json?q=%s", TVHttpClient.API_BASE, lineup.name, query);

        TVHttpClient.DownloadAsyncTask task = new TVHttpClient.DownloadAsyncTask(requestUrl) {
            @Override
            protected void onResult(Object result) {
                if (result != null) {
                    try {
                        // The reply is treated as a JSONObject here, and a JSONException from
                        // parsing reports null to the caller.
                        parse_and_run((JSONObject)result);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                        callback.run(null);
                    }

                }
                else {
                    callback.run(null);
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                // Cancellation still answers the callback, so a cancelled search hands null to the
                // caller.
                callback.run(null);
            }

            private void parse_and_run(final JSONObject searchObject) throws JSONException {

                final Result result = new Result();
                // A count of 3 matches the three dispatched blocks below. Each block ends by
                // calling rejoin on this helper even after a parse error, so partial results still
                // reach the callback.
                final SerialOperationsHelper serial = new SerialOperationsHelper("TVSearch", 3, new Runnable() {
                    @Override
                    public void run() {
                        if (TVAppConfig.getInstance().shouldSortSearchResultsByTime()) {
                            Collections.sort(result.airings, new Comparator<TVProgramAiring>() {
                                @Override
                                public int compare(TVProgramAiring airing, TVProgramAiring airing2) {
                                    // Orders airings by ascending start value.
                                    return (int) (airing.start - airing2.start);
                                }
                            });
                        }
                        callback.run(result);
                    }
                });

                serial.dispatch(new Runnable() {
                    @Override
                    public void run() {
                        // channels
                        try {
                            // The channels section is an array of bare ids, and each id is
                            // resolved through the lineup.
                            JSONArray channels = searchObject.getJSONArray(CHANNELS);
                            for (int i=0; i < channels.length(); i++) {
                                int id = channels.getInt(i);
                                TVChannel channel = lineup.channelForId(id);
                                result.channels.add(channel);
                            }

                        } catch (JSONException e) {
                            Log.e(TAG, "::search:results:"+CHANNELS+":run:ERROR"+e.getMessage());
                        }

                        serial.rejoin(null);
                    }
                });

                serial.dispatch(new Runnable() {
                    @Override
                    public void run() {
                        // airings
                        try {
                            JSONArray airings = searchObject.getJSONArray(AIRINGS);
                            for (int i=0; i < airings.length(); i++) {
                                // Each airing entry carries a channel id, a start value and a
                                // 'packed' program array, which TVProgramAiring takes together
                                // with the resolved channel.
                                JSONObject airing = airings.getJSONObject(i);
                                int channelId = airing.getInt("channel");
                                TVChannel channel = lineup.channelForId(channelId);
                                long start = airing.getLong("start");
                                JSONArray programs = airing.getJSONArray("packed");
                                TVProgramAiring result_airing = new TVProgramAiring(channel, start, programs);
                                result.airings.add(result_airing);
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "::search:results:"+AIRINGS+":run:ERROR"+e.getMessage());
                        }

                        serial.rejoin(null);
                    }
                });

                serial.dispatch(new Runnable() {
                    @Override
                    public void run() {
                        // tvseries
                        try {
                            final JSONArray series = searchObject.getJSONArray(SERIES);
                            if (series.length() > 0)  {
                                // The nested helper is sized to the number of series and its
                                // completion rejoins the outer helper, so the series block counts
                                // as done only after every series lookup has answered.
                                final SerialOperationsHelper seriesSerial = new SerialOperationsHelper("TVSerach-tvseries", series.length(), new Runnable() {
                                    @Override
                                    public void run() {
                                        serial.rejoin(null);
                                    }
                                });

                                for(int i=0; i < series.length(); i++) {
                                    JSONObject serieObj = series.getJSONObject(i);
                                    // The id is read outside the runnable and held final, so each
                                    // dispatched lookup captures its own series id.
                                    final int id = serieObj.getInt("id");
                                    seriesSerial.dispatch(new Runnable() {
                                        @Override
                                        public void run() {
                                            TVSeries.tvSeries(id, new Callbacks.SerieCallback() {
                                                @Override
                                                public void run(TVSeries serie) {
                                                    // Each answered lookup adds its series and rejoins
                                                    // the nested helper once.
                                                    result.series.add(serie);
                                                    seriesSerial.rejoin(null);
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                            else {
                                // With no series, no nested rejoin would ever fire, so the outer
                                // helper is rejoined here directly.
                                serial.rejoin(null);
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "::search:results:" + SERIES + ":run:ERROR" + e.getMessage());
                            // A missing key or id leaves the nested helper incomplete, so this
                            // block counts as done here.
                            serial.rejoin(null);
                        }
                    }
                });

            }
        };

        // Results reach the caller only through callback, from onResult or onCancelled.
        TVHttpClient.getInstance().startDownloadTask(task);
    }

}
