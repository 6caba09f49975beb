/*
 * Loader that, on each start, asks TVSeries for the available series and delivers the list by
 * posting to mHandler.
 */
package com.velnemex.fransat.ui.screens.tvshow;

import android.content.Context;
import android.os.Handler;
import android.support.v4.content.Loader;

import com.velnemex.fransat.model.Callbacks;
import com.velnemex.fransat.model.TVSeries;

import java.util.List;

/**
 * Loads the available TV shows.
 */
public class TVShowLoader extends Loader<List<TVSeries>> {
	private Handler mHandler;

	public TVShowLoader(Context context) {
		super(context);
		// Bound to the looper of the thread that builds the loader, so deliverResult runs there
		// and not on the callback's thread.
		mHandler = new Handler();
	}

	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		TVSeries.availableTVSeries(new Callbacks.SeriesCallback() {
			@Override
			public void run(final List<TVSeries> series) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						deliverResult(series);
					}
				});
			}
		});
	}
}
