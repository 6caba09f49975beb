/*
 * Loads the airings of the last 24 hours from DataService for the catch-up screen and delivers
 * them once. Starting binds to the service; on connection a data listener waits until the service
 * holds those airings, then posts to the handler, which sorts them by start time, moves one chosen
 * airing to the front, delivers the result and unbinds. The binder field is the shared state: each
 * path that unbinds first checks and clears it.
 */
package com.velnemex.fransat.ui.screens.catchup;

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

public class CatchupSelectionLoader extends Loader<CatchUpScreenFragment.Data> implements ServiceConnection {

	private static final String TAG = "CatchupSelectionLoader";

	/**
	 * Created on the thread that constructs the loader, so posted work runs on that thread's
	 * looper.
	 */
	private Handler mHandler = new Handler();
	private DataService.Binder mDataServiceBinder;

	public CatchupSelectionLoader(final Context aContext) {
		super(aContext);
	}

	@Override
	protected void onStartLoading() {

		Log.i(TAG, "::onStartLoading:");

		super.onStartLoading();

		// Bind to data service
		getContext().bindService(new Intent(getContext(), DataService.class), this, 0);
	}

	@Override
	public void onServiceConnected(final ComponentName anArg0, final IBinder anIBinder) {
		Log.i(TAG, "::onServiceConnected:");

		mDataServiceBinder = (DataService.Binder) anIBinder;
		mDataServiceBinder.setOnDataUpdateListener(new DataService.OnDataUpdateListener() {

			@Override
			public void onDataUpdated() {
				if (mDataServiceBinder == null) {
					return;
				} else if (mDataServiceBinder.getAllLast24TTTAirings() == null) {
					return;
				}

				// Clearing the listener makes the load happen once per binding.
				mDataServiceBinder.setOnDataUpdateListener(null);

				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// A loader reset meanwhile has already let the service go.
						if (mDataServiceBinder == null)
							return;
						final CatchUpScreenFragment.Data aData = new CatchUpScreenFragment.Data();
						aData.mAllLast24HTTTAirings = mDataServiceBinder.getAllLast24TTTAirings();

						Collections.sort(aData.mAllLast24HTTTAirings, new Comparator<TVProgramAiring>() {
							@Override
							public int compare(TVProgramAiring aLhs, TVProgramAiring aRhs) {
								// Ascending order by start time; with starts 300, 100 and 200 the
								// list becomes 100, 200, 300.
								return (int) (aLhs.start - aRhs.start);
							}
						});

						// Pick one to put on top
						TVProgramAiring aTopAiring = pickTopAiring(aData.mAllLast24HTTTAirings);
						if (aTopAiring != null) {
							// The pick is moved rather than copied, so the list length stays the
							// same.
							aData.mAllLast24HTTTAirings.remove(aTopAiring);
							aData.mAllLast24HTTTAirings.add(0, aTopAiring);
						}
						
						Log.i(TAG, "::run:deliver NowBuzz with " + aData.mAllLast24HTTTAirings.size() + " éléments");
						deliverResult(aData);

						// Cleared before unbinding so onReset does not unbind a second time.
						mDataServiceBinder = null;
						getContext().unbindService(CatchupSelectionLoader.this);						
					}
					
					private TVProgramAiring pickTopAiring(List<TVProgramAiring> anAirings) {
						TVProgramAiring aTopAiring = null;
						if (anAirings == null || anAirings.size() == 0) {
							return aTopAiring;
						}

						// First search a ThreeStars program airing at TimeHelper.tonight()
						for (TVProgramAiring anAiring : anAirings) {
							long aNow = TimeHelper.tonight();
							// An airing covers the instant when start <= instant < start +
							// runtime; with start 1000 and runtime 60, 1030 matches and 1060 does
							// not.
							if (anAiring.start <= aNow && aNow < anAiring.start + anAiring.runtime) {
								if (anAiring.editorialRating == TVProgramAiring.EditorialRating.ThreeStars) {
									aTopAiring = anAiring;
									break;
								}
							}
						}
						
						// Then search a ThreeStars
						if (aTopAiring == null) {
							for (TVProgramAiring anAiring : anAirings) {
								if (anAiring.editorialRating == TVProgramAiring.EditorialRating.ThreeStars) {
									aTopAiring = anAiring;
									break;
								}
							}							
						}
						
						// Then search a TwoStars
						if (aTopAiring == null) {
							for (TVProgramAiring anAiring : anAirings) {
								if (anAiring.editorialRating == TVProgramAiring.EditorialRating.TwoStars) {
									aTopAiring = anAiring;
									break;
								}
							}					
						}
						
						// Otherwise pick first one
						if (aTopAiring == null) {
							aTopAiring = anAirings.get(0);
						}
						
						return aTopAiring;
					}
				});
			}
		});

	}

	@Override
	protected void onReset() {
		super.onReset();
		// A loader reset before the airings came lets the service and its listener go.
		if (mDataServiceBinder != null) {
			mDataServiceBinder.setOnDataUpdateListener(null);
			mDataServiceBinder = null;
			getContext().unbindService(this);
		}
	}

	@Override
	public void onServiceDisconnected(final ComponentName anArg0) {
		Log.i(TAG, "::onServiceDisconnected:");
		mDataServiceBinder = null;
	}

}
