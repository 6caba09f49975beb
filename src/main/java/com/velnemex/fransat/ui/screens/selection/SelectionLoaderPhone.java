/*
 * Loads the selection screen's data for one start. onStartLoading binds DataService, and
 * onServiceConnected registers an update listener. The first update that finds a non-null 48-hour
 * airing list detaches the listener and posts work to the handler. That work sorts the list by
 * start time, moves one chosen airing to index 0, delivers the Data and unbinds. The binder field
 * is the state shared by the listener, the posted runnable and the disconnect callback.
 */
package com.velnemex.fransat.ui.screens.selection;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.Loader;
import android.util.Log;

import com.velnemex.fransat.model.TVProgramAiring;
import com.velnemex.fransat.service.DataService;
import com.velnemex.fransat.util.TimeHelper;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SelectionLoaderPhone extends Loader<SelectionScreenFragment.Data> implements ServiceConnection {

    private static final String TAG = "SelectionLoaderPhone";

    /**
     * A Handler built with no arguments uses the looper of the thread that constructs the loader,
     * so sorting and deliverResult run there, whichever thread calls the listener.
     */
    private Handler             mHandler = new Handler();
    /**
     * Set on connection and cleared after delivery or on disconnect; the listener returns early
     * while it is null.
     */
    private DataService.Binder  mDataServiceBinder;

    public SelectionLoaderPhone(final Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        Log.i(TAG, "::onStartLoading:");
        super.onStartLoading();
        // Flags 0 omits BIND_AUTO_CREATE, so the connection only completes while the service
        // exists through other means.
        getContext().bindService(new Intent(getContext(), DataService.class), this, 0);

    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        Log.i(TAG, "::onServiceConnected:");
        // The cast throws ClassCastException unless the service hands back a DataService.Binder.
        mDataServiceBinder = (DataService.Binder) service;
        mDataServiceBinder.setOnDataUpdateListener(new DataService.OnDataUpdateListener() {
            @Override
            public void onDataUpdated() {
                if (mDataServiceBinder == null) {
                    return;
                }
                // No list yet: returning keeps the listener registered, so a later update can try
                // again.
                if (mDataServiceBinder.getAll48TTTAirings() == null) {
                    return;
                }
                // Detaching before posting means further updates cannot queue a second delivery
                // for this load.
                mDataServiceBinder.setOnDataUpdateListener(null);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        SelectionScreenFragment.Data data = new SelectionScreenFragment.Data();
                        data.mAll48HTTTAirings = mDataServiceBinder.getAll48TTTAirings();
                        // Ascending by start. For starts 2000 and 1000 the difference is positive,
                        // so 1000 sorts first.
                        Collections.sort(data.mAll48HTTTAirings, new Comparator<TVProgramAiring>() {
                            @Override
                            public int compare(final TVProgramAiring lhs, final TVProgramAiring rhs) {
                                return (int) (lhs.start - rhs.start);
                            }
                        });
                        // Example: sorted [A, B, C] with C picked becomes [C, A, B]; the earlier
                        // order of the rest is kept.
                        TVProgramAiring topAiring = pickTopAiring(data.mAll48HTTTAirings);

                        if (topAiring != null) {
                            data.mAll48HTTTAirings.remove(topAiring);
                            data.mAll48HTTTAirings.add(0, topAiring);
                        }
                        deliverResult(data);
                        // Cleared before unbinding so a late listener call or disconnect finds
                        // null.
                        mDataServiceBinder = null;
                        getContext().unbindService(SelectionLoaderPhone.this);
                    }

                    // Priority: a three-star airing running at the tonight instant, else the first
                    // three-star, else the first two-star, else the first airing. Because the list
                    // is sorted, "first" means earliest start. Returns null for a null or empty
                    // list.
                    private TVProgramAiring pickTopAiring(List<TVProgramAiring> tttAirings) {
                        if (tttAirings == null || tttAirings.size() == 0) {
                            return null;
                        }
                        TVProgramAiring topAiring = null;

                        // first pick a 3-star airing that is on tonight
                        for (TVProgramAiring airing : tttAirings) {
                            long tonight = TimeHelper.tonight();
                            // The interval is half-open. With start 1000 and runtime 500, tonight
                            // 1400 matches but 1500 does not.
                            if (airing.start <= tonight && tonight < (airing.start + airing.runtime) &&
                                    airing.editorialRating == TVProgramAiring.EditorialRating.ThreeStars) {
                                topAiring = airing;
                                break;
                            }
                        }

                        // then non-tonight 3-star
                        if (topAiring == null) {
                            for (TVProgramAiring airing : tttAirings) {
                                if (airing.editorialRating == TVProgramAiring.EditorialRating.ThreeStars) {
                                    topAiring = airing;
                                    break;
                                }
                            }
                        }

                        // 2-star
                        if (topAiring == null) {
                            for (TVProgramAiring airing : tttAirings) {
                                if (airing.editorialRating == TVProgramAiring.EditorialRating.TwoStars) {
                                    topAiring = airing;
                                    break;
                                }
                            }

                        }

                        // anything
                        if (topAiring == null) {
                            // The early return guarantees the list is non-empty here.
                            topAiring = tttAirings.get(0);
                        }
                        return topAiring;
                    }
                });
            }
        });
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        Log.i(TAG, "::onServiceDisconnected:");
        // With the field null, a pending listener call returns without delivering.
        mDataServiceBinder = null;
    }
}
