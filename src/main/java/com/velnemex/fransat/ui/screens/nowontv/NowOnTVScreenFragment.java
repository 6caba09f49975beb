/*
 * Shows a grid with one airing per channel for a chosen time slot (now, next, tonight or late
 * night), and opens program details when a cell is clicked. onCreateView waits for the grid's
 * first layout to size the cards, attach the adapter and start loader 0. Each tab click and a
 * 60-second timer restart that loader, and onLoadFinished fills the adapter from the map that
 * matches mCurrentSection. After the first load, if the config and the session allow it,
 * SynchroScreen live detection starts; a live result matched to a channel shows that channel's
 * current airing in a side panel through displayRecordInfo, and onStop and onStart stop and
 * restart detection.
 */
package com.velnemex.fransat.ui.screens.nowontv;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velnemex.fransat.FransatApplication;
import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVAppConfig;
import com.velnemex.fransat.model.TVChannel;
import com.velnemex.fransat.model.TVChannelLineup;
import com.velnemex.fransat.model.TVProgramAiring;
import com.velnemex.fransat.ui.components.LogoView;
import com.velnemex.fransat.ui.components.TVArtworkImageView;
import com.velnemex.fransat.ui.core.FontManager;
import com.velnemex.fransat.ui.core.ScreenFragment;
import com.velnemex.fransat.ui.popups.ProgramDetailsPopupActivity;
import com.velnemex.fransat.util.FavoritesHelper;
import com.velnemex.fransat.util.TimeHelper;
import com.jess.ui.TwoWayAdapterView;
import com.jess.ui.TwoWayGridView;
import com.midevik.synchroscreenlib.SynchroScreen;
import com.midevik.synchroscreenlib.common.ErrorException;
import com.midevik.synchroscreenlib.utils.ResultListener;
import com.midevik.synchroscreenlib.utils.SSDetectionFileResult;
import com.midevik.synchroscreenlib.utils.SSDetectionLiveResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own loader callback for Data and as the SynchroScreen ResultListener that receives
 * live detection results.
 */
public class NowOnTVScreenFragment extends ScreenFragment implements LoaderManager.LoaderCallbacks<NowOnTVScreenFragment.Data>,ResultListener {

	private static final String TAG = NowOnTVScreenFragment.class.getSimpleName();

    /**
     * Result of NowOnTVLoader: one map per section, each from channel to that channel's airing for
     * the slot. onLoadFinished reads only the map for mCurrentSection and keeps mAiringsNow for
     * live detection.
     */
    public static class Data {
        public Map<TVChannel,TVProgramAiring> mAiringsNow;
        public Map<TVChannel,TVProgramAiring> mAiringsNext;
        public Map<TVChannel,TVProgramAiring> mAiringsTonight;
        public Map<TVChannel,TVProgramAiring> mAiringsLateNight;
    }

    private enum Section {Now,Next,Tonight,LateNight}
    /**
     * Tab whose map is displayed. It is set before a loader restart so that the next
     * onLoadFinished picks it up, and onCreateView overrides this initial value according to the
     * time of day.
     */
    private Section mCurrentSection = Section.Now;

	private TwoWayGridView mGridView;
	private View mLoadingView;
	
	SynchroScreen mSynchroScreen;
	private DrawerLayout mDrawerLayout;
	
	/**
	 * Now map from the latest load. The live-detection callback looks up the detected channel's
	 * airing here, whatever tab is displayed.
	 */
	private Map<TVChannel, TVProgramAiring> mapAiringsNow;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_screen_nowontv,container,false);
		FontManager.getInstance().setFont((ViewGroup) view,R.id.textViewScreenTitle,FontManager.FONT_HELVETICA_NEUE_BOLD);
		
		mGridView = (TwoWayGridView) view.findViewById(R.id.gridView);
		mLoadingView = view.findViewById(R.id.progressBar);
		
		mGridView.setVisibility(View.INVISIBLE);
		mLoadingView.setVisibility(View.VISIBLE);
		
		mGridView.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(TwoWayAdapterView<?> parent, View view,int position, long id) {
                
				// Cells come from airings.get(channel), which is null for a channel absent from
				// the section map, so a null item opens nothing.
				TVProgramAiring airing = (TVProgramAiring) mGridView.getAdapter().getItem(position);
				
				if (airing!=null) {
					Intent intent = new Intent(getActivity(), ProgramDetailsPopupActivity.class);
					intent.putExtra("extraProgramAiring", airing);
					NowOnTVScreenFragment.this.startActivity(intent);
				}
			}
		});

        // Width and height are zero until the grid is laid out, so card sizing, adapter creation
        // and the first load wait for that first layout. onLoadFinished casts the adapter and
        // relies on it being set by then.
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Compute size of the cards
                int w = mGridView.getWidth();
                int h = mGridView.getHeight();
                int itemWidth;
                int itemHeight;
                // Tablet: three rows of 16:9 cards, e.g. h=900 gives 300 high and 16*300/9=533
                // wide. Phone: two columns, e.g. w=1080 gives 540 wide and 540*113/160=381 high
                // after integer division.
                if (mIsTablet) {
                    itemHeight = h / 3;
                    itemWidth = 16*itemHeight/9;
                } else {
                    itemWidth = w / 2;
                    itemHeight = itemWidth*113/160;
                }
                mGridView.setAdapter(new NowOnTVGridAdapter(NowOnTVScreenFragment.this.getActivity(),itemWidth,itemHeight));

                // Once properly initialized, load data
                LoaderManager loaderManager = NowOnTVScreenFragment.this.getLoaderManager();
                loaderManager.initLoader(0, NowOnTVScreenFragment.this.getArguments(), NowOnTVScreenFragment.this);

                // Removing the listener keeps later layout passes from replacing the adapter and
                // calling initLoader again.
                mGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

		Button nowButton = (Button) view.findViewById(R.id.buttonNow);
		nowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking the tab already selected does nothing. Another tab sets the section and
                // restarts loader 0, so the next result is shown for the new section; the other
                // three buttons work the same way.
                if (mCurrentSection != Section.Now) {
                    mCurrentSection = Section.Now;
                    getLoaderManager().restartLoader(0,getArguments(),NowOnTVScreenFragment.this);
                }
            }
        });
		// Gray is the unselected look; onLoadFinished resets all four buttons and turns the
		// selected one white.
		nowButton.setTextColor(Color.GRAY);
		FontManager.getInstance().setFont(nowButton,FontManager.FONT_HELVETICA_NEUE_MEDIUM);
		
		Button nextButton = (Button) view.findViewById(R.id.buttonNext);
		nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCurrentSection != Section.Next) {
                    mCurrentSection = Section.Next;
                    getLoaderManager().restartLoader(0,getArguments(),NowOnTVScreenFragment.this);
                }
            }
        });
		nextButton.setTextColor(Color.GRAY);
		FontManager.getInstance().setFont(nextButton,FontManager.FONT_HELVETICA_NEUE_MEDIUM);
		
		Button tonightButton = (Button) view.findViewById(R.id.buttonTonight);
		tonightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCurrentSection != Section.Tonight) {
                    mCurrentSection = Section.Tonight;
                    getLoaderManager().restartLoader(0,getArguments(),NowOnTVScreenFragment.this);
                }
            }
        });
		tonightButton.setTextColor(Color.GRAY);
		FontManager.getInstance().setFont(tonightButton,FontManager.FONT_HELVETICA_NEUE_MEDIUM);

		Button lateNightButton = (Button) view.findViewById(R.id.buttonLateNight);
		lateNightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCurrentSection != Section.LateNight) {
                    mCurrentSection = Section.LateNight;
                    getLoaderManager().restartLoader(0,getArguments(),NowOnTVScreenFragment.this);
                }
            }
        });
		lateNightButton.setTextColor(Color.GRAY);
		FontManager.getInstance().setFont(lateNightButton,FontManager.FONT_HELVETICA_NEUE_MEDIUM);


		// Depending on local time, choose relevant tab
		long now = TimeHelper.now();
		long startOfDay = TimeHelper.startOfDay(now);
		// Before startOfDay plus 75600, in TimeHelper's units, the Tonight tab is selected and the
		// Tonight and LateNight buttons are shown. At or after that point both are hidden and Now
		// is selected.
		long threeayToMidnight = startOfDay + 75600;
		
		if (now<threeayToMidnight) {
			mCurrentSection = Section.Tonight;
			view.findViewById(R.id.buttonTonight).setVisibility(View.VISIBLE);
			view.findViewById(R.id.buttonLateNight).setVisibility(View.VISIBLE);
		} else {
			mCurrentSection = Section.Now;
			view.findViewById(R.id.buttonTonight).setVisibility(View.GONE);
			view.findViewById(R.id.buttonLateNight).setVisibility(View.GONE);
		}


        // TDF
        mDrawerLayout = (DrawerLayout)view.findViewById(R.id.layoutScreenSContent);

        // Set the drawer shadow
        mDrawerLayout.setDrawerShadow(R.drawable.tdf_popup_shadow_right, Gravity.RIGHT);
        // Locked closed so the drawer cannot be swiped open. It is opened only by code (openDrawer
        // in displayRecordInfo on tablets), unlocked while open and locked again on close.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        mDrawerLayout.setScrimColor(0x40000000);
		mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

					@Override
					public void onDrawerSlide(View arg0, float arg1) {
						
					}

					@Override
					public void onDrawerOpened(View arg0) {
						mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED); 
					}

					@Override
					public void onDrawerClosed(View arg0) {
						mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED); 
						
						// hide tdf details view on phones
						if (!mIsTablet) {
							// On phones displayRecordInfo shows the details panel by making it
							// visible, so closing the drawer hides it again here.
							View viewInfoPlus = getView().findViewById(R.id.layoutTDFDetails);
							viewInfoPlus.setVisibility(View.INVISIBLE);
						}
						
					}

					@Override
					public void onDrawerStateChanged(int newState) {
						
					}
		});

		
		return view;
	}

    @Override
    public Loader<Data> onCreateLoader(int id,Bundle args) {
        // Every start or restart builds a fresh NowOnTVLoader; the id and args are not read here.
        return new NowOnTVLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Data> loader,Data data) {

        NowOnTVGridAdapter adapter = (NowOnTVGridAdapter)mGridView.getAdapter();

        mGridView.setVisibility(View.VISIBLE);
        mLoadingView.setVisibility(View.INVISIBLE);

        // Cleared first so each load replaces the cells instead of appending to them.
        adapter.clear();

        // Get the data from the loader and display it
        mapAiringsNow = data.mAiringsNow;
        List<TVChannel> channels;
        // With favorites enabled, only channels of the active lineup whose channelId is marked
        // favorite are shown, in lineup order. Otherwise the whole active lineup is shown.
        if (FavoritesHelper.isFavoritesEnabled(getActivity())) {
            channels = new ArrayList<TVChannel>();
            for (TVChannel channel : TVChannelLineup.activeInstance().channels) {
                if (FavoritesHelper.isChannelFavorite(getActivity(),String.valueOf(channel.channelId))) {
                    channels.add(channel);
                }
            }
        } else {
            channels = TVChannelLineup.activeInstance().channels;
        }


        // Set the airings depending on tab
        Map<TVChannel,TVProgramAiring> airings;
        int selectedButtonId = 0;
        // All four buttons are first reset to gray on the unselected background, so only the
        // button matched below ends up highlighted.
        for (int buttonId : Arrays.asList(
                R.id.buttonNow,
                R.id.buttonNext,
                R.id.buttonTonight,
                R.id.buttonLateNight)) {

            Button button = (Button) getView().findViewById(buttonId);
            button.setTextColor(Color.GRAY);
            button.setBackgroundDrawable(getResources().getDrawable(R.drawable.item_background_holo_dark));
        }
        switch (mCurrentSection) {
            case Now:
                airings = data.mAiringsNow;
                selectedButtonId = R.id.buttonNow;
                break;
            case Next:
                airings = data.mAiringsNext;
                selectedButtonId = R.id.buttonNext;
                break;
            case Tonight:
                airings = data.mAiringsTonight;
                selectedButtonId = R.id.buttonTonight;
                break;
            case LateNight:
                airings = data.mAiringsLateNight;
                selectedButtonId = R.id.buttonLateNight;
                break;
            default:
                airings = null;
                break;
        }
        Button selectedButton = (Button) getView().findViewById(selectedButtonId);
        selectedButton.setTextColor(Color.WHITE);
        selectedButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.phone_haut_sub_selecteur));

        // One cell per channel in list order; a channel absent from the section map yields a null
        // value passed to the adapter.
        for (TVChannel channel : channels) {
            adapter.add(airings.get(channel));
        }


        // Set the timer to refresh the data in 60 sec, in place of one still pending
		mHandler.removeCallbacksAndMessages(null);
		mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fragment may be detached when the timer fires; without an activity the
                // loader is not restarted.
                if (getActivity() == null) {
                    return;
                }
                LoaderManager loaderManager = getLoaderManager();
                loaderManager.restartLoader(0, getArguments(), NowOnTVScreenFragment.this);
            }
        }, 60000);




        // Detection starts only once per fragment, while mSynchroScreen is still null, and only
        // when the config enables it and the session still asks for it. mapAiringsNow is assigned
        // above before this listener is registered.
        if (TVAppConfig.getInstance().isTDFFingerprintActive() && mSynchroScreen==null && FransatApplication.getSession().shouldStartTDF) {
            // SynchroScreen initialization
            try {
                mSynchroScreen = SynchroScreen.getInstance();
                mSynchroScreen.initWithId(getActivity().getApplicationContext(), "YOUR_SYNCHROSCREEN_CLIENT_ID", "live_prod", true);
                mSynchroScreen.setOnReturnResult(this);
                mSynchroScreen.start();
            } catch (ErrorException e) {
                e.printStackTrace();
            }

        }


	}

    @Override
    public void onLoaderReset(Loader<Data> loader) {
        // Clear the data from the adapter
        NowOnTVGridAdapter adapter = (NowOnTVGridAdapter)mGridView.getAdapter();
        // Cleared so the grid holds no airings from the loader's discarded data.
        adapter.clear();
    }

	@Override
	public void onStart() {
		super.onStart();
		// Detection stopped in onStop starts again while the session still asks for it.
		if( mSynchroScreen != null && FransatApplication.getSession().shouldStartTDF ) {
			try {
				mSynchroScreen.start();
			} catch (ErrorException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stop the synchro screen
		if( mSynchroScreen != null ) {
            try {
			    mSynchroScreen.stop();
		    } catch (ErrorException e) {
			    e.printStackTrace();
		    }
	    }

	}

	// TDF
	@Override
	public void synchroScreenDidSendLiveResult(SSDetectionLiveResult result) {
		Toast.makeText(getActivity(), "success "+result.getServiceName(), 3).show();

		// The detected service id is compared, ignoring case, with each fallback-lineup channel's
		// zapCode. The first match is used and ends the loop.
		for (TVChannel channel : TVChannelLineup.fallbackInstance().channels) {
			if (result.getServiceId().equalsIgnoreCase(String.valueOf(channel.zapCode))) {
				// The airing comes from the last Now data; a channel missing from that map has
				// nothing to show.
				TVProgramAiring airing = mapAiringsNow.get(channel);
				if (airing != null)
					displayRecordInfo(airing);
				try {
					// Detection stops on a match even when no airing is found. Clearing
					// shouldStartTDF keeps onStart, and onLoadFinished in a new fragment, from
					// starting it again.
					mSynchroScreen.stop();
				} catch (ErrorException e) {
					e.printStackTrace();
				}
				FransatApplication.getSession().shouldStartTDF = false;
				break;
			}
		}
	}

	@Override
	public void synchroScreenDidSendFileResult(SSDetectionFileResult result) {
	}

	// TDF
	@Override
	public void synchroScreenDidSendError(int errorCode, String errorMsg) {
		// Any reported error restarts detection by stopping and then starting it. A failure of
		// either call is only printed, so start runs even if stop throws.
		try {
			mSynchroScreen.stop();
		} catch (ErrorException e) {
			e.printStackTrace();
		}
		try {
			mSynchroScreen.start();
		} catch (ErrorException e) {
			e.printStackTrace();
		}
		
	}
	
	// TDF 
	private void displayRecordInfo(final TVProgramAiring airing) {
		
		SimpleDateFormat format = new SimpleDateFormat("HH':'mm");
		long startDate = airing.start;
		// start and runtime are multiplied by 1000 to build a Date, so they are in seconds; the
		// end is start plus runtime.
		long endDate = airing.start + airing.runtime;
		long currentTime = TimeHelper.now();
		
		
		String strStartDate = format.format(new Date(startDate*1000));
		String strEndDate = format.format(new Date(endDate*1000));
		
		final View txtViewInfoPlus = getView().findViewById(R.id.layoutTDFDetails);
		
		// titre
		TextView title = (TextView) txtViewInfoPlus.findViewById(R.id.programme_title);
		// logo chaine
		LogoView logo = (LogoView) txtViewInfoPlus.findViewById(R.id.logoViewDetail);
		if (logo!=null) {
			logo.setChannel(airing.channel);
		}
		// plus
		Button moreInfoButton = (Button) txtViewInfoPlus.findViewById(R.id.btn_plus);
		// The more-info and close buttons both re-lock the drawer and, on phones, hide the panel.
		// More-info also opens ProgramDetailsPopupActivity for this airing.
		moreInfoButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				if (!mIsTablet)
					txtViewInfoPlus.setVisibility(View.INVISIBLE);
				
				 if (airing!=null) {
						Intent intent = new Intent(getActivity(), ProgramDetailsPopupActivity.class);
						intent.putExtra("extraProgramAiring", airing);
						NowOnTVScreenFragment.this.startActivity(intent);
					}
				
				
			}
		});
		
		title.setText(airing.title);
		// type de prog
		TextView progType = (TextView) txtViewInfoPlus.findViewById(R.id.programme_type);
		progType.setText(airing.type.fullName);
		// close
		ImageView close = (ImageView) txtViewInfoPlus.findViewById(R.id.btn_close_tdf);
		close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				if (!mIsTablet)
					txtViewInfoPlus.setVisibility(View.INVISIBLE);
				

				
			}
		});
		
		
		TextView startTextView = (TextView) txtViewInfoPlus.findViewById(R.id.programme_start);
		startTextView.setText(strStartDate);
		
		TextView endTextView = (TextView) txtViewInfoPlus.findViewById(R.id.programme_end);
		endTextView.setText(strEndDate);
		

		
		final View progressView = txtViewInfoPlus.findViewById(R.id.frameTimeProgress);
		View frameView = txtViewInfoPlus.findViewById(R.id.frame);


		// TVPreview
		final TVArtworkImageView previewImageView = (TVArtworkImageView) txtViewInfoPlus.findViewById(R.id.imageViewPreview);
        // The preview width follows its laid-out height at 16:9, e.g. 180 high gives 320 wide. The
        // listener runs once, and the artwork is set in a posted runnable after this layout
        // callback returns.
        previewImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int h = previewImageView.getHeight();
                int w = 16*h/9;
                ViewGroup.LayoutParams layoutParams = previewImageView.getLayoutParams();
                layoutParams.width = w;
                previewImageView.setLayoutParams(layoutParams);

                previewImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                previewImageView.post(new Runnable() {
                    @Override
                    public void run() {
                        previewImageView.setArtwork(airing.preview,R.drawable.no_data_img);
                    }
                });
            }
        });


	
		
		// progress bar time
		if (currentTime>startDate && currentTime<endDate) {
			progressView.setVisibility(View.VISIBLE);
			
			ViewGroup.LayoutParams progressLayoutParams = progressView.getLayoutParams();
			ViewGroup.LayoutParams frameLayoutParams = frameView.getLayoutParams();
			
			if (mIsTablet) {
				
				// Tablet: 400 dp scaled by the elapsed fraction, e.g. 900 of 3600 seconds elapsed
				// gives a quarter of 400 dp.
				progressLayoutParams.width = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400, getResources().getDisplayMetrics())*(currentTime-startDate)/(endDate-startDate));
				Log.e("WIDTH", String.valueOf(progressLayoutParams.width));
			} else {
				Display display = getActivity().getWindowManager().getDefaultDisplay();
				int screenWidth = display.getWidth();
				
				// Phone: a quarter of the display width scaled by the elapsed fraction, e.g. a
				// width of 1080 gives 270, and 270*900/3600 = 67 after truncation.
				progressLayoutParams.width = (int)((screenWidth/4)*(currentTime-startDate)/(endDate-startDate));
				Log.e("WIDTH", String.valueOf(screenWidth/4));
			}
			
			progressView.setLayoutParams(progressLayoutParams);
			progressView.setBackgroundResource(R.color.tdf_time_progress);
		} else {
			progressView.setVisibility(View.INVISIBLE);
		} 
		
		
		// The close button or a closing drawer may have hidden the panel on phones, so it is made
		// visible again for each new result.
		if (txtViewInfoPlus.getVisibility() == View.INVISIBLE){
			txtViewInfoPlus.setVisibility(View.VISIBLE);
        }

        if (mIsTablet)
        	mDrawerLayout.openDrawer(Gravity.RIGHT);
        
	}

}
