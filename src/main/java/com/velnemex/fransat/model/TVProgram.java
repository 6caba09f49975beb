/*
 * Models a TV program built either from a JSON object or from a msgpack dictionary wrapped in
 * Dict, filling title, subtitle, runtime, role-grouped credits, summary, artwork and video
 * references, year, season, episode and tag strings. Both constructors accept fields that arrive
 * either as one value or as an array and normalize them into lists. Broadcasts (channel id plus
 * air time) read from the msgpack data are later resolved by airingsForChannelLineup against a
 * channel lineup into airings grouped by channel, with the asynchronous lookups gathered through a
 * SerialOperationsHelper. spideoRecommendations downloads programs similar to this one and turns
 * each entry on a known channel into an airing.
 */
package com.velnemex.fransat.model;

import android.os.AsyncTask;
import android.util.Log;

import com.velnemex.util.Dict;
import com.velnemex.util.JSONObjectExtended;
import com.velnemex.util.SerialOperationsHelper;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.msgpack.type.ArrayValue;
import org.msgpack.type.Value;
import org.msgpack.type.ValueType;

public class TVProgram implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String TAG = "TVProgram";

    /**
     * Kept private; in the shown code it is read only by toString and when building the
     * recommendations URL.
     */
    private long programId;
    public String title;
    public String subtitle;
    public int durationInMinutes;
    public Map<String, List<TVCredit>> credits;
    public String summary;
    public List<TVArtwork> artworks;
    public List<TVProgramVideo> videos;
    public int year;
    public int season;
    public int episode;
    public TVProgramCategory type;
    public List<String> twitterTags;

    /**
     * Starts as an empty list so the no-argument and JSON constructors leave it non-null;
     * airingsForChannelLineup reads its size with no null check.
     */
    private List<TVBroadcast> broadcasts = new ArrayList<>();

    public TVProgram(long programId, JSONObject programRawObj) throws JSONException {
        JSONObjectExtended raw = new JSONObjectExtended(programRawObj);

        this.programId = programId;

        this.title = raw.getString("title");

        try {
            // An array sub-title yields its first element, e.g. ["Part 1", "Part 2"] gives "Part
            // 1"; a JSONException, such as when the value is a plain string, falls back to reading
            // it as a string.
            this.subtitle = programRawObj.getJSONArray("sub-title").getString(0);
        } catch (JSONException e) {
            this.subtitle = raw.getString("sub-title");
        }

        this.durationInMinutes = raw.getInt("runtime");

        this.credits = new LinkedHashMap<>();
        // getJSONObject throws when "credits" is absent, so the JSONException leaves the
        // constructor and no program is built.
        JSONObject creditsJson = programRawObj.getJSONObject("credits");
        // The LinkedHashMap keeps roles in the order the key iterator visits them.
        for (Iterator<String> iterKey = creditsJson.keys(); iterKey.hasNext(); ) {
            String key = iterKey.next();
            List<TVCredit> credit = new ArrayList<>();
            JSONObject personRaw;
            // A role holding one object becomes a one-element list, and an array becomes one
            // credit per element. For example {"actor": [a, b], "director": d} maps "actor" to two
            // credits and "director" to one; a role whose value is neither gets an empty list.
            if (creditsJson.get(key) instanceof JSONObject) {
                JSONObject creditRaw = (JSONObject) creditsJson.get(key);
                credit.add(new TVCredit(creditRaw));

            } else if (creditsJson.get(key) instanceof JSONArray) {
                JSONArray creditArray = (JSONArray) creditsJson.get(key);
                for (int i = 0; i < creditArray.length(); i++) {
                    personRaw = creditArray.getJSONObject(i);
                    credit.add(new TVCredit(personRaw));
                }
            }
            this.credits.put(key, credit);
        }

        try {
            JSONArray summaryRaw = programRawObj.getJSONArray("summary");
            // An array summary keeps only its last entry, e.g. ["short", "long"] gives "long"; any
            // failure falls back to optString, which yields an empty string when the key is
            // missing.
            this.summary = summaryRaw.getString(summaryRaw.length() - 1);
        } catch (Exception e) {
            this.summary = programRawObj.optString("summary");
        }

        // artworks and videos come either as a single object or as an array of them
        this.artworks = new ArrayList<>();
        // get throws a JSONException when "artworks" is missing; a value that is neither object
        // nor array leaves the list empty.
        Object artworkRawObj = programRawObj.get("artworks");
        if (artworkRawObj instanceof JSONObject) {
            long artworkId = ((JSONObject) artworkRawObj).getLong("md_id");
            this.artworks.add(TVArtwork.artwork(artworkId, null));
        } else if (artworkRawObj instanceof JSONArray) {
            JSONArray artworksArray = (JSONArray) artworkRawObj;
            for (int i = 0; i < artworksArray.length(); i++) {
                JSONObject artworkRaw = (JSONObject) artworksArray.get(i);
                long artworkId = artworkRaw.getLong("md_id");
                this.artworks.add(TVArtwork.artwork(artworkId, null));
            }
        }
        this.videos = new ArrayList<>();
        // The same missing-key rule applies to "videos"; each entry needs both "md_id" and
        // "ps_id", and the first argument to video is always an empty string here.
        Object videosRawObj = programRawObj.get("videos");
        if (videosRawObj instanceof JSONObject) {
            JSONObject videoRaw = (JSONObject) videosRawObj;
            int mdId = videoRaw.getInt("md_id");
            String psId = videoRaw.getString("ps_id");
            this.videos.add(TVProgramVideo.video("", mdId, psId));
        } else if (videosRawObj instanceof JSONArray) {
            JSONArray videosArray = (JSONArray) videosRawObj;
            for (int i = 0; i < videosArray.length(); i++) {
                JSONObject videoRaw = (JSONObject) videosArray.get(i);
                int mdId = videoRaw.getInt("md_id");
                String psId = videoRaw.getString("ps_id");
                this.videos.add(TVProgramVideo.video("", mdId, psId));
            }
        }

        // optInt returns 0 for a missing or non-numeric field, so 0 here means no year, season or
        // episode was given.
        this.year = programRawObj.optInt("year");

        this.season = programRawObj.optInt("season");

        this.episode = programRawObj.optInt("episode");

        this.twitterTags = new ArrayList<>();
        // A missing or malformed "twitter" array is only logged; tags already added before the
        // failure stay in the list.
        try {
            JSONArray videosArray = programRawObj.getJSONArray("twitter");
            for (int i = 0; i < videosArray.length(); i++) {
                this.twitterTags.add(videosArray.getString(i));
            }
        } catch (Exception e) {
            Log.i(TAG, "::TVProgram:twitterTags:ERROR:" + e.getMessage());
        }
    }

    /**
     * Leaves every field at its default except broadcasts, which its initializer sets to an empty
     * list.
     */
    private TVProgram() {
    }

    /**
     * Builds a program from a msgpack dictionary. Unlike the JSON constructor, this one also fills
     * broadcasts from "airings", which airingsForChannelLineup depends on; the JSON constructor
     * leaves broadcasts empty.
     */
    public TVProgram(long programId, Dict p) throws IOException {
        this.programId = programId;
        try {
            // Like the JSON constructor, an array title yields its first element; any exception,
            // including an empty array, falls back to reading a plain string.
            this.title = p.getArray("title").iterator().next().asRawValue().getString();
        } catch (Exception e) {
            this.title = p.getString("title");
        }
        try {
            this.subtitle = p.getArray("sub-title").iterator().next().asRawValue().getString();
        } catch (Exception e) {
            this.subtitle = p.optString("sub-title");
        }
        // runtime is read with getInt, so its IOException leaves the constructor and createProgram
        // returns null.
        this.durationInMinutes = p.getInt("runtime");

        this.credits = new LinkedHashMap<>();

        Map<Value, Value> creditsObj = p.optObject("credits");
        for (Map.Entry<Value, Value> credit : creditsObj.entrySet()) {
            Value creditType = credit.getKey();
            Value creditRaw = credit.getValue();
            String key = creditType.asRawValue().getString();
            List<TVCredit> credit2 = new ArrayList<>();
            // Same single-or-array normalization as the JSON constructor: a map is one credit, an
            // array is one credit per element, and any other type gives an empty list.
            if (creditRaw.getType() == ValueType.MAP) {
                JSONObject st = (JSONObject) this.credits.get(key);
                credit2.add(new TVCredit(new Dict(creditRaw.asMapValue())));
            } else if (creditRaw.getType() == ValueType.ARRAY) {
                for (Value personRaw : creditRaw.asArrayValue()) {
                    credit2.add(new TVCredit(new Dict(personRaw.asMapValue())));
                }
            }
            this.credits.put(key, credit2);
        }

        try {
            ArrayValue summaryRaw = p.getArray("summary");
            // Takes the last element of an array summary, e.g. ["short", "long"] gives "long"; an
            // exception falls back to optString.
            this.summary = summaryRaw.get(summaryRaw.size() - 1).asRawValue().getString();
        } catch (Exception e) {
            this.summary = p.optString("summary");
        }

        this.artworks = new ArrayList<>();
        try {
            // An IOException from the single-map read sends control to the array branch, which
            // uses optArray for the same key.
            Value artworkRawObj = p.getObject("artworks");
            long artworkId = new Dict(artworkRawObj.asMapValue()).getLong("md_id");
            this.artworks.add(TVArtwork.artwork(artworkId, null));
        } catch (IOException e) {
            for (Value artworkObj : p.optArray("artworks").asArrayValue()) {
                long artworkId = new Dict(artworkObj.asMapValue()).getLong("md_id");
                this.artworks.add(TVArtwork.artwork(artworkId, null));
            }
        }

        this.videos = new ArrayList<>();
        try {
            // Videos use the same single-or-array fallback as artworks, and each element needs
            // "md_id" and "ps_id".
            Value videoRawObj = p.getObject("videos");
            Dict videoRaw = new Dict(videoRawObj.asMapValue());
            int mdId = videoRaw.getInt("md_id");
            String psId = videoRaw.getString("ps_id");
            this.videos.add(TVProgramVideo.video("", mdId, psId));
        } catch (IOException e) {
            ArrayValue videosArray = p.optArray("videos");
            for (Value videoRawObj : videosArray.asArrayValue()) {
                Dict videoRaw = new Dict(videoRawObj.asMapValue());
                int mdId = videoRaw.getInt("md_id");
                String psId = videoRaw.getString("ps_id");
                this.videos.add(TVProgramVideo.video("", mdId, psId));
            }
        }

        this.year = p.optInt("year");
        this.season = p.optInt("season");
        this.episode = p.optInt("episode");

        this.twitterTags = new ArrayList<>();
        try {
            ArrayValue videosArray = p.optArray("twitter");
            for (Value value : videosArray.asArrayValue()) {
                this.twitterTags.add(value.asRawValue().getString());
            }
        } catch (Exception e) {
            Log.i(TAG, "::TVProgram:twitterTags:ERROR:" + e.getMessage());
        }

        // Each airing's "airtime" becomes the broadcast start time, and every broadcast keeps a
        // reference back to this program.
        this.broadcasts = new ArrayList<>();
        try {
            Value broadcastRawObj = p.getObject("airings");
            Dict broadcastRaw = new Dict(broadcastRawObj.asMapValue());
            int channelId = broadcastRaw.getInt("channel");
            long airtime = broadcastRaw.getLong("airtime");
            this.broadcasts.add(new TVBroadcast(this, channelId, airtime));
        } catch (IOException e) {
            ArrayValue broadcastArray = p.optArray("airings");
            for (Value broadcastObj : broadcastArray.asArrayValue()) {
                Dict broadcastRaw = new Dict(broadcastObj.asMapValue());
                int channelId = broadcastRaw.getInt("channel");
                long airtime = broadcastRaw.getLong("airtime");
                this.broadcasts.add(new TVBroadcast(this, channelId, airtime));
            }
        }
    }

    public void airingsForChannelLineup(TVChannelLineup lineup, final Callbacks.AiringsForChannelCallback callback) {
        // With no broadcasts the callback gets an empty map at once, on the caller's thread, and
        // the helper is never created.
        if (this.broadcasts.size() == 0) {
            callback.run(new HashMap<TVChannel, List<TVProgramAiring>>());
            return;
        }

        final HashMap<TVChannel, List<TVProgramAiring>> allAirings = new HashMap<>();
        // The helper receives the broadcast count together with the runnable that hands the filled
        // map to the callback; every path through a dispatched task below ends in one rejoin call.
        final SerialOperationsHelper serial = new SerialOperationsHelper("TVProgram-airings", this.broadcasts.size(), new Runnable() {
            @Override
            public void run() {
                callback.run(allAirings);
            }
        });

        for (final TVBroadcast broadcast : this.broadcasts) {
            serial.dispatch(new Runnable() {
                @Override
                public void run() {
                    // Broadcasts on channels missing from the lineup add nothing to the map; they
                    // call rejoin with null to account for their share of the count.
                    final TVChannel channel = lineup.channelForId(broadcast.channelId);
                    if (channel != null) {
                        TVProgramAiring.airingForChannel(channel, broadcast.start, new Callbacks.AiringCallback() {
                            @Override
                            public void run(final TVProgramAiring fAiring) {
                                serial.rejoin(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The map is changed only inside rejoin runnables. A
                                        // channel gets an entry even when the looked-up airing is
                                        // null, so it can map to an empty list.
                                        List<TVProgramAiring> broadcastChannelAirings = allAirings.get(channel);
                                        if (broadcastChannelAirings == null) {
                                            broadcastChannelAirings = new ArrayList<TVProgramAiring>();
                                            allAirings.put(channel, broadcastChannelAirings);
                                        }
                                        if (fAiring != null) {
                                            broadcastChannelAirings.add(fAiring);
                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        serial.rejoin(null);
                    }
                }
            });
        }
    }

    @Override
    public String toString() {
        // For id 42, episode 3 and title "Pilot" this gives "<TVProgram #42 [episode 3]:
        // 'Pilot'>".
        return String.format("<TVProgram #%d [episode %d]: '%s'>", this.programId, this.episode, this.title);
    }

    /**
     * Returns null instead of throwing when the msgpack constructor fails with an IOException,
     * after logging the message.
     */
    public static TVProgram createProgram(long id, Dict p) {
        try {
            return new TVProgram(id, p);
        } catch (IOException e) {
            Log.e(TAG, "::createProgram:ERROR:" + e.getMessage());
        }
        return null;
    }

    /**
     * Builds the program with id 0, which then appears in toString and in any recommendations URL.
     */
    public static TVProgram createProgram(Dict p) {
        try {
            return new TVProgram(0, p);
        } catch (IOException e) {
            Log.e(TAG, "::createProgram:ERROR:" + e.getMessage());
        }
        return null;
    }

    public AsyncTask<?, ?, ?> spideoRecommendations(final TVChannelLineup lineup, final Callbacks.ProgramAiringsCallback callback) {
        // For id 7 the URL is API_BASE followed by "/programs/7/similars" and then API_SUFFIX.
        String url = String.format("%s/programs/%d/similars%s", TVHttpClient.API_BASE, this.programId, TVHttpClient.API_SUFFIX);
        TVHttpClient.DownloadAsyncTask task = new TVHttpClient.DownloadAsyncTask(url) {

            @Override
            protected void onResult(Object result) {
                List<TVProgramAiring> list = null;
                if (result != null) {
                    Value resultMsgpack = (Value) result;
                    try {
                        Dict resultObj = new Dict(resultMsgpack.asMapValue());
                        ArrayValue airingsObj = resultObj.getArray("airings");
                        Iterator<Value> broadcastRecommendationsIterator = airingsObj.iterator();
                        list = new ArrayList<>(airingsObj.size());
                        while (broadcastRecommendationsIterator.hasNext()) {
                            Value broadcastRecommendationRawObj = broadcastRecommendationsIterator.next();
                            Dict broadcastRecommendation = new Dict(broadcastRecommendationRawObj.asMapValue());
                            int channelId = broadcastRecommendation.getInt("channel");
                            TVChannel channel = lineup.channelForId(channelId);
                            // Recommendations on channels missing from the lineup are skipped, so
                            // the list can be shorter than the "airings" array.
                            if (channel == null) {
                                continue;
                            }
                            long start = broadcastRecommendation.getLong("start");
                            ArrayValue packedRaw = broadcastRecommendation.getArray("packed");
                            TVProgramAiring airing = new TVProgramAiring(channel, start, packedRaw);
                            list.add(airing);
                        }
                    } catch (IOException e) {
                        // If parsing throws partway through, the callback still gets the airings
                        // collected so far, or null if reading "airings" itself failed.
                        Log.e(TAG, "::spideoRecommendations:" + programId + ":ERROR msgpack:", e);
                    }
                    callback.run(list);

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
        // Returns the started task, and cancelling it leads to onCancelled delivering null to the
        // callback.
        TVHttpClient.getInstance().startDownloadTask(task);
        return task;
    }


    /**
     * Records one scheduled airing of the owning program: the channel id and the start time read
     * from "airtime".
     */
    private static class TVBroadcast implements Serializable {

        private static final long serialVersionUID = 1L;

        TVProgram program;
        int channelId;
        long start;

        TVBroadcast(TVProgram prog, int chan, long start) {
            this.program = prog;
            this.channelId = chan;
            this.start = start;
        }
    }


}
