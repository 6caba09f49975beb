/*
 * Groups a series season's episodes and gathers their airings on a lineup, merged by channel. The
 * airings method asks each episode for its airings through airingsForChannelLineup. A
 * SerialOperationsHelper sized to the episode count calls the caller's callback once every episode
 * has rejoined. Each episode's result is merged inside the runnable passed to rejoin, so the
 * shared map is filled through the helper. episodes must be set, as createSeason does, before
 * airings or toString is used.
 */
package com.velnemex.fransat.model;

import android.util.Log;

import com.velnemex.util.SerialOperationsHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TVSeason {

    private static final String TAG = "TVSeason";

    public TVSeries serie;
    public int seasonNumber;
    public List<TVProgram> episodes;


    public void airings(final TVChannelLineup lineup, final Callbacks.AiringsForChannelCallback callback) {
        Log.i(TAG, "::Callback8:run:season:TYTY:" );
        // LinkedHashMap keeps channels in the order they are first merged, and that is the order
        // the callback sees.
        final Map<TVChannel, List<TVProgramAiring>> allAirings = new LinkedHashMap<TVChannel, List<TVProgramAiring>>();
        final SerialOperationsHelper serial = new SerialOperationsHelper("TVSeason-airings", episodes.size(), new Runnable() {
            @Override
            public void run() {
                callback.run(allAirings);
            }
        });

        for (final TVProgram program : episodes) {
            Log.d(TAG, "::season:dispatching " + program);
            serial.dispatch(new Runnable() {
                @Override
                public void run() {
                    program.airingsForChannelLineup(lineup, new Callbacks.AiringsForChannelCallback() {
                        @Override
                        public void run(final Map<TVChannel, List<TVProgramAiring>> airings) {
                            Log.d(TAG, "::season:rejoigning airings (size=" + airings.size() + ")");
                            serial.rejoin(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(TAG, "::season::run");
                                    // If two episodes air on the same channel, that channel keeps
                                    // one list with both episodes' airings appended; a channel
                                    // seen for the first time gets a new list.
                                    for (Map.Entry<TVChannel, List<TVProgramAiring>> channelEntrie : airings.entrySet()) {
                                        TVChannel channel = channelEntrie.getKey();
                                        List<TVProgramAiring> foundAiringForChannel = channelEntrie.getValue();
                                        List<TVProgramAiring> seasonAirings = null;
                                        if (allAirings.containsKey(channel)) {
                                            seasonAirings = allAirings.get(channel);
                                        }
                                        else {
                                            seasonAirings = new ArrayList<TVProgramAiring>();
                                            allAirings.put(channel, seasonAirings);
                                        }
                                        seasonAirings.addAll(foundAiringForChannel);
                                    }
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    /**
     * The episodes list is stored as given, not copied, so later changes to it show in the season.
     */
    public static TVSeason createSeason(TVSeries serie, int number, List<TVProgram> episodes) {
        TVSeason season = new TVSeason();
        season.serie = serie;
        season.seasonNumber = number;
        season.episodes = episodes;
        return season;
    }

    @Override public String toString() {
        return String.format("<TVSeason #%d serie=%s [%d episodes]>", seasonNumber, serie, episodes.size());
    }

}
