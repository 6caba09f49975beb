/*
 * Models one scheduled airing of a program on a TV channel, built from a JSON or msgpack array
 * whose string tags are decoded into format and rating enums. The static queries turn a time into
 * a day-sized segment number, fetch that lineup segment through TVProgramAiringSegment.cacheEntry
 * and updateIfNeeded, and scan the resulting map of channel to airing list for the airing on air,
 * the next one, or those overlapping a range. Multi-day ranges go through airingsSegments, which
 * hands back one map per segment in segment order. Each result reaches the caller through a
 * callback, never a return value. program() downloads the full program details for an airing's
 * programId.
 */
package com.velnemex.fransat.model;

import android.os.AsyncTask;
import android.util.Log;

import com.velnemex.fransat.util.TimeHelper;
import com.velnemex.util.Dict;
import com.velnemex.util.SerialOperationsHelper;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.msgpack.type.ArrayValue;
import org.msgpack.type.Value;

/**
 * Instances are Serializable and are compared by channel and start time only; the enum fields
 * default to Unknown until a recognised tag overwrites them.
 */
public class TVProgramAiring implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Each of these int-valued enums stores a number per constant, but the tag parsers below
     * assign constants directly and never read value.
     */
    public enum Type {
        Unknown(0),
        Live(1),
        Taped(2);

        int value;

        Type(int value) {
            this.value = value;
        }
    }
    public enum Dayparting {
        Unknown(0),
        PrimeTime(1),
        LateNight(2);

        int value;

        Dayparting(int value) {
            this.value = value;
        }
    }
    /**
     * Set from the "CSA:C1" to "CSA:C5" tags, in that order from General to DixhuitPlus.
     */
    public enum ParentalRating {
        Unknown(0),
        General(-1),
        DixPlus(10),
        DouzePlus(12),
        SeizePlus(16),
        DixhuitPlus(18);

        int value;

        ParentalRating(int value) {
            this.value = value;
        }
    }
    public enum EditorialRating {
        Unknown(0),
        OneStar(1),
        TwoStars(2),
        ThreeStars(3);

        int value;

        EditorialRating(int value) {
            this.value = value;
        }
    }
    public enum VideoFormat {
        Unknown,
        HD;
    }
    public enum ColorFormat {
        Unknown,
        BW,
        Color,
        ColorAndBw,
        Colorized
    }
    public enum AudioFormat {
        Unknown,
        Original,
        Dubbed,
        Multi
    }
    public enum SubtitlesFormat {
        Unknown,
        OpenCaptions,
        ClosedCaptions
    }

    /**
     * Receives one channel-to-airings map per day segment, listed in ascending segment order; an
     * entry may be null when its segment had no data.
     */
    public interface AiringsForChannelsArrayCallback {
        void run(final List<Map<TVChannel, List<TVProgramAiring>>> allAirings);
    }

    public TVChannel channel;
    /**
     * Start time, in the same unit as TimeHelper.now(), the unit in which a SEGMENT_SIZE of 86400
     * makes one segment a day.
     */
    public long start;
    /**
     * Duration in the same unit as start: init multiplies the minutes from the feed by 60, and
     * toString divides by 60 again.
     */
    public long runtime;

    public String title;
    public String summary;
    public TVProgramCategory type;
    public TVArtwork preview;

    public boolean isEditorialPick;
    public EditorialRating editorialRating = EditorialRating.Unknown;
    public ParentalRating parentalRating = ParentalRating.Unknown;
    public Dayparting dayparting = Dayparting.Unknown;
    public Type airingType = Type.Unknown;
    public VideoFormat videoFormat = VideoFormat.Unknown;
    public ColorFormat colorFormat = ColorFormat.Unknown;
    public AudioFormat audioFormat = AudioFormat.Unknown;
    public SubtitlesFormat subtitlesFormat = SubtitlesFormat.Unknown;

    /**
     * Key used by program() to build the details request URL.
     */
    public long programId;

    private static final String TAG = "TVProgramAiring";

    /**
     * Shared by segmentNumberForTime and timeForSegmentNumber, so every segment lookup and window
     * check depends on it.
     */
    public static int SEGMENT_SIZE = 86400; // one segment per day

    /**
     * Reports the airing on air at time, using only the segment that contains time; if the first
     * airing of that segment starts after time, the result is null even when an airing from the
     * previous day is still running.
     */
    public static void airingForChannel(final TVChannel channel, final long time, final Callbacks.AiringCallback callback) {
        long segmentNumber = segmentNumberForTime(time);
        TVProgramAiringSegment segment = TVProgramAiringSegment.cacheEntry(channel.lineup, segmentNumber);
        segment.updateIfNeeded(new TVProgramAiringSegment.Callback() {
            @Override
            public void run(Map<TVChannel, List<TVProgramAiring>> airings) {
                if (airings != null && airings.get(channel) != null) {
                    TVProgramAiring lastProgram = null;
                    for (Iterator<TVProgramAiring> i = airings.get(channel).iterator(); i.hasNext();) {
                        TVProgramAiring airing = i.next();
                        // The scan stops at the first airing that starts strictly after time and
                        // reports the one before it; an airing starting exactly at time counts as
                        // on air. With starts 100, 200, 300 and time 250, the result is the airing
                        // at 200.
                        if (airing.start > time) {
                            callback.run(lastProgram);
                            return;
                        } else {
                            lastProgram = airing;
                        }
                    }
                    // Every airing has started by time, so the last one in the list is reported.
                    callback.run(lastProgram);
                } else {
                    callback.run(null);
                }
            }
        });
    }

    /**
     * Collects, in order, this channel's airings that overlap [start, end), including the one
     * already running at start. Airings are read across every day segment the range touches.
     */
    public static void airingsForChannel(final TVChannel channel, final long start, final long end, final Callbacks.ProgramAiringsCallback callback) {
        final long startSegmentNumber = segmentNumberForTime(start);
        final long endSegmentNumber = segmentNumberForTime(end);
        final TVChannelLineup lineup = channel.lineup;
        airingsSegments(startSegmentNumber, endSegmentNumber, lineup, new AiringsForChannelsArrayCallback() {
            @Override
            public void run(final List<Map<TVChannel, List<TVProgramAiring>>> segmentAirings) {
                List<TVProgramAiring> allAirings = new ArrayList<>();
                if (segmentAirings != null) {
                    // airingBeforeStart is the most recently seen airing; airingCurrent is the
                    // last one added, which keeps an airing from being added twice when the walk
                    // carries it into a new segment.
                    TVProgramAiring airingBeforeStart = null;
                    TVProgramAiring airingCurrent = null;
                    for (Iterator<Map<TVChannel, List<TVProgramAiring>>> s = segmentAirings.iterator(); s.hasNext();) {
                        Map<TVChannel, List<TVProgramAiring>> airings = s.next();
                        if (airings != null) {
                            List<TVProgramAiring> allAiringsForChannel = airings.get(channel);
                            if (allAiringsForChannel != null) {
                                for (Iterator<TVProgramAiring> i = allAiringsForChannel.iterator(); i.hasNext();) {
                                    TVProgramAiring airing = i.next();
                                    // An airing is only a candidate for adding once the next
                                    // airing is known to start after start, which proves the
                                    // earlier one was still running at start.
                                    if (airing.start > start) {
                                        // Trace with starts 100, 200, 300, 400, start 150 and end
                                        // 350: 100 is held; 200 adds 100; 300 adds 200; 400 adds
                                        // 300 and then ends the walk, giving 100, 200, 300.
                                        if (airingBeforeStart != null && (airingCurrent == null || airingCurrent.start < airingBeforeStart.start)) {
                                            allAirings.add(airingBeforeStart);
                                            airingCurrent = airingBeforeStart;
                                        }
                                        // The first airing starting at or after end lies outside
                                        // the range, so the result is delivered right away and
                                        // later segments are not looked at.
                                        if (airing.start >= end) {
                                            callback.run(allAirings);
                                            return;
                                        }
                                    }
                                    airingBeforeStart = airing;
                                }
                            }
                        }
                    }
                    // The walk ran out of airings before reaching end, so the last airing seen is
                    // still running inside the range and is added unless it is already there.
                    if (airingBeforeStart != null && (airingCurrent == null || airingCurrent.start < airingBeforeStart.start)) {
                        allAirings.add(airingBeforeStart);
                    }
                }
                // Also reached when segmentAirings is null, in which case the list is empty.
                callback.run(allAirings);
            }
        });
    }

    /**
     * For each channel in the lineup's segment for time, keeps the latest airing that started at
     * or before time. Channels with no such airing in that segment are left out of the map.
     */
    public static void airingsForChannelLineup(final TVChannelLineup lineup, final long time, final Callbacks.AiringForChannelCallback callback) {
        long segmentNumber = segmentNumberForTime(time);
        TVProgramAiringSegment segment = TVProgramAiringSegment.cacheEntry(lineup, segmentNumber);
        final Map<TVChannel, TVProgramAiring> airings = new LinkedHashMap<>();
        segment.updateIfNeeded(new TVProgramAiringSegment.Callback() {
            @Override
            public void run(Map<TVChannel, List<TVProgramAiring>> channels) {
                for (Map.Entry<TVChannel, List<TVProgramAiring>> channelAirings : channels.entrySet()) {
                    TVChannel channel = channelAirings.getKey();
                    List<TVProgramAiring> programAirings = channelAirings.getValue();

                    TVProgramAiring lastProgram = null;
                    for (Iterator<TVProgramAiring> i = programAirings.iterator(); i.hasNext();) {
                        TVProgramAiring airing = i.next();
                        if (airing.start > time) {
                            break; // don't want this one (it hasn't started yet)
                        } else {
                            lastProgram = airing;
                        }
                    }
                    // Leaving a channel out, rather than mapping it to null, lets callers read a
                    // missing key as nothing on air.
                    if (lastProgram != null) {
                        airings.put(channel, lastProgram);
                    }
                }
                callback.run(airings);
            }
        });
    }

    /**
     * The lineup form of the range query: builds, per channel, the airings overlapping [start,
     * end), merging every segment in the range into one list per channel. Channels keep the order
     * in which segments first present them.
     */
    public static void airingsForChannelLineup(final TVChannelLineup lineup, final long start, final long end, final Callbacks.AiringsForChannelCallback callback) {
        final long startSegmentNumber = segmentNumberForTime(start);
        final long endSegmentNumber = segmentNumberForTime(end);
        airingsSegments(startSegmentNumber, endSegmentNumber, lineup, new AiringsForChannelsArrayCallback() {
            @Override
            public void run(List<Map<TVChannel, List<TVProgramAiring>>> segmentAirings) {
                Map<TVChannel, List<TVProgramAiring>> airingsForChannels = new LinkedHashMap<>();
                for (Iterator<Map<TVChannel, List<TVProgramAiring>>> s = segmentAirings.iterator(); s.hasNext();) {
                    Map<TVChannel, List<TVProgramAiring>> airingsForChannelsInSegment = s.next();
                    if (airingsForChannelsInSegment != null) {
                        for (Iterator<TVChannel> iter = airingsForChannelsInSegment.keySet().iterator(); iter.hasNext();) {
                            TVChannel channel = iter.next();
                            List<TVProgramAiring> airingsForChannelInSegment = airingsForChannelsInSegment.get(channel);

                            List<TVProgramAiring> airings = airingsForChannels.get(channel);
                            // Reset for each segment and channel; airingCurrent carries over from
                            // earlier segments through the last stored airing, so one that was
                            // already added is not added again.
                            TVProgramAiring airingBeforeStart = null;
                            TVProgramAiring airingCurrent;
                            if (airings == null) {
                                airings = new ArrayList<>();
                                airingsForChannels.put(channel, airings);
                                airingCurrent = null;
                            } else {
                                // A channel seen in an earlier segment may have stored nothing yet
                                // when its airings there were all empty.
                                airingCurrent = airings.isEmpty() ? null : airings.get(airings.size() - 1);
                            }
                            boolean broken = false;
                            for (Iterator<TVProgramAiring> i = airingsForChannelInSegment.iterator(); !broken && i.hasNext();) {
                                TVProgramAiring airing = i.next();
                                // Airings that start at or before start only replace the held
                                // candidate, so the one that started last before start survives.
                                if (airing.start <= start) {
                                    airingBeforeStart = airing;
                                } else {
                                    // Same dedup test as the single-channel query: add the held
                                    // airing only if it starts after the last stored one.
                                    if (airingBeforeStart != null && (airingCurrent == null || airingCurrent.start < airingBeforeStart.start)) {
                                        airingCurrent = airingBeforeStart;
                                        airings.add(airingBeforeStart);
                                    }
                                    // An airing starting at or before end is held as the next
                                    // candidate; the first one at or after end stops this
                                    // channel's walk in this segment only, and later segments are
                                    // still scanned.
                                    if (airing.start < end) {
                                        airingBeforeStart = airing;
                                    }
                                    else {
                                        broken = true;
                                    }
                                }
                            }
                            // When the segment ran out before end, the last held airing is still
                            // on air in the range and is added. For a segment with starts 100,
                            // 200, 300, start 150 and end 250, the stored list is 100 then 200.
                            if (!broken && airingBeforeStart != null && (airingCurrent == null || airingCurrent.start < airingBeforeStart.start)) {
                                airings.add(airingBeforeStart);
                            }
                        }
                    }
                }
                callback.run(airingsForChannels);
            }
        });
    }

    /**
     * Makes sure every segment from startSegmentNumber to endSegmentNumber is loaded, then passes
     * their maps to callback in segment order. The count includes both ends: segments 5 to 7 give
     * numSegments 3.
     */
    private static void airingsSegments(final long startSegmentNumber, final long endSegmentNumber, final TVChannelLineup lineup, final AiringsForChannelsArrayCallback callback) {
        int numSegments = (int)(endSegmentNumber - startSegmentNumber + 1);
        // A single segment skips the SerialOperationsHelper setup and is wrapped in a one-element
        // list.
        if (numSegments == 1) {
            TVProgramAiringSegment segment = TVProgramAiringSegment.cacheEntry(lineup, startSegmentNumber);
            segment.updateIfNeeded(new TVProgramAiringSegment.Callback() {
                @Override
                public void run(Map<TVChannel, List<TVProgramAiring>> allAirings) {
                    List<Map<TVChannel, List<TVProgramAiring>>> arrayAiringsForChannels = new ArrayList<>(1);
                    arrayAiringsForChannels.add(allAirings);
                    callback.run(arrayAiringsForChannels);
                }
            });
        } else {
            // needsUpdate is checked for every segment first, so a fully cached range can be
            // answered without any update call.
            final List<TVProgramAiringSegment> segments = new ArrayList<>(numSegments);
            int segmentsNeedUpdate = 0;
            for (long s = startSegmentNumber; s <= endSegmentNumber; s++) {
                TVProgramAiringSegment segment = TVProgramAiringSegment.cacheEntry(lineup, s);
                segments.add(segment);
                if (segment.needsUpdate()) {
                    segmentsNeedUpdate++;
                }
            }
            // All segments are current, so their maps are read directly and callback runs before
            // this method returns.
            if (segmentsNeedUpdate == 0) {
                List<Map<TVChannel, List<TVProgramAiring>>> arrayAiringsForChannels = new ArrayList<>(segments.size());
                for (Iterator<TVProgramAiringSegment> iter = segments.iterator(); iter.hasNext();) {
                    TVProgramAiringSegment segment = iter.next();
                    arrayAiringsForChannels.add(segment.mAiringsForChannels);
                }
                callback.run(arrayAiringsForChannels);
            } else {
                // The helper is given numSegments, matching the one rejoin that each dispatched
                // segment makes when its update callback fires; the runnable then gathers the
                // maps.
                final SerialOperationsHelper serial = new SerialOperationsHelper("TVProgramAiring-reduce " + startSegmentNumber + "-" + endSegmentNumber, numSegments, new Runnable() {
                    @Override
                    public void run() {
                        // The maps are read from the segments list, not from the update callbacks,
                        // so their order follows segment number and not the order in which updates
                        // finish.
                        List<Map<TVChannel, List<TVProgramAiring>>> arrayAiringsForChannels = new ArrayList<>(segments.size());
                        for (Iterator<TVProgramAiringSegment> iter = segments.iterator(); iter.hasNext();) {
                            TVProgramAiringSegment segment = iter.next();
                            arrayAiringsForChannels.add(segment.mAiringsForChannels);
                        }
                        callback.run(arrayAiringsForChannels);
                    }
                });
                // Every segment is dispatched, including ones already current; updateIfNeeded on
                // those still reaches the callback that calls rejoin.
                for (final TVProgramAiringSegment segment : segments) {
                    serial.dispatch(new Runnable() {
                        @Override
                        public void run() {
                            segment.updateIfNeeded(new TVProgramAiringSegment.Callback() {
                                @Override
                                public void run(Map<TVChannel, List<TVProgramAiring>> airings) {
                                    // The map passed to the callback is ignored here, since the
                                    // reducing runnable reads mAiringsForChannels from each
                                    // segment.
                                    serial.rejoin(null);
                                }
                            });
                        }
                    });
                }
            }
        }
    }

    /**
     * Answers synchronously whether every segment in [start, end] is already loaded, returning
     * false at the first segment that needs an update.
     */
    public static boolean hasCacheForLineup(final TVChannelLineup lineup, final long start, final long end) {
        long startSegmentNumber = segmentNumberForTime(start);
        long endSegmentNumber = segmentNumberForTime(end);
        for (long s = startSegmentNumber; s <= endSegmentNumber; s++) {
            TVProgramAiringSegment segment = TVProgramAiringSegment.cacheEntry(lineup, s);
            if (segment.needsUpdate()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reports the first airing starting strictly after time, looking in the segment containing
     * time and then, if needed, in the next one only.
     */
    public static void nextAiringForChannel(final TVChannel channel, final long time, final Callbacks.AiringCallback callback) {
        long segmentNumber = segmentNumberForTime(time);
        // A final copy, so the anonymous callback below can read the segment number when it asks
        // for the following segment.
        final long segmentNumberToRequest = segmentNumber;
        TVProgramAiringSegment segment = TVProgramAiringSegment.cacheEntry(channel.lineup, segmentNumber);
        segment.updateIfNeeded(new TVProgramAiringSegment.Callback() {
            @Override
            public void run(Map<TVChannel, List<TVProgramAiring>> airings) {
                boolean found = false;
                for (Iterator<TVProgramAiring> i = airings.get(channel).iterator(); i.hasNext();) {
                    TVProgramAiring airing = i.next();
                    if (airing.start > time) {
                        found = true;
                        callback.run(airing);
                        break;
                    }
                }

                if (!found) {
                    // nothing left in this segment, look in the following one
                    TVProgramAiringSegment segment = TVProgramAiringSegment.cacheEntry(channel.lineup, segmentNumberToRequest + 1);
                    segment.updateIfNeeded(new TVProgramAiringSegment.Callback() {
                        @Override
                        public void run(Map<TVChannel, List<TVProgramAiring>> airings) {
                            // Airings in the next segment all lie past the end of the first one,
                            // so the test against time normally matches the first entry.
                            for (Iterator<TVProgramAiring> i = airings.get(channel).iterator(); i.hasNext();) {
                                TVProgramAiring airing = i.next();
                                if (airing.start > time) {
                                    callback.run(airing);
                                    break;
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * For each channel in the lineup's segment for time, finds the first airing starting after
     * time, filling channels that have none from the next segment.
     */
    public static void nextAiringForChannelLineup(final TVChannelLineup lineup, final long time, final Callbacks.AiringForChannelCallback callback) {
        long segmentNumber = segmentNumberForTime(time);

        final long segmentNumberToRequest = segmentNumber;
        TVProgramAiringSegment segment = TVProgramAiringSegment.cacheEntry(lineup, segmentNumber);
        segment.updateIfNeeded(new TVProgramAiringSegment.Callback() {
            @Override
            public void run(Map<TVChannel, List<TVProgramAiring>> segmentAirings) {
                if (segmentAirings != null) {
                    final Map<TVChannel, TVProgramAiring> airings = new LinkedHashMap<>(segmentAirings.size());
                    for (Iterator<Map.Entry<TVChannel, List<TVProgramAiring>>> iterator = segmentAirings.entrySet().iterator(); iterator.hasNext(); ) {
                        Map.Entry<TVChannel, List<TVProgramAiring>> channelAirings = iterator.next();
                        TVChannel channel = channelAirings.getKey();
                        for (Iterator<TVProgramAiring> i = channelAirings.getValue().iterator(); i.hasNext(); ) {
                            TVProgramAiring airing = i.next();
                            if (airing.start > time) {
                                airings.put(channel, airing);
                                break;
                            }
                        }
                    }
                    // Fewer found airings than channels means some channel's airings in this
                    // segment all start at or before time, so the next segment is loaded for those
                    // channels only.
                    if (airings.size() < segmentAirings.size()) {
                        TVProgramAiringSegment segment = TVProgramAiringSegment.cacheEntry(lineup, segmentNumberToRequest + 1);
                        segment.updateIfNeeded(new TVProgramAiringSegment.Callback() {
                            @Override
                            public void run(Map<TVChannel, List<TVProgramAiring>> segmentAirings) {
                                for (Iterator<Map.Entry<TVChannel, List<TVProgramAiring>>> iterator = segmentAirings.entrySet().iterator(); iterator.hasNext(); ) {
                                    Map.Entry<TVChannel, List<TVProgramAiring>> channelAirings = iterator.next();
                                    TVChannel channel = channelAirings.getKey();
                                    // Channels already answered from the first segment keep that
                                    // airing; the next segment only fills gaps, and channels found
                                    // in neither segment are absent from the result.
                                    if (!airings.containsKey(channel)) {
                                        for (Iterator<TVProgramAiring> i = channelAirings.getValue().iterator(); i.hasNext(); ) {
                                            TVProgramAiring airing = i.next();
                                            if (airing.start > time) {
                                                airings.put(channel, airing);
                                                break;
                                            }
                                        }
                                    }
                                }
                                callback.run(airings);
                            }
                        });
                    } else {
                        callback.run(airings);
                    }
                } else {
                    // Thrown inside the segment callback, so it surfaces on whichever thread runs
                    // that callback instead of reaching this method's caller.
                    throw new IllegalArgumentException("segmentAirings is null");
                }
            }
        });
    }

    /**
     * Private, so every airing outside this class comes from the data or copy constructors.
     */
    private TVProgramAiring() {
    }

    /**
     * Reads an airing from a positional JSON array: runtime in minutes, program id, category id,
     * category sub-id, preview id, title, summary and a tags array, in that order.
     */
    public TVProgramAiring(TVChannel channel, long start, JSONArray data) {
        try {
            final long runtime = data.getLong(0);
            final long programId = data.getLong(1);
            final int categoryId = data.getInt(2);
            final int categorySubId = data.getInt(3);
            final long previewId = data.getLong(4);
            final String title = data.getString(5);
            final String summary = data.getString(6);
            final JSONArray tagsData = data.getJSONArray(7);

            final List<String> tags = new ArrayList<String>();
            for (int i = 0; i < tagsData.length(); i++) {
                String tag = tagsData.getString(i);
                tags.add(tag);
            }

            init(channel, start, runtime, programId, categoryId, categorySubId, previewId, title, summary, tags);
        } catch (JSONException e) {
            // On a JSON error the airing is left with null channel, title and category, zero times
            // and Unknown enums, since init never ran.
            Log.e(TAG, "::TVProgramAiring:JSON", e);
        }
    }

    /**
     * Reads the same positional layout as the JSON constructor from a msgpack array, but decodes
     * tags right here instead of in init.
     */
    public TVProgramAiring(TVChannel channel, long start, ArrayValue data) {
        Iterator<Value> iter = data.iterator();
        if (!iter.hasNext()) {
            // empty entry: only channel and start are known
            this.channel = channel;
            this.start = start;
            return;
        }
        final long runtime = iter.next().asIntegerValue().getLong();
        final long programId = iter.next().asIntegerValue().getLong();
        final int categoryId = iter.next().asIntegerValue().getInt();
        final int categorySubId = iter.next().asIntegerValue().getInt();
        final long imageId = iter.next().asIntegerValue().getLong();
        final String title = iter.next().asRawValue().getString();
        Value summaryValue = iter.next();
        // A summary that is not a raw (string) value becomes an empty string, so summary is never
        // null on this path.
        final String summary = summaryValue.isRawValue() ? summaryValue.asRawValue().getString() : new String();
        Value tagsValue = iter.next();
        // Tags that are not strings and unknown tag strings are ignored. Tags are applied in
        // order, so a later tag overrides an earlier one for the same field: "subtitles" then
        // "dubbed" leaves audioFormat Dubbed with OpenCaptions subtitles.
        if (tagsValue.isArrayValue()) {
            for (Iterator<Value> it = tagsValue.asArrayValue().iterator(); it.hasNext(); ) {
                Value v = it.next();
                if (v.isRawValue()) {
                    String tag = v.asRawValue().getString();
                    if (tag.equals("CC")) {
                        subtitlesFormat = SubtitlesFormat.ClosedCaptions;
                    } else if (tag.equals("live")) {
                        airingType = Type.Live;
                    } else if (tag.equals("taped")) {
                        airingType = Type.Taped;
                    } else if (tag.equals("prime")) {
                        dayparting = Dayparting.PrimeTime;
                    } else if (tag.equals("late")) {
                        dayparting = Dayparting.LateNight;
                    } else if (tag.equals("pick")) {
                        isEditorialPick = true;
                    } else if (tag.equals("***")) {
                        editorialRating = EditorialRating.ThreeStars;
                    } else if (tag.equals("**")) {
                        editorialRating = EditorialRating.TwoStars;
                    } else if (tag.equals("*")) {
                        editorialRating = EditorialRating.OneStar;
                    } else if (tag.equals("multi")) {
                        audioFormat = AudioFormat.Multi;
                    } else if (tag.equals("dubbed")) {
                        audioFormat = AudioFormat.Dubbed;
                    } else if (tag.equals("original")) {
                        audioFormat = AudioFormat.Original;
                    } else if (tag.equals("subtitles")) {
                        // "subtitles" sets two fields: the audio is marked Original and the
                        // subtitles OpenCaptions.
                        audioFormat = AudioFormat.Original;
                        subtitlesFormat = SubtitlesFormat.OpenCaptions;
                    } else if (tag.equals("B&W")) {
                        colorFormat = ColorFormat.BW;
                    } else if (tag.equals("color")) {
                        colorFormat = ColorFormat.Color;
                    } else if (tag.equals("color+B&W")) {
                        colorFormat = ColorFormat.ColorAndBw;
                    } else if (tag.equals("colorized")) {
                        colorFormat = ColorFormat.Colorized;
                    } else if (tag.equals("CSA:C1")) {
                        parentalRating = ParentalRating.General;
                    } else if (tag.equals("CSA:C2")) {
                        parentalRating = ParentalRating.DixPlus;
                    } else if (tag.equals("CSA:C3")) {
                        parentalRating = ParentalRating.DouzePlus;
                    } else if (tag.equals("CSA:C4")) {
                        parentalRating = ParentalRating.SeizePlus;
                    } else if (tag.equals("CSA:C5")) {
                        parentalRating = ParentalRating.DixhuitPlus;
                    } else if (tag.equals("HD")) {
                        videoFormat = VideoFormat.HD;
                    }
                }
            }
        }
        // Tags are passed as null because they were already applied above; a list here would run
        // the same mapping a second time.
        init(channel, start, runtime, programId, categoryId, categorySubId, imageId, title, summary, null);
    }

    /**
     * A shallow copy: channel, type and preview are shared with the source, while the scalars and
     * enums are copied.
     */
    public TVProgramAiring(TVProgramAiring copy) {
        channel = copy.channel;
        start = copy.start;
        runtime = copy.runtime;
        title = copy.title;
        summary = copy.summary;
        type = copy.type;
        preview = copy.preview;

        isEditorialPick = copy.isEditorialPick;
        editorialRating = copy.editorialRating;
        parentalRating = copy.parentalRating;
        dayparting = copy.dayparting;
        airingType = copy.airingType;
        videoFormat = copy.videoFormat;
        colorFormat = copy.colorFormat;
        audioFormat = copy.audioFormat;
        subtitlesFormat = copy.subtitlesFormat;

        programId = copy.programId;
    }

    /**
     * Floor division, so negative times fall into the right segment: 90000 gives 1, 86399 gives 0
     * and -1 gives -1, where plain long division would give 0.
     */
    public static long segmentNumberForTime(long time) {
        return (long)Math.floor((double)time / (double)SEGMENT_SIZE);
    }

    /**
     * Inverse of segmentNumberForTime, returning the first instant of the segment: segment 2
     * starts at 172800.
     */
    public static long timeForSegmentNumber(long segmentNumber) {
        return segmentNumber * SEGMENT_SIZE;
    }

    /**
     * The window runs from one day before now to two days after it, because the upper bound adds
     * three days to minCachedTime, not to now.
     */
    public static boolean segmentIsCached(long segmentNumber) {
        long minCachedTime = TimeHelper.now() - 86400 /* one day back */;
        long segmentTime = timeForSegmentNumber(segmentNumber);
        // Only the segment's start is tested. With now 1,000,000 the window is 913,600 to
        // 1,172,800, so segments 11 to 13 qualify, while segment 10, starting at 864,000, does not
        // even though it covers 913,600.
        return segmentTime >= minCachedTime && segmentTime <= minCachedTime + 3 * 86400 /* three days forward */;
    }

    /**
     * True exactly when a segment's start falls below the lower bound used by segmentIsCached;
     * with now 1,000,000, segment 10 and every earlier one are obsolete.
     */
    public static boolean segmentIsObsolete(long segmentNumber) {
        long maxObsoleteTime = TimeHelper.now() - 86400 /* one day back */;
        long segmentTime = timeForSegmentNumber(segmentNumber);
        return segmentTime < maxObsoleteTime;
    }

    /**
     * Shared by both data constructors to store the decoded values and map string tags onto the
     * enum fields; those fields already hold their Unknown defaults from the field initializers
     * before this runs.
     */
    private void init(TVChannel channel, long start, long runtime, long programId, int categoryId, int categorySubId, long imageId, String title, String summary, List<String> tags) {
        this.channel = channel;
        this.start = start;
        // Converts minutes to the unit of start: a 90-minute program is stored as 5400.
        this.runtime = runtime * 60;
        this.programId = programId;

        // The category and sub-id pair is turned into a category object, and imageId into the
        // preview artwork.
        this.type = TVProgramCategory.mondadoriCategory(categoryId, categorySubId);
        this.preview = TVArtwork.artwork(imageId, null);
        this.title = title;
        this.summary = summary;

        // The msgpack path passes null here because it decodes its tags itself; the JSON path
        // relies on this block for its tags.
        if (tags != null) {
            for (Iterator<String> iter = tags.iterator(); iter.hasNext();) {
                String tag = iter.next();
                if (tag.equals("CC")) {
                    subtitlesFormat = SubtitlesFormat.ClosedCaptions;
                } else if (tag.equals("live")) {
                    airingType = Type.Live;
                } else if (tag.equals("taped")) {
                    airingType = Type.Taped;
                } else if (tag.equals("prime")) {
                    dayparting = Dayparting.PrimeTime;
                } else if (tag.equals("late")) {
                    dayparting = Dayparting.LateNight;
                } else if (tag.equals("pick")) {
                    isEditorialPick = true;
                } else if (tag.equals("***")) {
                    editorialRating = EditorialRating.ThreeStars;
                } else if (tag.equals("**")) {
                    editorialRating = EditorialRating.TwoStars;
                } else if (tag.equals("*")) {
                    editorialRating = EditorialRating.OneStar;
                } else if (tag.equals("multi")) {
                    audioFormat = AudioFormat.Multi;
                } else if (tag.equals("dubbed")) {
                    audioFormat = AudioFormat.Dubbed;
                } else if (tag.equals("original")) {
                    audioFormat = AudioFormat.Original;
                } else if (tag.equals("subtitles")) {
                    audioFormat = AudioFormat.Original;
                    subtitlesFormat = SubtitlesFormat.OpenCaptions;
                } else if (tag.equals("B&W")) {
                    colorFormat = ColorFormat.BW;
                } else if (tag.equals("color")) {
                    colorFormat = ColorFormat.Color;
                } else if (tag.equals("color+B&W")) {
                    colorFormat = ColorFormat.ColorAndBw;
                } else if (tag.equals("colorized")) {
                    colorFormat = ColorFormat.Colorized;
                } else if (tag.equals("CSA:C1")) {
                    parentalRating = ParentalRating.General;
                } else if (tag.equals("CSA:C2")) {
                    parentalRating = ParentalRating.DixPlus;
                } else if (tag.equals("CSA:C3")) {
                    parentalRating = ParentalRating.DouzePlus;
                } else if (tag.equals("CSA:C4")) {
                    parentalRating = ParentalRating.SeizePlus;
                } else if (tag.equals("CSA:C5")) {
                    parentalRating = ParentalRating.DixhuitPlus;
                } else if (tag.equals("HD")) {
                    videoFormat = VideoFormat.HD;
                }
            }
        }
    }

    /**
     * Starts an async download of the full program details for programId and returns the task. The
     * callback receives a TVProgram, or null when there is no result, the response fails to
     * decode, or the task is cancelled.
     */
    public AsyncTask<?, ?, ?> program(final Callbacks.ProgramCallback callback) {
        // The URL is built from the client's base and suffix around a /programs/ path holding the
        // numeric programId.
        String ruri = String.format("%s/programs/%d%s", TVHttpClient.API_BASE, programId, TVHttpClient.API_SUFFIX);
        TVHttpClient.DownloadAsyncTask task = new TVHttpClient.DownloadAsyncTask(ruri) {
            @Override
            protected void onResult(Object result) {
                if (result != null) {
                    // A non-null result is cast to a msgpack Value, so any other result type would
                    // throw ClassCastException here.
                    Value msgpack = (org.msgpack.type.Value) result;
                    Dict data;
                    try {
                        data = new Dict(msgpack.asMapValue());
                        // The version field is read but its value is not used.
                        data.getInt("version");
                        Dict program = new Dict(data.getObject("program"));
                        callback.run(new TVProgram(TVProgramAiring.this.programId, program));
                    } catch (IOException e) {
                        Log.e(TAG, "::testPrograms:" + TVProgramAiring.this.programId + ":ERROR msgpack:", e);
                        callback.run(null);
                    }
                } else {
                    callback.run(null);
                }
            }

            // AsyncTask calls onCancelled after cancel, so cancelling the returned task still
            // reaches the callback with null.
            @Override
            protected void onCancelled() {
                super.onCancelled();
                callback.run(null);
            }
        };
        TVHttpClient.getInstance().startDownloadTask(task);
        return task;
    }

    @Override
    public String toString() {
        // Shows runtime in minutes by undoing the conversion made in init.
        return String.format("<TVProgramAiring channel=%s start=%d runtime=%smin '%s'>", channel, start, runtime / 60, title);
    }

    @Override
    public int hashCode() {
        // Combines the channel hash, the low 32 bits of start and the title hash with XOR.
        return channel.hashCode() ^ ((int)start) ^ title.hashCode();
    }

    @Override
    public boolean equals(Object object) {
        if ((object instanceof TVProgramAiring) == false) {
            return false;
        }
        TVProgramAiring comparable = (TVProgramAiring)object;
        // Two airings are equal when they share a channel and a start time; title, runtime and
        // tags are not compared.
        return channel.equals(comparable.channel) && start == comparable.start;
    }
}
