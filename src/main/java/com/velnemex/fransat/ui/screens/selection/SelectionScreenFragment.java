/*
 * Shows airings as a mosaic of tiles. onCreateView hides the mosaic behind a progress view and
 * waits for the first global layout to size the tiles. It then starts loader 0. onLoadFinished
 * clears and rebuilds the tiles. The phone layout is a two-column grid under a 2x2 lead tile; the
 * tablet layout has a large lead tile and depends on whether the mosaic has 3 or 4 rows. It then
 * schedules a reload a minute later. onCreateLoader returns SelectionLoaderPhone, whose list has
 * the chosen airing at index 0, and both layouts place index 0 in the lead tile. Clicking a tile
 * opens the details popup.
 */
package com.velnemex.fransat.ui.screens.selection;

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
import com.velnemex.fransat.model.TVProgramAiring;
import com.velnemex.fransat.ui.components.MosaicLayout;
import com.velnemex.fransat.ui.components.ProgramCellView;
import com.velnemex.fransat.ui.core.FontManager;
import com.velnemex.fransat.ui.core.ScreenFragment;
import com.velnemex.fransat.ui.popups.ProgramDetailsPopupActivity;

import java.util.EnumSet;
import java.util.List;

public class SelectionScreenFragment extends ScreenFragment implements LoaderManager.LoaderCallbacks<SelectionScreenFragment.Data> {

    private static final String TAG = "SelectionScreenFragment";

    /**
     * Caps tiles per build, counting the lead tile. On phone that is 1 lead plus 28 small tiles,
     * or 14 rows of two.
     */
    private static final int MAX_AIRINGS_TO_SHOW = 29;

    /**
     * Result passed from loader to fragment; onLoadFinished reads only the list field.
     */
    public static class Data {
        public TVProgramAiring mFirstAiring;
        public TVProgramAiring mSecondAiring;
        public TVProgramAiring mTonightTopAiring;
        public List<TVProgramAiring> mAll48HTTTAirings;
    }

    private View mLoadingView;
    private MosaicLayout mMosaicLayout;
    /**
     * Phone: half the width, with height scaled 113/160; width 720 gives 360 x 254. Tablet: a
     * third of the height, with width scaled 16:9; height 900 gives 300 x 533.
     */
    private int mItemW, mItemH;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "::onCreateView:creating main view");
        final View view = inflater.inflate(R.layout.fragment_screen_selection, container, false);
        FontManager.getInstance().setFont((ViewGroup) view, R.id.textViewScreenTitle, FontManager.FONT_HELVETICA_NEUE_BOLD);
        mMosaicLayout = (MosaicLayout) view.findViewById(R.id.layoutMosaic);

        mLoadingView = view.findViewById(R.id.progressBar);
        mMosaicLayout.setVisibility(View.INVISIBLE);
        mLoadingView.setVisibility(View.VISIBLE);
        // Before the first layout pass, getWidth and getHeight return 0, so sizing and loader
        // start wait for this callback.
        mMosaicLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int laytoutW = mMosaicLayout.getWidth();
                int laytoutH = mMosaicLayout.getHeight();
                if (mIsTablet) {
                    mItemH = laytoutH / 3;
                    mItemW = mItemH * 16 / 9;
                } else {
                    mItemW = laytoutW / 2;
                    mItemH = mItemW * 113/160;
                }
                getLoaderManager().initLoader(0, getArguments(), SelectionScreenFragment.this);
                // Removed after the first pass so the loader is initialised once rather than on
                // every layout.
                mMosaicLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
        Log.i(TAG, "::onCreateView:main view created");
        return view;
    }

    @Override
    public Loader<Data> onCreateLoader(int id, Bundle args) {
        // id and args are ignored; every load uses the same loader type.
        return new SelectionLoaderPhone(getActivity());
    }

    // use top airing for the first tile only
    private void addProgramCellView(int col, int row, int w, int h, final TVProgramAiring airing, boolean top, float aspectRatio) {
        // w and h are cell spans for MosaicLayout.addView, and aspectRatio is passed along with
        // them.
        final ProgramCellView view = ProgramCellView.createInstance(getActivity(),
                top, EnumSet.of(ProgramCellView.Options.DISPLAY_FOOTER_TYPE,
                        ProgramCellView.Options.DISPLAY_FOOTER_CHANNEL_AND_TIME,
                        ProgramCellView.Options.DISPLAY_HEADER_TTT));
        view.setProgramAiring(airing);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ProgramDetailsPopupActivity.class);
                // Passing the airing as an extra requires TVProgramAiring to be Serializable or
                // Parcelable for this putExtra overload to compile.
                intent.putExtra("extraProgramAiring", airing);
                startActivity(intent);
            }
        });
        mMosaicLayout.addView(view, col, row, w, h, aspectRatio);
    }

    @Override
    public void onLoadFinished(Loader<Data> loader, Data data) {
        Log.i(TAG, "::onLoadFinished:");
        mMosaicLayout.setVisibility(View.VISIBLE);
        mLoadingView.setVisibility(View.INVISIBLE);

        // Each reload delivers again, so old tiles are cleared before rebuilding.
        mMosaicLayout.removeAllViews();
        if (!mIsTablet) {
            int countToShow = 0;
            // The loaders deliver only a non-null list, so size() is safe here.
            for (int index = 0; index < data.mAll48HTTTAirings.size(); index++) {
                boolean isFirstAiring = (index == 0);
                if (countToShow >= MAX_AIRINGS_TO_SHOW) {
                    break;
                }
                countToShow++;
                final TVProgramAiring airing = data.mAll48HTTTAirings.get(index);
                int col, row, span;
                if (isFirstAiring) {
                    col = 0;
                    row = 0;
                    span = 2;
                } else {
                    int position = index - 1;
                    // Odd indices go left and even go right: index 1 goes to column 0, row 2;
                    // index 2 to column 1, row 2; index 3 to column 0, row 3.
                    col = (index % 2 == 0) ? 1 : 0;
                    // Rows start at 2 because the 2x2 lead tile fills rows 0 and 1.
                    row = position / 2 + 2;
                    span = 1;
                }
                addProgramCellView(col, row, span, span, airing, isFirstAiring, 160.0f/113.0f);
            }
        } else { // tablet
            // Four rows: the 3x3 lead tile, indices 1 to 3 along row 3, then columns from 3 filled
            // top to bottom. Any row count other than 3 or 4 adds no tiles.
            if (mMosaicLayout.getRowCount() == 4) {
                int countToShow = 0;
                if (data.mAll48HTTTAirings.size() >= 1) {
                    final TVProgramAiring airing = data.mAll48HTTTAirings.get(0);
                    addProgramCellView(0, 0, 3, 3, airing, true, 16.0f/9.0f );
                    countToShow++;
                }

                if (data.mAll48HTTTAirings.size() >= 2 && countToShow < MAX_AIRINGS_TO_SHOW) {
                    final TVProgramAiring airing = data.mAll48HTTTAirings.get(1);
                    addProgramCellView(0, 3, 1, 1, airing, false, 16.0f/9.0f );
                    countToShow++;
                }

                if (data.mAll48HTTTAirings.size() >= 3 && countToShow < MAX_AIRINGS_TO_SHOW) {
                    final TVProgramAiring airing = data.mAll48HTTTAirings.get(2);
                    addProgramCellView(1, 3, 1, 1, airing, false, 16.0f/9.0f );
                    countToShow++;
                }

                if (data.mAll48HTTTAirings.size() >= 4 && countToShow < MAX_AIRINGS_TO_SHOW) {
                    final TVProgramAiring airing = data.mAll48HTTTAirings.get(3);
                    addProgramCellView(2, 3, 1, 1, airing, false, 16.0f/9.0f );
                    countToShow++;
                }

                // Both counters advance together. Indices 4 to 28 add 25 tiles, reaching 29, so
                // the last tile lands in column 3 + 24/4 = 9.
                for (int index = 4; index < data.mAll48HTTTAirings.size() && countToShow < MAX_AIRINGS_TO_SHOW; index++, countToShow++) {
                    final TVProgramAiring airing = data.mAll48HTTTAirings.get(index);
                    int position = index - 4;
                    int row = position % 4;
                    int col = position / 4 + 3; // columns 0 to 2 hold the large tile and the three small tiles below it
                    addProgramCellView(col, row, 1, 1, airing, false, 16.0f/9.0f );
                }
            } else if (mMosaicLayout.getRowCount() == 3) {
                int countToShow = 0;
                if (data.mAll48HTTTAirings.size() >= 1) {
                    final TVProgramAiring airing = data.mAll48HTTTAirings.get(0);
                    addProgramCellView(0, 0, 2, 2, airing, true, 16.0f/9.0f );
                    countToShow++;
                }

                if (data.mAll48HTTTAirings.size() >= 2 && countToShow < MAX_AIRINGS_TO_SHOW) {
                    final TVProgramAiring airing = data.mAll48HTTTAirings.get(1);
                    addProgramCellView(0, 2, 1, 1, airing, false, 16.0f/9.0f );
                    countToShow++;
                }

                if (data.mAll48HTTTAirings.size() >= 3 && countToShow < MAX_AIRINGS_TO_SHOW) {
                    final TVProgramAiring airing = data.mAll48HTTTAirings.get(2);
                    addProgramCellView(1, 2, 1, 1, airing, false, 16.0f/9.0f );
                    countToShow++;
                }

                for (int index = 3; index < data.mAll48HTTTAirings.size() && countToShow < MAX_AIRINGS_TO_SHOW; index++, countToShow++) {
                    final TVProgramAiring airing = data.mAll48HTTTAirings.get(index);
                    int position = index - 3;
                    int row = position % 3;
                    int col = position / 3 + 2;
                    addProgramCellView(col, row, 1, 1, airing, false, 16.0f/9.0f );
                }
            }
        }

        // Each finished load schedules a restart a minute later, so the mosaic is rebuilt from
        // fresh data for as long as the fragment stays attached. A result delivered again on a
        // restart replaces the restart still pending.
        mHandler.removeCallbacksAndMessages(null);
        // 60 * 1000 ms is one minute; the delay is measured from this delivery, not from the last
        // restart.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return; // fragment is no longer attached
                }
                // restartLoader discards the current loader and calls onCreateLoader again, so a
                // fresh bind and load follow.
                getLoaderManager().restartLoader(0, getArguments(), SelectionScreenFragment.this);
            }
        }, 60 * 1000); // every minute
    }

    @Override
    public void onLoaderReset(Loader<Data> loader) {
        // Nothing is released here; the tiles already shown stay in the mosaic.
        Log.i(TAG, "::onLoaderReset:");
    }

}
