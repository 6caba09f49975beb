/*
 * Loader that gets the current Twitter buzz per airing from DataService and turns it into a ranked
 * list for the buzz screen. onStartLoading binds to the service. On connection the loader
 * registers a listener that waits for the buzz map, unregisters itself and posts the work to the
 * handler. There it drops airings with no buzz, sorts the rest by count, delivers the result and
 * unbinds. onReset and onServiceDisconnected clear the shared binder field, which tells the other
 * paths the service is already released.
 */
package com.velnemex.fransat.ui.screens.buzz;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.Loader;
import android.util.Log;

import com.velnemex.fransat.model.TVProgramAiring;
import com.velnemex.fransat.model.TVProgramAiringExtended;
import com.velnemex.fransat.service.DataService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

public class BuzzLoader extends Loader<BuzzScreenFragment.Data> implements ServiceConnection {
    private static final String TAG = "BuzzLoader";
    
    private DataService.Binder mDataServiceBinder;
    private Handler mHandler = new Handler();

    public BuzzLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        Log.i(TAG, "::onStartLoading:");
        
        super.onStartLoading();

        Context context = getContext();
        Intent serviceIntent = new Intent(context, DataService.class);
        // With flag 0 the bind does not create the service, so nothing happens until DataService
        // is running.
        context.bindService(serviceIntent, this, 0);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.i(TAG, "::onServiceConnected:");
        
        mDataServiceBinder = (DataService.Binder) service;

        mDataServiceBinder.setOnDataUpdateListener(new DataService.OnDataUpdateListener() {
            @Override
            public void onDataUpdated() {
                if (mDataServiceBinder == null)
                    return;
                if (mDataServiceBinder.getNowBuzz() == null)
                    return;

                // Unregistering first means only the first update that carries a buzz map is
                // turned into a result.
                mDataServiceBinder.setOnDataUpdateListener(null);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A loader reset meanwhile has already let the service go.
                        if (mDataServiceBinder == null)
                            return;
                        Map<TVProgramAiring, Integer> nowBuzz = mDataServiceBinder.getNowBuzz();
                        
                        BuzzScreenFragment.Data data = new BuzzScreenFragment.Data();
                        
                        data.mNowBuzz = new ArrayList<TVProgramAiringExtended>();
                        
                        // Each airing is wrapped together with its Twitter count. Airings whose
                        // count is zero are left out of the list.
                        for (TVProgramAiring airing : nowBuzz.keySet()) {
                            TVProgramAiringExtended ae = new TVProgramAiringExtended(airing);
                            ae.buzz_twitter = nowBuzz.get(airing);
                            
                            if (ae.buzz_twitter != 0)
                                data.mNowBuzz.add(ae);
                        }

                        // Sort descending.
                        Collections.sort(data.mNowBuzz, new Comparator<TVProgramAiringExtended>() {
                            @Override
                            public int compare(TVProgramAiringExtended ae1, TVProgramAiringExtended ae2) {
                                // Subtracting the counts puts higher buzz first. For counts 5 and
                                // 12 the result is 12 - 5 = 7 > 0, so 12 sorts before 5.
                                return ae2.buzz_twitter - ae1.buzz_twitter;
                            }
                        });
                        
                        Log.i(TAG, "::run:deliver NowBuzz with " + data.mNowBuzz.size() + " éléments");

                        deliverResult(data);

                        // Clearing the binder before unbinding tells onReset the service is
                        // already released, so it is not unbound twice.
                        mDataServiceBinder = null;
                        getContext().unbindService(BuzzLoader.this);
                    }
                });
            }
        });
    }

    @Override
    protected void onReset() {
        super.onReset();
        // A loader reset before the buzz came lets the service and its listener go.
        if (mDataServiceBinder != null) {
            // The null check makes this a no-op when the result was already delivered or the
            // service never connected.
            mDataServiceBinder.setOnDataUpdateListener(null);
            mDataServiceBinder = null;
            getContext().unbindService(this);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.i(TAG, "::onServiceDisconnected:");
        
        // After the service is lost, a pending delivery returns early and onReset skips unbinding.
        mDataServiceBinder = null;
    }

}
