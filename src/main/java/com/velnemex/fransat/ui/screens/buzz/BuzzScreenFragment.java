/*
 * Screen fragment that shows the airings with the most Twitter buzz as a mosaic of program cells.
 * After the mosaic's first layout, a one-shot listener computes the cell size and starts a
 * BuzzLoader. onLoadFinished rebuilds every cell from the ranked list, with a big cell for the top
 * airing and small cells after it. It then schedules a loader restart one minute later, so the
 * screen keeps refreshing while the fragment has an activity. Tapping a cell opens the program
 * details popup.
 */
package com.velnemex.fransat.ui.screens.buzz;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.velnemex.fransat.FransatApplication;
import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVProgramAiring;
import com.velnemex.fransat.model.TVProgramAiringExtended;
import com.velnemex.fransat.ui.components.MosaicLayout;
import com.velnemex.fransat.ui.components.ProgramCellView;
import com.velnemex.fransat.ui.core.FontManager;
import com.velnemex.fransat.ui.core.ScreenFragment;
import com.velnemex.fransat.ui.popups.ProgramDetailsPopupActivity;

import java.util.EnumSet;
import java.util.List;

public class BuzzScreenFragment extends ScreenFragment implements LoaderManager.LoaderCallbacks<BuzzScreenFragment.Data> {
    private static final String TAG = "BuzzScreenFragment";

    /**
     * Result passed from BuzzLoader: airings with non-zero buzz, highest first.
     */
    public static class Data {
        public List<TVProgramAiringExtended> mNowBuzz;
    }

    private MosaicLayout mMosaicLayout;
    private View mLoadingView;
    private int mItemW;
    private int mItemH;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.i(TAG, "::onCreateView:creating main view");
        
        View view = inflater.inflate(R.layout.fragment_screen_buzz, container, false);

        FontManager fontManager = FontManager.getInstance();
        fontManager.setFont((ViewGroup) view, R.id.textViewScreenTitle, FontManager.FONT_HELVETICA_NEUE_BOLD);

        mMosaicLayout = (MosaicLayout) view.findViewById(R.id.layoutMosaic);
        mLoadingView = view.findViewById(R.id.progressBar);

        // The spinner stays up until the first onLoadFinished swaps the two views.
        mMosaicLayout.setVisibility(View.INVISIBLE);
        mLoadingView.setVisibility(View.VISIBLE);
        
        // When the mosaic layout is initialized, start the loading.
        mMosaicLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int w = mMosaicLayout.getWidth();
                int h = mMosaicLayout.getHeight();

                // On tablets, three cell heights fill the mosaic with 16:9 cells, so h = 900 gives
                // 300 by 533. On phones, two cells fill the width at 160:113, so w = 720 gives 360
                // by 254. Integer division drops the remainders.
                if (mIsTablet) {
                    mItemH = h / 3;
                    mItemW = mItemH * 16 / 9;
                }
                else {
                    mItemW = w / 2;
                    mItemH = mItemW * 113 / 160;
                }

                // The loader starts only once the mosaic has been laid out, so cells are added to
                // a sized layout.
                getLoaderManager().initLoader(0, getArguments(), BuzzScreenFragment.this);

                // Removing the listener stops later layout passes from recomputing sizes or
                // starting the loader again.
                mMosaicLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        Log.i(TAG, "::onCreateView:main view created");
        
        return view;
    }

    @Override
    public Loader<Data> onCreateLoader(int arg0, Bundle extras) {
        return new BuzzLoader(getActivity());
    }
    
    /**
     * col and row give the top-left grid cell, hPos and vPos the number of columns and rows the
     * cell spans, and heightRatio is passed to the mosaic.
     */
    private void addProgramCellView(int col, int row, int hPos, int vPos, final TVProgramAiring programAiring, boolean bigPicture, float heightRatio) {
        ProgramCellView programCellView = ProgramCellView.createInstance(
            getActivity(),
            bigPicture,
            EnumSet.of(
                    ProgramCellView.Options.DISPLAY_FOOTER_TYPE,
                    ProgramCellView.Options.DISPLAY_FOOTER_CHANNEL_AND_TIME,
                    ProgramCellView.Options.DISPLAY_HEADER_TWITTER
            )
        );

        programCellView.setProgramAiring(programAiring);

        programCellView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Start the airing details popup.
                Intent intent = new Intent(getActivity(), ProgramDetailsPopupActivity.class);
                intent.putExtra("extraProgramAiring", programAiring);
                startActivity(intent);
            }
        });
        
        mMosaicLayout.addView(programCellView, col, row, hPos, vPos, heightRatio);
    }

    @Override
    public void onLoadFinished(Loader<Data> loader, Data data) {
        Log.i(TAG, "::onLoadFinished:");
        
        mMosaicLayout.setVisibility(View.VISIBLE);
        mLoadingView.setVisibility(View.INVISIBLE);
        
        // Each load rebuilds the mosaic from scratch, so a refresh leaves no stale cells.
        mMosaicLayout.removeAllViews();

        // On tablets, only mosaics with four or three rows get cells. Any other row count leaves
        // the mosaic empty after the views are removed.
        if (mIsTablet) {
            // Sur tablette
            
            if (mMosaicLayout.getRowCount() == 4) {
                // 3 puis 1 puis X

                if (data.mNowBuzz.size() >= 1)
                    addProgramCellView(0, 0, 3, 3, data.mNowBuzz.get(0), true, 16f / 9f);
                
                if (data.mNowBuzz.size() >= 2)
                    addProgramCellView(0, 3, 1, 1, data.mNowBuzz.get(1), false, 16f / 9f);
                if (data.mNowBuzz.size() >= 3)
                    addProgramCellView(1, 3, 1, 1, data.mNowBuzz.get(2), false, 16f / 9f);
                if (data.mNowBuzz.size() >= 4)
                    addProgramCellView(2, 3, 1, 1, data.mNowBuzz.get(3), false, 16f / 9f);

                for (int i = 4; i < data.mNowBuzz.size(); i++) {
                    TVProgramAiring programAiring = data.mNowBuzz.get(i);

                    // From index 4, items fill columns from column 3, four rows each. i = 4 goes
                    // to column 3 row 0, i = 7 to column 3 row 3, and i = 8 to column 4 row 0.
                    int c = 3 + ((i - 4) / 4);
                    int r = (i - 4) % 4;
                    
                    addProgramCellView(c, r, 1, 1, programAiring, false, 16f / 9f);
                }
            }
            else if (mMosaicLayout.getRowCount() == 3) {
                // 2 puis 1 puis X
                
                if (data.mNowBuzz.size() >= 1)
                    addProgramCellView(0, 0, 2, 2, data.mNowBuzz.get(0), true, 16f / 9f);
                
                if (data.mNowBuzz.size() >= 2)
                    addProgramCellView(0, 2, 1, 1, data.mNowBuzz.get(1), false, 16f / 9f);
                if (data.mNowBuzz.size() >= 3)
                    addProgramCellView(1, 2, 1, 1, data.mNowBuzz.get(2), false, 16f / 9f);

                for (int i = 3; i < data.mNowBuzz.size(); i++) {
                    TVProgramAiring programAiring = data.mNowBuzz.get(i);

                    // Same pattern with three rows from column 2. i = 3 goes to column 2 row 0, i
                    // = 5 to column 2 row 2, and i = 6 to column 3 row 0.
                    int c = 2 + ((i - 3) / 3);
                    int r = (i - 3) % 3;
                    
                    addProgramCellView(c, r, 1, 1, programAiring, false, 16f / 9f);
                }
            }
        }
        else {
            // Sur téléphone

            for (int i = 0; i < data.mNowBuzz.size(); i++) {
                TVProgramAiring programAiring = data.mNowBuzz.get(i);

                int c = 0;
                int r = 0;
                int span = 0;

                // The first airing takes a 2 by 2 block at the top. The rest pair up from row 2,
                // with odd indices in column 0 and even ones in column 1: i = 1 gives (0, 2), i =
                // 2 gives (1, 2), and i = 3 gives (0, 3).
                if (i == 0) {
                    span = 2;
                }
                else {
                    c = i % 2 == 0 ? 1 : 0;
                    r = 2 + ((i - 1) / 2);
                    span = 1;
                }

                addProgramCellView(c, r, span, span, programAiring, i == 0, 160f / 113f);
            }

        }
        
        // Recharger les données dans 1 minute.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fragment may be detached by the time this runs. Without an activity the
                // restart is skipped and the refresh cycle stops.
                if (getActivity() == null)
                    return;
                
                // restartLoader replaces the finished BuzzLoader with a new one, which binds again
                // and delivers a fresh ranking.
                getLoaderManager().restartLoader(0, getArguments(), BuzzScreenFragment.this);
            }
        }, 60*1000);
    }
    
    /**
     * Converts dip using the application's display metrics and drops the fraction. At a density of
     * 1.5, 10 dip gives 15 px.
     */
    public static int dipToPixel(float dip) {
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
                dip, FransatApplication.getAppContext().getResources().getDisplayMetrics());
        return px;
    }
    
    @Override
    public void onLoaderReset(Loader<Data> arg0) {
        Log.i(TAG, "::onLoaderReset:");
    }

}
