package com.velnemex.fransat.ui.screens.nowontv;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.Loader;

import com.velnemex.fransat.service.DataService;

public class NowOnTVLoader extends Loader<NowOnTVScreenFragment.Data> implements ServiceConnection {

	private DataService.Binder mDataServiceBinder;
	private Handler mHandler = new Handler();

	public NowOnTVLoader(Context context) {
		super(context);
	}

	@Override
	protected void onStartLoading() {
		super.onStartLoading();

		// We start by binding to the data service, no matter what
		getContext().bindService(new Intent(getContext(), DataService.class), this, 0);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// We'll want to wait for all data to be loaded before delivering
		mDataServiceBinder = (DataService.Binder) service;
		mDataServiceBinder.setOnDataUpdateListener(new DataService.OnDataUpdateListener() {

			@Override
			public void onDataUpdated() {
				// Updates are ignored after disconnection clears the binder.
				if (mDataServiceBinder == null)
					return;

				// Skip until we have it all
				if (mDataServiceBinder.getAiringsNow() == null)
					return;
				if (mDataServiceBinder.getAiringsNext() == null)
					return;
				if (mDataServiceBinder.getAiringsTonight() == null)
					return;
				if (mDataServiceBinder.getAiringsLateNight() == null)
					return;

				// Remove listener once we've got all the data
				mDataServiceBinder.setOnDataUpdateListener(null);

				// Let's return the fetched data to our clients
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						NowOnTVScreenFragment.Data d = new NowOnTVScreenFragment.Data();
						// The binder may have been released in the meantime
						if (mDataServiceBinder == null)
							return;

						d.mAiringsNow = mDataServiceBinder.getAiringsNow();
						d.mAiringsNext = mDataServiceBinder.getAiringsNext();
						d.mAiringsTonight = mDataServiceBinder.getAiringsTonight();
						d.mAiringsLateNight = mDataServiceBinder.getAiringsLateNight();
						deliverResult(d);
						// Dropped before unbinding so no later callback uses the released binder.
						mDataServiceBinder = null;

						getContext().unbindService(NowOnTVLoader.this);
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
