/*
 * Loader that gets the now, next, tonight and late-night airing lists from DataService for the
 * all-types screen. onStartLoading binds to the service. Once connected, the loader registers a
 * data-update listener that waits until all four lists exist, then builds the result on the
 * handler's thread, delivers it and unbinds. Each start therefore delivers at most one result.
 */
package com.velnemex.fransat.ui.screens.alltypes;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.Loader;

import com.velnemex.fransat.service.DataService;

public class AllTypesLoader extends Loader<AllTypesScreenFragment.Data> implements ServiceConnection {
    private DataService.Binder mDataServiceBinder;
    /**
     * Created with the loader, so posted work runs on the looper of the thread that built it.
     */
    private Handler mHandler = new Handler();

    public AllTypesLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        Context context = getContext();
        Intent serviceIntent = new Intent(context, DataService.class);
        // Flag 0 means the bind does not create the service, so the connection arrives only while
        // DataService exists.
        context.bindService(serviceIntent, this, 0);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mDataServiceBinder = (DataService.Binder) service;

        mDataServiceBinder.setOnDataUpdateListener(new DataService.OnDataUpdateListener() {
            @Override
            public void onDataUpdated() {
                // If any list is still missing, this update is ignored and the listener stays
                // registered for the next one.
                if (mDataServiceBinder == null)
                    return;
                if (mDataServiceBinder.getAiringsNow() == null)
                    return;
                if (mDataServiceBinder.getAiringsNext() == null)
                    return;
                if (mDataServiceBinder.getAiringsTonight() == null)
                    return;
                if (mDataServiceBinder.getAiringsLateNight() == null)
                    return;

                // Unregistering before posting keeps delivery one-shot even if the service goes on
                // reporting updates.
                mDataServiceBinder.setOnDataUpdateListener(null);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        AllTypesScreenFragment.Data data = new AllTypesScreenFragment.Data();

                        data.mAiringsNow = mDataServiceBinder.getAiringsNow();
                        data.mAiringsNext = mDataServiceBinder.getAiringsNext();
                        data.mAiringsTonight = mDataServiceBinder.getAiringsTonight();
                        data.mAiringsLateNight = mDataServiceBinder.getAiringsLateNight();

                        deliverResult(data);

                        mDataServiceBinder = null;
                        getContext().unbindService(AllTypesLoader.this);
                    }
                });
            }
        });
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mDataServiceBinder = null;
    }

}
