/*
 * Keeps an in-memory cache of TV listings and refreshes it about once a minute for bound clients.
 * onCreate starts a worker thread that prepares a Looper and posts mRefreshRunnable. That runnable
 * dispatches six asynchronous loads through a SerialOperationsHelper. Each load's callback stores
 * its result in an m* field, notifies the single registered listener and calls rejoin, and the
 * runnable given to the helper posts the next refresh. Clients read the fields through Binder,
 * where null means a set has not loaded since startup or the last invalidate, which clears the
 * fields and restarts the refresh; onDestroy stops the worker looper.
 */
package com.velnemex.fransat.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.velnemex.fransat.model.Callbacks;
import com.velnemex.fransat.model.TVChannel;
import com.velnemex.fransat.model.TVChannelLineup;
import com.velnemex.fransat.model.TVProgramAiring;
import com.velnemex.fransat.model.TVProgramAiringExtended;
import com.velnemex.fransat.util.TimeHelper;
import com.velnemex.util.SerialOperationsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class DataService extends Service implements Runnable
{

    private final static String TAG = "DataService";

    private Timer mTimer;

    private Thread mThread;
    /**
     * Created by the worker thread in run and read by binder callers and onDestroy on other
     * threads, hence volatile; null until the worker has started.
     */
    private volatile Handler mHandler;

    /**
     * Each airing map holds at most one airing per channel. All seven result fields start null and
     * are set back to null by invalidate, and the availability checks depend on that.
     */
    private Map<TVChannel, TVProgramAiring> mAiringsNow;
    private Map<TVChannel, TVProgramAiring> mAiringsNext;
    private Map<TVChannel, TVProgramAiring> mAiringsTonight;
    private Map<TVChannel, TVProgramAiring> mAiringsLateNight;
    /**
     * One merged list across all channels of airings in the next 48 hours that are editorial picks
     * or rated two or three stars.
     */
    private List<TVProgramAiring> mAll48HTTTAirings;
    /**
     * Airings of the previous calendar day chosen by rating, with fallbacks to lower ratings as
     * described where it is filled.
     */
    private List<TVProgramAiring> mAllLast24TTTAirings;
    /**
     * Maps airings to the integer values returned by TVProgramAiringExtended.currentBuzz.
     */
    private Map<TVProgramAiring, Integer> mNowBuzz;

    private Binder mBinder = new Binder();

    /**
     * Only one listener is kept, and a new one replaces the old. Every load callback calls it
     * after writing its field, so it can fire six times per refresh.
     */
    private OnDataUpdateListener mOnDataUpdateListener = null;

    /**
     * The getters return the stored objects directly, not copies. The tonight, late-night, 48-hour
     * and last-24-hour sets are rebuilt as new objects on each refresh rather than edited in
     * place.
     */
    public class Binder extends android.os.Binder
    {

        public Map<TVChannel, TVProgramAiring> getAiringsNow()
        {
            return mAiringsNow;
        }

        public Map<TVChannel, TVProgramAiring> getAiringsNext()
        {
            return mAiringsNext;
        }

        public Map<TVChannel, TVProgramAiring> getAiringsTonight()
        {
            return mAiringsTonight;
        }

        public Map<TVChannel, TVProgramAiring> getAiringsLateNight()
        {
            return mAiringsLateNight;
        }

        public List<TVProgramAiring> getAll48TTTAirings() { return mAll48HTTTAirings; }

        public List<TVProgramAiring> getAllLast24TTTAirings(){ return mAllLast24TTTAirings; }

        public Map<TVProgramAiring, Integer> getNowBuzz(){ return mNowBuzz; }

        /**
         * Calls the new listener at once when at least one set is already loaded, so a client that
         * binds after a load need not wait for the next refresh. Passing null just removes the
         * listener.
         */
        public void setOnDataUpdateListener(OnDataUpdateListener listener)
        {
            mOnDataUpdateListener = listener;

            if (isDataAvailable() && mOnDataUpdateListener != null)
                mOnDataUpdateListener.onDataUpdated();
        }

        /**
         * True once any one of the seven sets is loaded, while isAllDataAvailable below needs all
         * seven to be non-null.
         */
        public boolean isDataAvailable()
        {
            return getAiringsNow() != null || getAiringsNext() != null || getAiringsTonight() != null || getAiringsLateNight() != null || getAll48TTTAirings() != null || getAllLast24TTTAirings() != null || getNowBuzz() != null;
        }

        public boolean isAllDataAvailable()
        {
            return getAiringsNow() != null && getAiringsNext() != null && getAiringsTonight() != null && getAiringsLateNight() != null && getAll48TTTAirings() != null && getAllLast24TTTAirings() != null && getNowBuzz() != null;
        }

        /**
         * Clearing every field first makes both availability checks false until the new loads
         * report back.
         */
        public void invalidate()
        {
            mAiringsNow = null;
            mAiringsNext = null;
            mAiringsTonight = null;
            mAiringsLateNight = null;
            mAll48HTTTAirings = null;
            mAllLast24TTTAirings = null;
            mNowBuzz = null;
            // Removing first drops any pending delayed refresh, so only one refresh chain stays
            // scheduled. mHandler is created on the worker thread; before that thread has run,
            // its own first refresh loads the data.
            if (mHandler != null) {
                mHandler.removeCallbacks(mRefreshRunnable);
                mHandler.post(mRefreshRunnable);
            }
        }

    }

    public interface OnDataUpdateListener
    {

        public void onDataUpdated();

    }

    @Override
    public void onCreate()
    {
        mTimer = new Timer("DataServiceUpdateTimer");
        // The service itself is the worker's Runnable, as run shows. A client binding before the
        // worker has created mHandler sees all fields null.
        mThread = new Thread(this);
        mThread.start();
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // mHandler is only set once the worker thread has started running, so it may still be null
        // here. Quitting the worker looper ends the thread and drops later refreshes.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRefreshRunnable);
            mHandler.getLooper().quit();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Every client gets the same Binder instance, so all clients share one listener slot.
        return mBinder;
    }

    @Override
    public void run()
    {
        // prepare must come before new Handler() so the handler is bound to this thread's queue.
        // The first refresh is queued before loop starts and runs once the loop begins.
        Looper.prepare();
        mHandler = new Handler();
        mHandler.post(mRefreshRunnable);
        // Returns only after onDestroy quits this looper, which ends the thread.
        Looper.loop();
    }


    private Runnable mRefreshRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Read once per refresh and shared by all six loads, so a lineup change takes effect
            // on the next refresh.
            final TVChannelLineup lineup = TVChannelLineup.activeInstance();

            Log.i(TAG, "Start loading...");
            // Six loads are dispatched below, each ending with serial.rejoin(null). The helper is
            // built with the count 6 and with the runnable that schedules the next refresh.
            final SerialOperationsHelper serial = new SerialOperationsHelper("DataServiceSerial", 6, new Runnable(){

                @Override
                public void run() {
                    Log.i(TAG, "All loaded");
                    // Next auto-refresh in 1'
                    mHandler.postDelayed(mRefreshRunnable, 60L * 1000L);
                }

            });

            serial.dispatch(new Runnable(){

                @Override
                public void run() {

                    Log.i(TAG, "Loading now airings...");
                    // Times are passed in seconds since the epoch, hence the division of
                    // currentTimeMillis by 1000.
                    TVProgramAiring.airingsForChannelLineup(lineup, System.currentTimeMillis() / 1000L, new Callbacks.AiringForChannelCallback()
                    {
                        @Override
                        public void run(Map<TVChannel, TVProgramAiring> airings)
                        {
                            mAiringsNow = airings;
                            Log.i(TAG, "Now airings loaded");

                            if (mOnDataUpdateListener != null)
                                mOnDataUpdateListener.onDataUpdated();

                            // Each load callback ends with this call, after its field is stored
                            // and the listener notified.
                            serial.rejoin(null);
                        }
                    });

                }

            });

            serial.dispatch(new Runnable(){

                @Override
                public void run() {

                    Log.i(TAG, "Loading next airings...");
                    TVProgramAiring.nextAiringForChannelLineup(lineup, System.currentTimeMillis() / 1000L, new Callbacks.AiringForChannelCallback()
                    {
                        @Override
                        public void run(Map<TVChannel, TVProgramAiring> airings)
                        {
                            mAiringsNext = airings;
                            Log.i(TAG, "Next airings loaded");

                            if (mOnDataUpdateListener != null)
                                mOnDataUpdateListener.onDataUpdated();

                            serial.rejoin(null);
                        }
                    });

                }

            });

            serial.dispatch(new Runnable(){

                @Override
                public void run() {

                    Log.i(TAG, "Loading tonight airings...");

                    // Tonight (5PM-Midnight)
                    long tonightStart = TimeHelper.startOfDay(TimeHelper.now()) + 17L * 3600L;
                    // With S as the start of today, the window runs from S + 61200 to S + 86399,
                    // the last second of the day.
                    long tonightEnd   = TimeHelper.startOfDay(TimeHelper.now()) + 24L * 3600L - 1L;
                    // Reference instant for finding the airing on air tonight. It is separate from
                    // the window bounds.
                    final long tonight = TimeHelper.tonight();

                    TVProgramAiring.airingsForChannelLineup(lineup, tonightStart, tonightEnd, new Callbacks.AiringsForChannelCallback()
                    {
                        @Override
                        public void run(Map<TVChannel, List<TVProgramAiring>> allAirings)
                        {
                            // Both maps are built from this one query. A channel can be missing
                            // from the prime-time map, but any channel with a non-empty list gets
                            // a late-night entry.
                            Map<TVChannel, TVProgramAiring> airingsOnPrimeTime = new HashMap<TVChannel, TVProgramAiring>();
                            Map<TVChannel, TVProgramAiring> airingsOnLateNight = new HashMap<TVChannel, TVProgramAiring>();

                            for (Map.Entry<TVChannel, List<TVProgramAiring>> entry : allAirings.entrySet())
                            {
                                TVChannel channel = entry.getKey();
                                List<TVProgramAiring> airings = entry.getValue();
                                TVProgramAiring primetime = null;
                                TVProgramAiring now = null;
                                TVProgramAiring latenight = null;
                                TVProgramAiring nonprimetime = null;

                                // Example: airings A, B and C, none tagged PrimeTime or LateNight,
                                // with tonight inside A. A sets now and B becomes nonprimetime, so
                                // prime time gets A and late night gets B. If no airing covers
                                // tonight, nonprimetime stays null and falls back to C.
                                for (TVProgramAiring airing : airings)
                                {
                                    // When several airings share a dayparting, the last one in the
                                    // list wins.
                                    if (airing.dayparting == TVProgramAiring.Dayparting.PrimeTime)
                                        primetime = airing;
                                    else if (airing.dayparting == TVProgramAiring.Dayparting.LateNight)
                                        latenight = airing;

                                    // First airing following the one on air at the tonight reference time
                                    if (now != null && nonprimetime == null)
                                        nonprimetime = airing;

                                    // An airing covers tonight when start <= tonight < start +
                                    // runtime. This test runs after the nonprimetime step, so the
                                    // covering airing is never taken as its own successor.
                                    if (airing.start <= tonight && tonight < airing.start + airing.runtime)
                                        now = airing;
                                }

                                if (nonprimetime == null)
                                {
                                    // Assumes each channel list holds at least one airing, since
                                    // get(size() - 1) throws on an empty list.
                                    nonprimetime = airings.get(airings.size() - 1);
                                }

                                // Prefers a tagged prime-time airing, then the one on air at
                                // tonight; with neither, the channel is left out.
                                if (primetime != null)
                                    airingsOnPrimeTime.put(channel, primetime);
                                else if (now != null)
                                    airingsOnPrimeTime.put(channel, now);

                                if (latenight != null)
                                    airingsOnLateNight.put(channel, latenight);
                                else if (nonprimetime != null)
                                    airingsOnLateNight.put(channel, nonprimetime);
                            }

                            // Both fields are assigned together, so they always come from the same
                            // query.
                            mAiringsTonight = airingsOnPrimeTime;
                            mAiringsLateNight = airingsOnLateNight;
                            Log.i(TAG, "Tonight airings loaded");

                            if (mOnDataUpdateListener != null)
                                mOnDataUpdateListener.onDataUpdated();

                            serial.rejoin(null);
                        }

                    });

                }

            });

            serial.dispatch(new Runnable(){

                @Override
                public void run() {

                    Log.i(TAG, "Loading now buzz...");
                    // Only the lineup is passed here; no time bound is given.
                    TVProgramAiringExtended.currentBuzz(lineup, new Callbacks.AiringMapCallback()
                    {
                        @Override
                        public void run(Map<TVProgramAiring, Integer> all)
                        {
                            mNowBuzz = all;
                            Log.i(TAG, "Now buzz loaded");

                            if (mOnDataUpdateListener != null)
                                mOnDataUpdateListener.onDataUpdated();

                            serial.rejoin(null);
                        }

                    });

                }

            });

            serial.dispatch(new Runnable(){

                @Override
                public void run() {

                    Log.i(TAG, "Loading 48H TTT airings...");
                    long now = TimeHelper.now();
                    // The window runs from now to 172800 seconds (48 hours) ahead.
                    long in48H = TimeHelper.now() + 3600 * 24 * 2;
                    TVProgramAiring.airingsForChannelLineup(lineup, now, in48H, new Callbacks.AiringsForChannelCallback()
                    {
                        @Override
                        public void run(Map<TVChannel, List<TVProgramAiring>> allAirings)
                        {
                            // Merged in the map's iteration order. Editorial picks qualify
                            // whatever their rating.
                            List<TVProgramAiring> fph_tnt_pda_airings = new ArrayList<TVProgramAiring>();

                            for (List<TVProgramAiring> airings : allAirings.values())
                            {
                                for (TVProgramAiring airing : airings)
                                {
                                    if (airing.isEditorialPick || airing.editorialRating == TVProgramAiring.EditorialRating.TwoStars || airing.editorialRating == TVProgramAiring.EditorialRating.ThreeStars)
                                        fph_tnt_pda_airings.add(airing);
                                }
                            }

                            mAll48HTTTAirings = fph_tnt_pda_airings;
                            Log.i(TAG, "All 48H TTT airings loaded");

                            if (mOnDataUpdateListener != null)
                                mOnDataUpdateListener.onDataUpdated();

                            serial.rejoin(null);
                        }

                    });

                }

            });

            serial.dispatch(new Runnable(){

                @Override
                public void run() {

                    Log.i(TAG, "Loading last 24H TTT airings...");
                    // The window runs from 86400 seconds before the start of today to the start of
                    // today, which is the whole previous day.
                    long start = TimeHelper.startOfDay(TimeHelper.now());
                    TVProgramAiring.airingsForChannelLineup(lineup, start - 3600 * 24, start, new Callbacks.AiringsForChannelCallback()
                    {
                        @Override
                        public void run(Map<TVChannel, List<TVProgramAiring>> allAirings)
                        {
                            // One list is shared by all channels. The lower-rating fallbacks below
                            // therefore apply only while nothing has been collected yet, and once
                            // any airing is in, later channels add only three-star airings.
                            List<TVProgramAiring> tnt_dda_airings = new ArrayList<TVProgramAiring>();

                            for (List<TVProgramAiring> airings : allAirings.values())
                            {
                                for (TVProgramAiring airing : airings)
                                {
                                    if (airing.editorialRating == TVProgramAiring.EditorialRating.ThreeStars)
                                        tnt_dda_airings.add(airing);
                                }

                                // Example: channel X has no three-star airing but has two two-star
                                // ones, so both are added. Channel Y then adds only its three-star
                                // airings, and a later channel with only two-star airings adds
                                // nothing.
                                if (tnt_dda_airings.size() == 0)
                                {
                                    for (TVProgramAiring airing : airings)
                                    {
                                        if (airing.editorialRating == TVProgramAiring.EditorialRating.TwoStars)
                                            tnt_dda_airings.add(airing);
                                    }
                                }

                                // One-star airings are taken only when the list is still empty
                                // after the three-star and two-star passes.
                                if (tnt_dda_airings.size() == 0)
                                {
                                    for (TVProgramAiring airing : airings)
                                    {
                                        if (airing.editorialRating == TVProgramAiring.EditorialRating.OneStar)
                                            tnt_dda_airings.add(airing);
                                    }
                                }
                            }

                            mAllLast24TTTAirings = tnt_dda_airings;
                            Log.i(TAG, "All last 24H TTT airings loaded");

                            if (mOnDataUpdateListener != null)
                                mOnDataUpdateListener.onDataUpdated();

                            serial.rejoin(null);
                        }

                    });

                }

            });

        }

    };

}
