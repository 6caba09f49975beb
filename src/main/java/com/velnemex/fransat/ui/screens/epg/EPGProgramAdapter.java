/*
 * Supplies the guide grid with its rows, time span and cells: one row per channel in the given
 * list, over 17 days from the start of the day before today. For each requested channel and window
 * it turns cached airings into airing cells, with empty cells filling the gaps between them. When
 * the cache lacks the window it starts a load of the whole lineup and returns an empty list. The
 * finished load calls notifyDataSetChanged, so the grid asks again. getView and getWaitView build
 * or reuse the cells.
 */
package com.velnemex.fransat.ui.screens.epg;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.Callbacks;
import com.velnemex.fransat.model.TVChannel;
import com.velnemex.fransat.model.TVChannelLineup;
import com.velnemex.fransat.model.TVProgramAiring;
import com.velnemex.fransat.util.TimeHelper;
import com.velnemex.util.ui.epg.EPGAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class EPGProgramAdapter extends EPGAdapter {
    /**
     * One day in seconds; times here are in seconds, as the cell view multiplies them by 1000 for
     * Date.
     */
    private static final long DATE_OFFSET = 24 * 3600;
    private Context mContext;
    private long mStart;
    private long mDuration;

    /**
     * One load of missing segments at a time; the grid is refreshed on the main thread when it
     * ends.
     */
	private Semaphore mSemaphore = new Semaphore(1);
	/**
	 * Created on the constructing thread, so posted refreshes run on that thread's looper.
	 */
	private Handler mHandler = new Handler();

    private boolean mIsTablet;
    private List<TVChannel> channelsToDisplay;
    public EPGProgramAdapter(Context context, List<TVChannel> channels) {
        channelsToDisplay = channels;
        mContext = context;
        mIsTablet = context.getResources().getBoolean(R.bool.is_tablet);
        mStart = TimeHelper.startOfDay(TimeHelper.now()) - DATE_OFFSET;
        // 17 days, starting one day before today
        mDuration = DATE_OFFSET * 17;
    }

    @Override
    public int getChannelSize(int aChannelNumber) {
        // Same row size for every channel, larger on tablets.
        return mIsTablet ? 105 : 65;
    }

    @Override
    public int getChannelCount() {
    	// The rows are the channels shown: the active bouquet's favourites when favourites are on.
    	return channelsToDisplay.size();
    }

    @Override
    public long getStart() {
        return mStart;
    }

    @Override
    public long getDuration() {
        return mDuration;
    }

    @Override
    public List<ProgramInfo> getProgramInfoList(final int aChannelNumber, final long aStart, final long aDuration) {
        // Channel numbers past the end of the list get an empty list.
        if(aChannelNumber < channelsToDisplay.size()){
            final TVChannelLineup lineup = TVChannelLineup.activeInstance();

            // Programs are only built when the cache already covers the requested window;
            // otherwise the list stays empty until the load below ends.
            if (TVProgramAiring.hasCacheForLineup(lineup, aStart, aStart + aDuration)) {
                final List<ProgramInfo> programList = new ArrayList<>();
                // The callback fills programList, the list returned below. Gaps are tracked
                // through pStart: with aStart 1000 and one airing at 1600 lasting 1800, an empty
                // cell covers 1000 to 1600, the airing follows, and pStart moves to 3400.
                TVProgramAiring.airingsForChannel(channelsToDisplay.get(aChannelNumber), aStart, aStart + aDuration, new Callbacks.ProgramAiringsCallback() {
                    @Override
                    public void run(List<TVProgramAiring> programAirings) {
                        long pStart = aStart;

                        for (TVProgramAiring a : programAirings) {
                            // fill the gap before this airing with an empty cell
                            if (a.start > pStart) {
                                EPGEmptyProgramInfo emptyProgram = new EPGEmptyProgramInfo();
                                emptyProgram.channel = aChannelNumber;
                                emptyProgram.start = pStart;
                                emptyProgram.duration = a.start - pStart;
                                programList.add(emptyProgram);
                            }

                            EPGProgramInfo programInfo = new EPGProgramInfo();
                            programInfo.channel = aChannelNumber;
                            programInfo.airing = a;
                            programInfo.start = a.start;
                            programInfo.duration = a.runtime;
                            pStart = a.start + a.runtime;
                            programList.add(programInfo);
                        }

                        // If the last airing ends before the window does, one more empty cell
                        // starts at its end; with no airings at all it starts at aStart.
                        if (pStart < aStart + aDuration) {
                            EPGEmptyProgramInfo emptyProgram = new EPGEmptyProgramInfo();
                            emptyProgram.channel = aChannelNumber;
                            emptyProgram.start = pStart;
                            emptyProgram.duration = aDuration + 10;
                            programList.add(emptyProgram);
                        }
                    }
                });

                return programList;
            } else if (mSemaphore.tryAcquire()) {
                // The window's segments are not cached yet: load them, then draw the grid again.
                TVProgramAiring.airingsForChannelLineup(lineup, aStart, aStart + aDuration, new Callbacks.AiringsForChannelCallback() {
                    @Override
                    public void run(Map<TVChannel, List<TVProgramAiring>> airings) {
                        // Released before posting so a later call can start a new load; calls made
                        // while a load runs fall through to the empty list without starting
                        // another.
                        mSemaphore.release();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyDataSetChanged();
                            }
                        });
                    }
                });
            }
        }
        return new ArrayList<>();
    }

    @Override
    public float getSecForOneDip() {
        // Fixed scale handed to the grid for converting between airtime and distance.
        return 9;
    }

    @Override
    public View getView(ProgramInfo aProgramInfo, View aConvertView, ViewGroup aParent) {
        // Cells are reused for both airing and empty entries; setProgramAiring resets each part it
        // shows, and entries of any other type leave a reused view as it was.
        if (aConvertView == null){
            aConvertView = new EPGProgramCellView(mContext);
        }


        if (aProgramInfo instanceof EPGProgramInfo){
            EPGProgramInfo programInfo = (EPGProgramInfo) aProgramInfo;
            ((EPGProgramCellView)aConvertView).setProgramAiring(programInfo.airing);
        } else if (aProgramInfo instanceof EPGEmptyProgramInfo){
            ((EPGProgramCellView)aConvertView).setProgramAiring(null);
        }

        return aConvertView;
    }

    @Override
    public View getWaitView(int programs, View convertView, ViewGroup parent) {
        // The wait cell is inflated once and reused after that.
        if (convertView == null){
            return View.inflate(mContext, R.layout.view_epg_wait_cell, null);
        }
        else{
            return convertView;
        }
    }
}
