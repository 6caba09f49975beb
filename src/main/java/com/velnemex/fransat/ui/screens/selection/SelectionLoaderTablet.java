/*
 * Same load sequence as the phone loader: bind DataService, wait for the first update whose
 * 48-hour airing list is non-null, then detach the listener and finish the work on the handler's
 * thread. The result differs in one way. The chosen top airing goes into its own mTonightTopAiring
 * field and is removed from the sorted list instead of being moved to the front. The binder field
 * ties the listener, the runnable and disconnection together and is cleared after delivery.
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

public class SelectionLoaderTablet extends Loader<SelectionScreenFragment.Data> implements ServiceConnection {

    private static final String TAG = "SelectionLoaderTablet";

    /**
     * Uses the constructing thread's looper; the posted runnable sorts and delivers on that
     * thread.
     */
    private Handler             mHandler = new Handler();
    /**
     * Non-null only between connection and delivery or disconnect.
     */
    private DataService.Binder  mDataServiceBinder;

    public SelectionLoaderTablet(final Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        Log.i(TAG, "::onStartLoading:");
        super.onStartLoading();
        // Without BIND_AUTO_CREATE, this only connects to a service that is already created.
        getContext().bindService(new Intent(getContext(), DataService.class), this, 0);

    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        Log.i(TAG, "::onServiceConnected:");
        mDataServiceBinder = (DataService.Binder) service;
        mDataServiceBinder.setOnDataUpdateListener(new DataService.OnDataUpdateListener() {
            @Override
            public void onDataUpdated() {
                if (mDataServiceBinder == null) {
                    return;
                }
                // A null list means no data yet; the listener stays registered for the next
                // update.
                if (mDataServiceBinder.getAll48TTTAirings() == null) {
                    return;
                }
                // Cleared first so later updates do not post another delivery for this load.
                mDataServiceBinder.setOnDataUpdateListener(null);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        SelectionScreenFragment.Data data = new SelectionScreenFragment.Data();
                        data.mAll48HTTTAirings = mDataServiceBinder.getAll48TTTAirings();
                        // Ascending start order; the long difference is cast to int.
                        Collections.sort(data.mAll48HTTTAirings, new Comparator<TVProgramAiring>() {
                            @Override
                            public int compare(final TVProgramAiring lhs, final TVProgramAiring rhs) {
                                return (int) (lhs.start - rhs.start);
                            }
                        });

                        // For sorted [A, B, C] with B picked, the field holds B and the list
                        // becomes [A, C].
                        data.mTonightTopAiring = pickTopAiring(data.mAll48HTTTAirings);
                        if (data.mTonightTopAiring != null) {
                            // remove(Object) drops the first element equal to the pick, so the
                            // list no longer contains the field's airing.
                            data.mAll48HTTTAirings.remove(data.mTonightTopAiring);
                        }
                        deliverResult(data);
                        // Nulled before unbinding so callbacks arriving afterwards return early.
                        mDataServiceBinder = null;
                        getContext().unbindService(SelectionLoaderTablet.this);
                    }

                    // Takes the earliest three-star airing on air at the tonight instant, then any
                    // earliest three-star, then earliest two-star, then element 0. Returns null
                    // only for null or empty input.
                    private TVProgramAiring pickTopAiring(List<TVProgramAiring> tttAirings) {
                        if (tttAirings == null || tttAirings.size() == 0) {
                            return null;
                        }
                        TVProgramAiring topAiring = null;

                        // first pick a 3-star airing that is on tonight
                        for (TVProgramAiring airing : tttAirings) {
                            long tonight = TimeHelper.tonight();
                            // Half-open test: start <= tonight < start + runtime. For start 1000
                            // and runtime 500, 1499 matches and 1500 does not.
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
                            // Reached only with a non-empty list, so get(0) exists.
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
        // Makes any listener call still pending return without delivering.
        mDataServiceBinder = null;
    }
}
