/*
 * Series screen. The grid stays invisible behind a spinner until its first layout fixes the cell
 * size; then the adapter is set and the loader started. onLoadFinished fills the adapter with the
 * series and swaps the spinner for the grid. Tapping a series opens TVShowDetailsPopupActivity
 * with it as "extraSerie".
 */
package com.velnemex.fransat.ui.screens.tvshow;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVSeries;
import com.velnemex.fransat.ui.core.FontManager;
import com.velnemex.fransat.ui.core.ScreenFragment;
import com.jess.ui.TwoWayAdapterView;
import com.jess.ui.TwoWayGridView;

import java.util.List;

/**
 * The TV Shows screen fragment
 */
public class TVShowScreenFragment extends ScreenFragment implements LoaderManager.LoaderCallbacks<List<TVSeries>> {
	private static final String TAG = "TVShowScreenFragment";

	private TwoWayGridView mGridView;
	private View mLoadingView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.fragment_screen_tvshow, container, false);

		// Set fonts
		FontManager.getInstance().setFont((ViewGroup) root, R.id.textViewScreenTitle, FontManager.FONT_HELVETICA_NEUE_BOLD);

		mGridView = (TwoWayGridView) root.findViewById(R.id.gridView);
		mLoadingView = root.findViewById(R.id.progressBar);

		mGridView.setVisibility(View.INVISIBLE);
		mLoadingView.setVisibility(View.VISIBLE);

		mGridView.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id) {
				TVSeries tvSerie = (TVSeries) mGridView.getAdapter().getItem(position);
				if (tvSerie != null) {					
					Intent intent = new Intent(getActivity(), TVShowDetailsPopupActivity.class);
					intent.putExtra("extraSerie", tvSerie);
					startActivity(intent);
				}
			}
		});
		mGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int gridWidth = mGridView.getWidth();
				int gridHeight = mGridView.getHeight();

				int cellWidth = 0;
				int cellHeight = 0;
				// Cells are square in both cases. A tablet splits the grid height over its rows
				// (600 px in 2 rows gives 300); other devices split the width into three columns
				// (900 px gives 300).
				if (mIsTablet) {
					int numRows = mGridView.getNumRows();
					cellHeight = gridHeight / numRows;
					cellWidth = cellHeight;
				} else {
					int numCols = 3;
					cellWidth = gridWidth / numCols;
					cellHeight = cellWidth;
				}

				// The loader starts only after this adapter exists, because onLoadFinished casts
				// the grid's adapter and fills it.
				mGridView.setAdapter(new TVShowGridAdapter(getActivity(), cellWidth, cellHeight));

				// Start the loader
				getLoaderManager().initLoader(0, getArguments(), TVShowScreenFragment.this);

				// Removed so that later layout passes neither replace the adapter nor call
				// initLoader again.
				mGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});

		return root;
	}

	@Override
	public Loader<List<TVSeries>> onCreateLoader(int i, Bundle bundle) {
		return new TVShowLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<List<TVSeries>> tvSeriesLoader, List<TVSeries> series) {
		TVShowGridAdapter adapter = (TVShowGridAdapter) mGridView.getAdapter();
		mGridView.setVisibility(View.VISIBLE);
		mLoadingView.setVisibility(View.INVISIBLE);
		// Clearing first means a reload replaces the list instead of appending to it; a null list
		// leaves the grid empty but visible.
		adapter.clear();
		if (series != null) {
			for (TVSeries tvSerie : series) {

				Log.d(TAG, "new serie: " + tvSerie);
				adapter.add(tvSerie);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<List<TVSeries>> tvSeriesLoader) {
		((TVShowGridAdapter) mGridView.getAdapter()).clear();
	}
}
