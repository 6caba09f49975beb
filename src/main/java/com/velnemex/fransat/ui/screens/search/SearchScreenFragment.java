/*
 * Search screen that runs a text query and shows the matches in three sections: channels, program
 * airings and series. Each section has its own TwoWayGridView, a progress view and a no-result
 * label. Each grid gets its adapter only after layout, from a one-shot global layout listener that
 * sizes the cells from the grid's height. On tablets these listeners are registered only once the
 * scroll view has been measured and its height split among the sections. A search, started either
 * from the arguments or from the keyboard's search action, shows the progress views and queries
 * TVSearch against the active lineup. The result is posted back through the handler and waits
 * there until all three adapters exist, then onSearchDone fills them. Clicks on airings and series
 * open detail popup activities.
 */
package com.velnemex.fransat.ui.screens.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.Callbacks;
import com.velnemex.fransat.model.TVChannel;
import com.velnemex.fransat.model.TVChannelLineup;
import com.velnemex.fransat.model.TVProgramAiring;
import com.velnemex.fransat.model.TVSearch;
import com.velnemex.fransat.model.TVSeries;
import com.velnemex.fransat.ui.core.FontManager;
import com.velnemex.fransat.ui.core.ScreenFragment;
import com.velnemex.fransat.ui.popups.ProgramDetailsPopupActivity;
import com.velnemex.fransat.ui.screens.tvshow.TVShowDetailsPopupActivity;
import com.velnemex.fransat.ui.screens.tvshow.TVShowGridAdapter;
import com.jess.ui.TwoWayAdapterView;
import com.jess.ui.TwoWayGridView;

public class SearchScreenFragment extends ScreenFragment {

    private static final String TAG = "SearchScreenFragment";

    /**
     * Created when the fragment is constructed, so posted runnables run on the looper of the
     * thread that built the fragment.
     */
    private Handler mHandler = new Handler();

    private EditText mEditTextSearch;
    private TwoWayGridView mChannelsGridView;
    private TwoWayGridView mAiringsGridView;
    private TwoWayGridView mSeriesGridView;
    private View mChannelsLoadingView;
    private View mAiringsLoadingView;
    private View mSeriesLoadingView;
    /**
     * Labels shown in place of a section's grid when that section has no results.
     */
    private TextView noChannels;
    private TextView noPrograms;
    private TextView noSeries;


    /**
     * Reacts only to the IME search action. Any other action returns false, so the editor keeps
     * its default handling.
     */
    private TextView.OnEditorActionListener mNewSearchListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                // The keyboard is hidden before the query starts so the result sections are not
                // covered.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow( mEditTextSearch.getWindowToken(), 0 );

                // The text is read from v, the view that raised the action.
                String stringToSearch = v.getText().toString();
                searchString(stringToSearch);

                handled = true;
            }
            return handled;
        }
    };

    /**
     * Runs one search and routes its result to onSearchDone. The result arrives through a chain of
     * posted runnables that waits until the layout listeners have created all three adapters.
     */
    private void searchString(String stringToSearch)
    {
        // Queries shorter than three characters do nothing, and the previous results and
        // visibility stay as they were. For example "ab" is ignored while "abc" is searched.
        if (stringToSearch.length()<3) return;

        // Posted rather than called directly, so the progress views are shown on the handler's
        // thread after the current call returns.
        mHandler.post( new Runnable() {
            @Override
            public void run() {
                showProgressBars();
            }
        } );

        // The callback's thread is not fixed here, so the result is handed to the handler before
        // any view is touched.
        TVSearch.results(stringToSearch, TVChannelLineup.activeInstance(), new Callbacks.SearchCallback() {
            @Override
            public void run(final TVSearch.Result result) {

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Results that come before the grids' first layout wait for the adapters
                        // that it sets.
                        if (mChannelsGridView.getAdapter() == null || mAiringsGridView.getAdapter() == null
                                || mSeriesGridView.getAdapter() == null) {
                            // Reposts this same runnable through the channels grid's message
                            // queue. The adapter check runs again on the next pass, and this
                            // repeats until all three grids have adapters.
                            mChannelsGridView.post(this);
                            return;
                        }
                        onSearchDone(stringToSearch, result);
                    }
                });
            }
        });
    }

    /**
     * Stores the query under "stringToSearch". onCreateView reads that key both to prefill the
     * search field and to start the first search. A null query leaves the field empty and starts
     * no search.
     */
    public static SearchScreenFragment newInstance(String stringToSearch) {
        SearchScreenFragment f = new SearchScreenFragment();

        Bundle b = new Bundle();
        b.putString("stringToSearch", stringToSearch);
        f.setArguments(b);
        Log.d(TAG, "stringToSearch = " + stringToSearch);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        Log.i(TAG, "::onCreateView:creating main view");

        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_screen_search, container, false);

        FontManager.getInstance().setFont(v, R.id.textViewScreenTitle, FontManager.FONT_HELVETICA_NEUE_BOLD);

        mEditTextSearch = (EditText) v.findViewById(R.id.editTextSearch);

        FontManager.getInstance().setFont(mEditTextSearch, FontManager.FONT_HELVETICA_NEUE_MEDIUM);

        // The search field is prefilled with the query from the arguments so the user can edit it
        // and search again.
        mEditTextSearch.setText(getArguments().getString("stringToSearch"));

        mEditTextSearch.setOnEditorActionListener(mNewSearchListener);

        mChannelsGridView = v.findViewById(R.id.channelsGridView);
        mAiringsGridView = v.findViewById(R.id.airingsGridView);
        mSeriesGridView = v.findViewById(R.id.seriesGridView);

        mChannelsLoadingView = v.findViewById(R.id.channelsProgressBar);

        mAiringsLoadingView = v.findViewById(R.id.airingsProgressBar);

        mSeriesLoadingView = v.findViewById(R.id.seriesProgressBar);

        noChannels = v.findViewById(R.id.channelsNoResult);
        noPrograms = v.findViewById(R.id.airingsNoResult);
        noSeries = v.findViewById(R.id.seriesNoResult);

        FontManager.getInstance().setFont(v, R.id.channelsNoResult, FontManager.FONT_HELVETICA_NEUE_BOLD);
        FontManager.getInstance().setFont(v, R.id.airingsNoResult, FontManager.FONT_HELVETICA_NEUE_BOLD);
        FontManager.getInstance().setFont(v, R.id.seriesNoResult, FontManager.FONT_HELVETICA_NEUE_BOLD);

        if(mIsTablet){

        	// The tablet layout needs the scroll view and the three section containers so it can
        	// split the height among the sections after measurement.
        	final ScrollView scrollView = v.findViewById(R.id.layoutScreenContent);
        	
        	final RelativeLayout layoutChannels = v.findViewById(R.id.layoutChannels);
        	final RelativeLayout layoutAirings = v.findViewById(R.id.layoutAirings);
        	final RelativeLayout layoutSeries = v.findViewById(R.id.layoutSeries);
        	
        	
        	// Split the available height: 2/8 for channels, 3/8 each for airings and series
        	scrollView.post(new Runnable() {

				@Override
				public void run() {
		        	// The post defers this until the scroll view has a measured height. For
		        	// example, a height of 800 gives hUnit 100, so the sections get 200, 300 and
		        	// 300. With 805 the 5-pixel remainder of the integer division goes unused.
		        	int height = scrollView.getHeight();
		        	int hUnit = height/8;

		        	// LinearLayout params are used, so the section containers must sit inside a
		        	// LinearLayout.
		        	layoutChannels.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, hUnit*2));
		        	layoutAirings.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, hUnit*3));
		        	layoutSeries.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, hUnit*3));

                	// These listeners are registered after the sections are resized, so the grid
                	// heights they read come from a layout pass that includes the new section
                	// sizes.
                	mAiringsGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {
                        	Log.e(TAG, "::onCreateView:Airings"); 

                        	int height = mAiringsGridView.getHeight();
                        	// The width follows a 16:9 ratio, so a height of 180 gives a width of
                        	// 320.
                        	int width = 16*height/9;

                        	// Setting this adapter is one of the three conditions the result
                        	// runnable in searchString waits for.
                        	mAiringsGridView.setAdapter(new AiringsSearchAdapter(getActivity(), width,  height));
                        	// The listener removes itself so the adapter is created only once. If
                        	// it ran again on a later layout, a new empty adapter would replace
                        	// any results already shown.
                        	mAiringsGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
                        }
                    });	

                	mChannelsGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {

                        	Log.e(TAG, "::onCreateView:Channels"); 

                        	int height = mChannelsGridView.getHeight();
                        	int width = 16*height/9;

                        	mChannelsGridView.setAdapter(new ChannelsSearchAdapter(getActivity(), width,  height));
                        	mChannelsGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
                        }
                    });	

                	mSeriesGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {
                        	Log.e(TAG, "::onCreateView:Series"); 

                        	int height = mSeriesGridView.getHeight();
                        	// Series cells are square, as wide as the grid is high.
                        	int itemWidth = height;

                			Log.i(TAG, "::onGlobalLayout:" + itemWidth + "x" + height);
                        
                        	mSeriesGridView.setAdapter(new TVShowGridAdapter(getActivity(), itemWidth, height));
                        	mSeriesGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
                        }
                    });	
				}
        		
        	});
        
        } else if (!mIsTablet) {

        	mAiringsGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                	Log.e(TAG, "::onCreateView:Airings"); 

                	int height = mAiringsGridView.getHeight();
                	// The width follows a 160:113 ratio. For example, a height of 226 gives 160 *
                	// 226 / 113 = 320.
                	int width = 160 * height / 113;

                	mAiringsGridView.setAdapter(new AiringsSearchAdapter(getActivity(), width, height));
                	mAiringsGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
                }
            });	

        	mChannelsGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {

                	Log.e(TAG, "::onCreateView:Channels"); 

                	int height = mChannelsGridView.getHeight();
                	int width = 160 * height / 113;

					mChannelsGridView.setAdapter(new ChannelsSearchAdapter(getActivity(), width, height));
                	mChannelsGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
                }
            });	

        	mSeriesGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                	Log.e(TAG, "::onCreateView:Series"); 

                	int height = mSeriesGridView.getHeight();
                	int itemWidth = height;

        			Log.i(TAG, "::onGlobalLayout:" + itemWidth + "x" + height);
                
                	mSeriesGridView.setAdapter(new TVShowGridAdapter(getActivity(), itemWidth, height));
                	mSeriesGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
                }
            });	
        	
        }

        // The series is read from whatever adapter the grid holds at click time. A null item
        // starts nothing.
        mSeriesGridView.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {

        	@Override
        	public void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id) {
        		TVSeries serie = (TVSeries) mSeriesGridView.getAdapter().getItem(position);

        		if (serie != null) {
        			Intent i = new Intent(getActivity(), TVShowDetailsPopupActivity.class);
        			// The series travels to the popup as an intent extra under "extraSerie".
        			i.putExtra("extraSerie", serie);
        			startActivity(i);
        		}
        	}

        });

        FontManager.getInstance().setFont(v, R.id.textViewTitleChannels, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
        FontManager.getInstance().setFont(v, R.id.textViewTitleAirings, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
        FontManager.getInstance().setFont(v, R.id.textViewTitleSeries, FontManager.FONT_HELVETICA_NEUE_MEDIUM);

        // The cast requires this grid to hold the AiringsSearchAdapter set by the layout listener.
        // That adapter's cells forward their clicks to this listener.
        mAiringsGridView.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {
            public void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id) {
                // The airing at the clicked position is read straight from the adapter, then sent
                // to the popup under "extraProgramAiring".
                TVProgramAiring programAiring = ((AiringsSearchAdapter)mAiringsGridView.getAdapter()).getItem(position);

                if (programAiring != null) 
                {
                    Intent i = new Intent(getActivity(), ProgramDetailsPopupActivity.class);
                    i.putExtra("extraProgramAiring", programAiring);
                    startActivity(i);
                }

            }
        });

        // The initial search runs right away; its results reach onSearchDone through the handler
        // once the layout listeners have set the adapters.
        final String stringToSearch = getArguments().getString("stringToSearch");
        // The query is null when newInstance was given null. In that case the screen opens with no
        // search running.
        if (stringToSearch != null)
        {
            Log.e(TAG, "starting to search " + stringToSearch);

            searchString(stringToSearch);
        }

        Log.i(TAG, "::onCreateView:main view created");

        return v;
    }

    /**
     * Puts every section into its loading state: grids and no-result labels are hidden and the
     * progress views shown. onSearchDone reverses this for each section.
     */
    private void showProgressBars() {
        mChannelsGridView.setVisibility(View.INVISIBLE);
        mAiringsGridView.setVisibility(View.INVISIBLE);
        mSeriesGridView.setVisibility(View.INVISIBLE);
        
        noChannels.setVisibility(View.INVISIBLE);
        noPrograms.setVisibility(View.INVISIBLE);
        noSeries.setVisibility(View.INVISIBLE);

        mChannelsLoadingView.setVisibility(View.VISIBLE);
        mAiringsLoadingView.setVisibility(View.VISIBLE);
        mSeriesLoadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Expects all three adapters to be set, because the casts and clear calls below use them. The
     * runnable in searchString calls this only after checking that they are.
     */
    public void onSearchDone(String lastRequestedSearchString, TVSearch.Result result)
    {
        Log.i(TAG, "::onSearchDone:" + lastRequestedSearchString);


        // Loading ends for all sections at once, whatever the result holds.
        mChannelsLoadingView.setVisibility(View.INVISIBLE);
        mAiringsLoadingView.setVisibility(View.INVISIBLE);
        mSeriesLoadingView.setVisibility(View.INVISIBLE);

        // A null result is treated as empty in every section.
        if (result != null && result.channels != null && result.channels.size() >= 1)
        {
            mChannelsGridView.setVisibility(View.VISIBLE);

            ChannelsSearchAdapter channelsAdapter = (ChannelsSearchAdapter) mChannelsGridView.getAdapter();

            // Clearing first makes each search replace the previous results instead of adding to
            // them.
            channelsAdapter.clear();

            for (TVChannel c : result.channels)
            {
                Log.i(TAG, "::Search:" + c);
                channelsAdapter.add(c);
            }
        } else {
            noChannels.setVisibility(View.VISIBLE);
        }

        if (result != null && result.airings != null && result.airings.size() >= 1)
        {
            // The airings section follows the same pattern, clearing before adding so only the
            // latest search's airings remain.
            AiringsSearchAdapter airingsAdapter = (AiringsSearchAdapter) mAiringsGridView.getAdapter();

            airingsAdapter.clear();

            mAiringsGridView.setVisibility(View.VISIBLE);

            for (TVProgramAiring pa : result.airings)
            {
                Log.i(TAG, "::Search:" + pa);

                airingsAdapter.add(pa);
            }
        } else {
            noPrograms.setVisibility(View.VISIBLE);
        }


        // A null result or a null or empty series list leads to the label at the end.
        if (result != null && result.series != null && result.series.size() >= 1)
        {
            mSeriesGridView.setVisibility(View.VISIBLE);

            // The cast requires the series grid to hold the TVShowGridAdapter set by its layout
            // listener.
            TVShowGridAdapter seriesAdapter = (TVShowGridAdapter) mSeriesGridView.getAdapter();

            seriesAdapter.clear();

            for (TVSeries s : result.series)
            {
                Log.i(TAG, "::Search:" + s);

                seriesAdapter.add(s);
            }
        } else {
            // The series grid stays hidden here because showProgressBars made it invisible and
            // nothing in this path shows it again.
            noSeries.setVisibility(View.VISIBLE);
        }
    }

}
