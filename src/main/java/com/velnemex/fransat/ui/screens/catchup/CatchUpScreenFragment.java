/*
 * Builds a catch-up screen with a video area above four horizontal grids: recent clips (zapping),
 * audience rankings, buzz rankings and a selection. onCreateView inflates the layout and lets each
 * grid create its adapter on its first layout pass. It then starts three callback fetches and one
 * loader, and each result fills its grid on the main thread only after that grid's adapter exists.
 * Tapping a zapping cell plays its clip in a VideoFragment; tapping a cell in any other grid opens
 * ProgramDetailsPopupActivity with that airing. Full screen is entered and left from the video's
 * own button or, on phones, from orientation changes, and enableFullScreen saves the layout values
 * that disableFullScreen puts back.
 */
package com.velnemex.fransat.ui.screens.catchup;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.Callbacks;
import com.velnemex.fransat.model.TVChannelLineup;
import com.velnemex.fransat.model.TVProgramAiring;
import com.velnemex.fransat.model.TVProgramAiringExtended;
import com.velnemex.fransat.model.TVZapping;
import com.velnemex.fransat.ui.MainActivity;
import com.velnemex.fransat.ui.core.FontManager;
import com.velnemex.fransat.ui.core.ScreenFragment;
import com.velnemex.fransat.ui.popups.ProgramDetailsPopupActivity;
import com.velnemex.util.MapSort;
import com.velnemex.util.ui.VideoFragment;
import com.jess.ui.TwoWayAdapterView;
import com.jess.ui.TwoWayGridView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class CatchUpScreenFragment extends ScreenFragment implements LoaderManager.LoaderCallbacks<CatchUpScreenFragment.Data>{

	private static final String TAG = "CatchUpScreenFragment";

	/**
	 * Placeholder image in the video area, hidden by playVideo once a clip starts.
	 */
	private ImageView imageViewMediaZapping;

	/**
	 * These grids have no adapter until their first layout pass, so any code that fills them must
	 * wait until getAdapter() is non-null.
	 */
	private TwoWayGridView mZappingGridView;
	private TwoWayGridView mAudiencesGridView;
	private TwoWayGridView mBuzzGridView;
	private TwoWayGridView mSelectionGridView;

	/**
	 * Progress views, each hidden by its matching show method whatever the result is.
	 */
	private View mZappingLoadingView;
	private View mAudiencesLoadingView;
	private View mBuzzLoadingView;
	private View mSelectionLoadingView;
	/**
	 * Shown in place of a grid's content when its result is empty, or null for the zapping,
	 * audience and buzz grids.
	 */
	private TextView noZapping;
	private TextView noAudiences;
	private TextView noBuzz;
	private TextView noSelection;

	/**
	 * Copy of the last zapping list, scanned by date in showZapping.
	 */
	private List<TVZapping> listZap;

	/**
	 * Bound to the looper of the thread that creates the fragment; postWhenAdapterSet uses it to
	 * move callback results onto that thread.
	 */
	private Handler mHandler = new Handler();

	private RelativeLayout layoutScreenTopBar;

	private RelativeLayout relativeLayoutVideo;

	/**
	 * Section containers hidden in full screen and shown again when it ends.
	 */
	private RelativeLayout relativeLayoutZapping;
	private RelativeLayout relativeLayoutAudience;
	private RelativeLayout relativeLayoutBuzz;
	private RelativeLayout relativeLayoutSelection;

	/**
	 * Its top margin is zeroed in full screen and restored from topMarginLayoutScreenContent.
	 */
	private ScrollView layoutScreenContent;

	/**
	 * Current player, replaced on every playVideo call and removed in onDestroyView.
	 */
	public VideoFragment videoFragment;

	/**
	 * Guards enableFullScreen and disableFullScreen so each runs only on a real change of state
	 * and the saved values below are not overwritten.
	 */
	public boolean m_isFullScreen;

	/**
	 * Copy of the video container's params, taken just before entering full screen;
	 * relativeLayoutParams is the content view's own params object, which is changed in place.
	 */
	private LinearLayout.LayoutParams videoLayoutParams;
	private RelativeLayout.LayoutParams relativeLayoutParams;

	/**
	 * Video container padding, saved by enableFullScreen and restored by disableFullScreen.
	 */
	private int paddingRightRelativeLayoutVideo;
	private int paddingLeftRelativeLayoutVideo;
	private int paddingTopRelativeLayoutVideo;
	private int paddingBottomRelativeLayoutVideo;
	private int topMarginLayoutScreenContent;

	/**
	 * Adapter position of the highlighted zapping cell. Because it is static it is shared by every
	 * instance, and onCreateView resets it to 0 for each new view.
	 */
	public static int LAST_ZAP_CELL = 0;

	/**
	 * Type codes passed to CatchupAudBuzzSeleAdapter so the three ranking grids can be told apart.
	 */
	private int audienceType = 1;
	private int buzzType = 2;
	private int selectionType = 3;
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView;

		rootView = inflater.inflate(R.layout.fragment_screen_catchup, container, false);
		// Reset here because the static value may still hold a position from an earlier view of
		// this screen.
		LAST_ZAP_CELL=0;
		LinearLayout mainLinear= (LinearLayout) rootView.findViewById(R.id.layoutfocus);
		mainLinear.requestFocus();
		
		layoutScreenContent = (ScrollView)rootView.findViewById(R.id.layoutScreenContent);

		layoutScreenTopBar = (RelativeLayout)rootView.findViewById(R.id.layoutScreenTopBar);

		relativeLayoutVideo = (RelativeLayout)rootView.findViewById(R.id.layoutVideo);

		relativeLayoutZapping = (RelativeLayout)rootView.findViewById(R.id.layoutZapping);
		relativeLayoutAudience = (RelativeLayout)rootView.findViewById(R.id.layoutAudience);
		relativeLayoutBuzz= (RelativeLayout)rootView.findViewById(R.id.layoutBuzz);
		relativeLayoutSelection = (RelativeLayout)rootView.findViewById(R.id.layoutSelection);

		mZappingGridView = (TwoWayGridView) rootView.findViewById(R.id.zappingGridView);
		mAudiencesGridView = (TwoWayGridView) rootView.findViewById(R.id.audienceGridView);
		mBuzzGridView = (TwoWayGridView) rootView.findViewById(R.id.buzzGridView);
		mSelectionGridView = (TwoWayGridView) rootView.findViewById(R.id.selectionGridView);

		mZappingLoadingView = rootView.findViewById(R.id.zappingProgressBar);
		mAudiencesLoadingView = rootView.findViewById(R.id.audienceProgressBar);
		mBuzzLoadingView = rootView.findViewById(R.id.buzzProgressBar);
		mSelectionLoadingView = rootView.findViewById(R.id.selectionProgressBar);

		noZapping = (TextView) rootView.findViewById(R.id.zappingNoResult);
		noAudiences = (TextView) rootView.findViewById(R.id.audienceNoResult);
		noBuzz = (TextView) rootView.findViewById(R.id.buzzNoResult);
		noSelection = (TextView) rootView.findViewById(R.id.selectionNoResult);



		imageViewMediaZapping =(ImageView)rootView.findViewById(R.id.imageViewMediaZapping);



		FontManager.getInstance().setFont((ViewGroup)rootView, R.id.textViewScreenTitle, FontManager.FONT_HELVETICA_NEUE_BOLD);
		FontManager.getInstance().setFont((ViewGroup)rootView, R.id.textViewTitleZapping, FontManager.FONT_HELVETICA_NEUE_BOLD);
		FontManager.getInstance().setFont((ViewGroup)rootView, R.id.textViewTitleAudience, FontManager.FONT_HELVETICA_NEUE_BOLD);
		FontManager.getInstance().setFont((ViewGroup)rootView, R.id.textViewTitleBuzz, FontManager.FONT_HELVETICA_NEUE_BOLD);
		FontManager.getInstance().setFont((ViewGroup)rootView, R.id.textViewTitleSelection, FontManager.FONT_HELVETICA_NEUE_BOLD);
		FontManager.getInstance().setFont((ViewGroup)rootView, R.id.zappingNoResult, FontManager.FONT_HELVETICA_NEUE_BOLD);
		FontManager.getInstance().setFont((ViewGroup)rootView, R.id.audienceNoResult, FontManager.FONT_HELVETICA_NEUE_BOLD);
		FontManager.getInstance().setFont((ViewGroup)rootView, R.id.buzzNoResult, FontManager.FONT_HELVETICA_NEUE_BOLD);
		FontManager.getInstance().setFont((ViewGroup)rootView, R.id.selectionNoResult, FontManager.FONT_HELVETICA_NEUE_BOLD);




		// Cell size depends on the grid's measured height, which is known only after layout, so
		// the adapter is created in the first global layout callback.
		mZappingGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {

				Log.e(TAG, "::onCreateView:Zapping");

				if(mIsTablet){
					// A tablet zapping cell is a third of the grid height with a 16:9 width; a 300
					// px grid gives cells of 100 by 177 px (1600/9 rounded down).
					int baseHeight = mZappingGridView.getHeight()/3;
					int baseWidth = baseHeight*16/9;

					mZappingGridView.setAdapter(new CatchupTabletZappingAdapter(getActivity(), baseWidth, baseHeight));

				}else{
					// On phones a cell takes the full grid height with a 160:113 ratio; a 113 px
					// grid gives cells 160 px wide, and a 226 px grid gives 320 px.
					int baseHeight = mZappingGridView.getHeight();
					int baseWidth = baseHeight*160/113;

					mZappingGridView.setAdapter(new CatchupPhoneZappingAdapter(getActivity(), baseWidth, baseHeight));

				}

				// Removing the listener keeps later layout passes from installing a fresh, empty
				// adapter over the filled one.
				mZappingGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});

		mAudiencesGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {

				Log.e(TAG, "::onCreateView:Audiences");

				int baseHeight;
				int baseWidth;


				// Both branches use the full grid height; only the width ratio differs, 16:9 on
				// tablets and 160:113 on phones.
				if(mIsTablet){
					baseHeight = mAudiencesGridView.getHeight();
					baseWidth = baseHeight*16/9;
				}else{
					baseHeight = mAudiencesGridView.getHeight();
					baseWidth = baseHeight*160/113;

				}

				mAudiencesGridView.setAdapter(new CatchupAudBuzzSeleAdapter(getActivity(), baseWidth,baseHeight, audienceType ));

				mAudiencesGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});

		mBuzzGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {

				Log.e(TAG, "::onCreateView:Buzz");

				int baseHeight;
				int baseWidth;


				if(mIsTablet){
					baseHeight = mBuzzGridView.getHeight();
					baseWidth = baseHeight*16/9;
				}else{
					baseHeight = mBuzzGridView.getHeight();
					baseWidth = baseHeight*160/113;

				}

				mBuzzGridView.setAdapter(new CatchupAudBuzzSeleAdapter(getActivity(), baseWidth, baseHeight, buzzType ));

				mBuzzGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});

		mSelectionGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {

				Log.e(TAG, "::onCreateView:Selection");

				int baseHeight;
				int baseWidth;


				if(mIsTablet){
					baseHeight = mSelectionGridView.getHeight();
					baseWidth = baseHeight*16/9;
				}else{
					baseHeight = mSelectionGridView.getHeight();
					baseWidth = baseHeight*160/113;

				}

				mSelectionGridView.setAdapter(new CatchupAudBuzzSeleAdapter(getActivity(), baseWidth, baseHeight, selectionType ));

				mSelectionGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});

		// The video box is half the display width on tablets and the full width on phones, with a
		// 16:9 height; a tablet display 1280 px wide gives a 640 by 360 box.
		int mCurrentVideoWidth,mCurrentVideoHeight;

		if (mIsTablet)
		{

			mCurrentVideoWidth =((getActivity().getWindowManager().getDefaultDisplay().getWidth())/2);

		}
		else
		{
			mCurrentVideoWidth =(getActivity().getWindowManager().getDefaultDisplay().getWidth());
		}



		mCurrentVideoHeight = mCurrentVideoWidth*9/16;  

		// This local variable shadows the field, which stays null until enableFullScreen saves a
		// copy into it.
		LinearLayout.LayoutParams videoLayoutParams = new LinearLayout.LayoutParams(mCurrentVideoWidth, mCurrentVideoHeight);
		relativeLayoutVideo.setLayoutParams(videoLayoutParams);


		mZappingGridView.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id) {

				TVZapping zap =(TVZapping) mZappingGridView.getAdapter().getItem(position);

				// Turns the previous adapter position into a child index, because getChildAt
				// counts only visible children. With LAST_ZAP_CELL at 5 and the first visible
				// position at 3, the child is 2; it is reset only if it lies within the visible
				// span.
				int last_ZAP_CELL = Math.abs(LAST_ZAP_CELL-parent.getFirstVisiblePosition());

				if (last_ZAP_CELL <= parent.getLastVisiblePosition()-parent.getFirstVisiblePosition()) {
					// Tablets mark the selected cell with a highlighted date background and phones
					// with a visible play button; the previous cell is set back the same way.
					if (mIsTablet) {
						parent.getChildAt(last_ZAP_CELL).findViewById(R.id.textViewDate).setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_zapping));
					} else {
						parent.getChildAt(last_ZAP_CELL).findViewById(R.id.btn_revoir_play).setVisibility(View.GONE);
					}
					
				}

				// Stored before the new cell is marked, so the next tap clears this one.
				LAST_ZAP_CELL = position;
				
				TVZapping TVZappingElem = null;

				if (mIsTablet) {
					view.findViewById(R.id.textViewDate).setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_zapping_sel));

					// These casts depend on the adapter class chosen in the zapping layout
					// listener for the same mIsTablet value.
					TVZappingElem = ((CatchupTabletZappingAdapter)mZappingGridView.getAdapter()).getItem(position);
				
				} else {				
					view.findViewById(R.id.btn_revoir_play).setVisibility(View.VISIBLE);
					TVZappingElem = ((CatchupPhoneZappingAdapter)mZappingGridView.getAdapter()).getItem(position);
				}


				if (TVZappingElem != null)
					playVideo(Uri.parse(TVZappingElem.videoURL.toString()));


			}
		});



		// All three ranking grids behave the same way: the tapped airing is passed to
		// ProgramDetailsPopupActivity under extraProgramAiring, and a null item does nothing.
		mAudiencesGridView.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id) {
				TVProgramAiring airingElem = null;

				airingElem = ((CatchupAudBuzzSeleAdapter)mAudiencesGridView.getAdapter()).getItem(position);
				TVProgramAiring progAir = airingElem;

				if (progAir != null)
				{
					Intent myIntent = new Intent(getActivity(), ProgramDetailsPopupActivity.class);
					myIntent.putExtra("extraProgramAiring", progAir);
					startActivity(myIntent);
				}


			}
		});

		mBuzzGridView.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id) {
				TVProgramAiring airingElem = null;

				airingElem = ((CatchupAudBuzzSeleAdapter)mBuzzGridView.getAdapter()).getItem(position);
				TVProgramAiring progAir = airingElem;

				if (progAir != null)
				{
					Intent myIntent = new Intent(getActivity(), ProgramDetailsPopupActivity.class);
					myIntent.putExtra("extraProgramAiring", progAir);
					startActivity(myIntent);
				}


			}
		});

		mSelectionGridView.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id) {
				TVProgramAiring airingElem = null;

				airingElem = ((CatchupAudBuzzSeleAdapter)mSelectionGridView.getAdapter()).getItem(position);
				TVProgramAiring progAir = airingElem;

				if (progAir != null)
				{
					Intent myIntent = new Intent(getActivity(), ProgramDetailsPopupActivity.class);
					myIntent.putExtra("extraProgramAiring", progAir);
					startActivity(myIntent);
				}

			}
		});


		// All three fetches run their callbacks off the main thread in an unknown order. Each one
		// posts its result to the main thread, because the views can only be touched there.
		TVZapping.zappings(new Callbacks.ZappingsCallback(){
			@Override
			public void run(final List<TVZapping> zappings) {
				Log.d(TAG, "zappings: ");
				postWhenAdapterSet(mZappingGridView, new Runnable(){
					@Override
					public void run() {
						showZapping(zappings);
					}
				});
			}
		});

		// Audience values arrive as doubles keyed by airing, for the active channel lineup.
		TVProgramAiringExtended.lastPrimeAudience(TVChannelLineup.activeInstance(), new Callbacks.AudiencesCallback(){
			@Override
			public void run(final Map<TVProgramAiring, Double> dictionary) {
				Log.d(TAG, "lastPrimeAudience: ");

				postWhenAdapterSet(mAudiencesGridView, new Runnable(){
					@Override
					public void run() {
						showAudiences(dictionary);
					}
				});
			}
		});

		// Buzz values arrive as integers keyed by airing, also for the active lineup.
		TVProgramAiringExtended.last24HBuzz(TVChannelLineup.activeInstance(), new Callbacks.AiringMapCallback(){
			@Override
			public void run(final Map<TVProgramAiring, Integer> dictionary) {
				Log.d(TAG, "last24HBuzz: ");

				postWhenAdapterSet(mBuzzGridView, new Runnable(){
					@Override
					public void run() {
						showBuzz(dictionary);
					}
				});
			}
		});
		// The selection comes from loader 0 rather than from a callback, and LoaderManager
		// delivers it to onLoadFinished on the main thread.
		getLoaderManager().initLoader(0, getArguments(), this);
		return rootView;
	}

	/**
	 * Posts show to mHandler, which runs on the main thread; before the grid's first layout it
	 * waits for the adapter that the layout creates.
	 */
	private void postWhenAdapterSet(final TwoWayGridView grid, final Runnable show) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Re-posting the same runnable through the grid retries on a later pass; the
				// grid's layout listener sets the adapter, which ends the loop.
				if (grid.getAdapter() == null) {
					grid.post(this);
					return;
				}
				show.run();
			}
		});
	}

	/**
	 * Fills the zapping grid newest first and starts the newest clip; a null or empty list shows
	 * noZapping instead.
	 */
	public void showZapping(final List<TVZapping> zappings){


		mZappingLoadingView.setVisibility(View.GONE);

		if(zappings==null){

			noZapping.setVisibility(View.VISIBLE);

		}else{

			if(!(zappings.size()==0)){

				// Only the dates are sorted, and each date is then matched back to the zappings
				// that carry it.
				listZap = new ArrayList<TVZapping>();
				List<Long> datez = new ArrayList<Long>();
				for (int i=0;i<zappings.size();i++){

					Log.d(TAG, "   "+zappings.get(i));

					listZap.add(zappings.get(i));
					datez.add(zappings.get(i).date);
				}

				CatchupTabletZappingAdapter adapterTablet =null;
				CatchupPhoneZappingAdapter adapterPhone=null;

				if(mIsTablet)
					adapterTablet = (CatchupTabletZappingAdapter)mZappingGridView.getAdapter();
				else
					adapterPhone =(CatchupPhoneZappingAdapter) mZappingGridView.getAdapter();

				// Sorts in descending order: dates 10, 30, 20 become 30, 20, 10, so the zapping
				// dated 30 is added first and played.
				Collections.sort(datez, Collections.reverseOrder());		

				// Add zappings newest first; the newest one starts playing
				for (int i = 0; i < datez.size(); i++){

					// Each zapping whose date equals the current date is added, in list order.
					for (TVZapping elem : listZap){
						
						if(elem.date==(datez.get(i))){

							if(mIsTablet){
								adapterTablet.add(elem);
							}else{
								adapterPhone.add(elem);
							}

							// Only matches of the newest date start playback; playVideo needs the
							// activity, and getActivity returns null once the fragment is
							// detached.
							if(i==0){
								if (getActivity() != null)
									playVideo(Uri.parse(elem.videoURL.toString()));
							}
						}
					}
				}
			}else{
				noZapping.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Wraps each airing in a TVProgramAiringExtended that carries its audience value, and adds
	 * them in the iteration order of the map returned by MapSort.sortByComparator; a null or empty
	 * map shows noAudiences.
	 */
	public void showAudiences(Map<TVProgramAiring, Double> airingAudiences)
	{
		MapSort mapSort = new MapSort();


		mAudiencesLoadingView.setVisibility(View.GONE);

		if(airingAudiences==null){

			noAudiences.setVisibility(View.VISIBLE);

		}else{
			if(!(airingAudiences.size()==0)){
				airingAudiences = mapSort.sortByComparator(airingAudiences);

				CatchupAudBuzzSeleAdapter adapterTablet = (CatchupAudBuzzSeleAdapter)mAudiencesGridView.getAdapter();

				for (Map.Entry<TVProgramAiring, Double> entry : airingAudiences.entrySet())
				{
					Log.d(TAG, "   "+entry.getValue()+ " -> "+entry.getKey());

					TVProgramAiring elem = entry.getKey();

					TVProgramAiringExtended ee = new TVProgramAiringExtended(elem);

					ee.audience=entry.getValue();

					adapterTablet.add(ee);
				}

			}else{
				noAudiences.setVisibility(View.VISIBLE);
			}

		}

	}

	/**
	 * Follows the same flow as showAudiences, but stores the buzz count in buzz_twitter.
	 */
	public void showBuzz(Map<TVProgramAiring, Integer> airingBuzzTwitter)
	{
		MapSort mapSort = new MapSort();


		mBuzzLoadingView.setVisibility(View.GONE);

		if(airingBuzzTwitter==null){

			noBuzz.setVisibility(View.VISIBLE);

		}else{


			if(!(airingBuzzTwitter.size()==0)){
				airingBuzzTwitter = mapSort.sortByComparator(airingBuzzTwitter);
				CatchupAudBuzzSeleAdapter adapterTablet=(CatchupAudBuzzSeleAdapter)mBuzzGridView.getAdapter();

				for (Map.Entry<TVProgramAiring, Integer> entry : airingBuzzTwitter.entrySet())
				{
					Log.d(TAG, "   "+entry.getValue()+ " -> "+entry.getKey());

					TVProgramAiring elem = entry.getKey();

					TVProgramAiringExtended ee = new TVProgramAiringExtended(elem);

					ee.buzz_twitter=entry.getValue();


					adapterTablet.add(ee);
				}

			}
			else
			{
				noBuzz.setVisibility(View.VISIBLE);
			}

		}
	}

	/**
	 * Adds each airing in list order with no score attached; an empty list shows noSelection.
	 */
	public void showSelection(List<TVProgramAiring> dictionary)
	{

		mSelectionLoadingView.setVisibility(View.GONE);

		if(dictionary.size()==0){

			noSelection.setVisibility(View.VISIBLE);

		}else{

			CatchupAudBuzzSeleAdapter adapterTablet =(CatchupAudBuzzSeleAdapter) mSelectionGridView.getAdapter();

			for (TVProgramAiring progAir : dictionary)
			{
				Log.d(TAG, "   "+progAir.title + " -> "+progAir.editorialRating);

				TVProgramAiringExtended ee = new TVProgramAiringExtended(progAir);

				adapterTablet.add(ee);

			}

		}

	}

	@Override
	public void onStart() {
		super.onStart();
		if(!mIsTablet){
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	}

	/**
	 * Any existing video fragment is removed and a new one is placed in frameMediaZapping. Both
	 * transactions may follow onSaveInstanceState, when the zappings arrive after the user left,
	 * so they allow the state loss.
	 */
	public void playVideo(Uri videoUri){

		imageViewMediaZapping.setVisibility(View.GONE);

		FragmentManager fm = (getActivity()).getSupportFragmentManager();


		if (videoFragment!=null){
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(videoFragment);
			ft.setTransitionStyle(FragmentTransaction.TRANSIT_NONE);  
			ft.commitAllowingStateLoss();
		}

		// A new fragment is built for every clip, and its listener forwards the full-screen button
		// to enableFullScreen or disableFullScreen.
		videoFragment = VideoFragment.newInstance("", videoUri.toString(), true,true, mIsTablet,false);

		videoFragment.setOnFullScreenClickedListener(new VideoFragment.OnFullScreenClickListener() {
			@Override
			public void onFullScreenClicked(boolean isFullScreen) {
				if(isFullScreen){

					enableFullScreen();
				}
				else{

					disableFullScreen();
				}
			}
		});

		FragmentTransaction fragTrans = fm.beginTransaction();
		fragTrans.replace(R.id.frameMediaZapping,videoFragment);
		fragTrans.setTransitionStyle(FragmentTransaction.TRANSIT_NONE);  
		fragTrans.commitAllowingStateLoss();

		if(!mIsTablet){
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}

	}
	/**
	 * Result of CatchupSelectionLoader, carrying the airings that showSelection lists.
	 */
	public static class Data {

		public List<TVProgramAiring> mAllLast24HTTTAirings;
	}

	@Override
	public Loader<CatchUpScreenFragment.Data> onCreateLoader(int id, Bundle args) {


		return new CatchupSelectionLoader(getActivity());

	}

	@Override
	public void onLoadFinished(final Loader<CatchUpScreenFragment.Data> loader,
			final CatchUpScreenFragment.Data data) {

		// Before the grid's first layout, the selection waits for the adapter that it creates.
		if (mSelectionGridView.getAdapter() == null) {
			// Posts itself again with the same loader and data until the layout listener has set
			// the adapter.
			mSelectionGridView.post(new Runnable() {
				@Override
				public void run() {
					onLoadFinished(loader, data);
				}
			});
			return;
		}
		showSelection(data.mAllLast24HTTTAirings);	


	}

	@Override
	public void onLoaderReset(Loader<CatchUpScreenFragment.Data> loader) {
		// Only logs; items already added stay in the selection grid.
		Log.i(TAG, "::onLoaderReset:");


	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Only phones switch on rotation; tablets change only through the video's full-screen
		// button.
		if(!mIsTablet){

			if(newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE){
				enableFullScreen();
			}else{
				disableFullScreen();
			}
		}
	}

	/**
	 * Saves the current video layout params, padding and content top margin before overwriting
	 * them, so disableFullScreen can restore them. Once in full screen, a second call keeps the
	 * saved originals.
	 */
	public void enableFullScreen(){
		if (m_isFullScreen)
			return;

		((MainActivity)getActivity()).setTopBarVisibility(View.GONE);
		m_isFullScreen = true;

		layoutScreenTopBar.setVisibility(View.GONE);
		relativeLayoutZapping.setVisibility(View.GONE);
		relativeLayoutAudience.setVisibility(View.GONE);
		relativeLayoutBuzz.setVisibility(View.GONE);
		relativeLayoutSelection.setVisibility(View.GONE);

		// Full screen uses the whole display size; for example, a 1920 by 1080 landscape display
		// gives a 1920 by 1080 video box.
		int mCurrentVideoWidth =(getActivity().getWindowManager().getDefaultDisplay().getWidth());
		int mCurrentVideoHeight =(getActivity().getWindowManager().getDefaultDisplay().getHeight());


		// Copy stored in the field for disableFullScreen; the local variable on the next line
		// shadows it.
		videoLayoutParams =new LinearLayout.LayoutParams(relativeLayoutVideo.getLayoutParams());

		LinearLayout.LayoutParams videoLayoutParams = new LinearLayout.LayoutParams(mCurrentVideoWidth, mCurrentVideoHeight);
		relativeLayoutVideo.setLayoutParams(videoLayoutParams);


		// Padding is read before it is cleared, so the saved values are the layout's own.
		paddingRightRelativeLayoutVideo = relativeLayoutVideo.getPaddingRight();
		paddingLeftRelativeLayoutVideo = relativeLayoutVideo.getPaddingLeft();
		paddingTopRelativeLayoutVideo = relativeLayoutVideo.getPaddingTop();
		paddingBottomRelativeLayoutVideo = relativeLayoutVideo.getPaddingBottom();


		relativeLayoutVideo.setPadding(0,0,0,0);


		relativeLayoutVideo.setBackgroundColor(Color.BLACK);


		// This is the same object as the content view's params, changed in place and set again;
		// disableFullScreen writes the saved margin back into it.
		relativeLayoutParams = (RelativeLayout.LayoutParams)layoutScreenContent.getLayoutParams();
		topMarginLayoutScreenContent = relativeLayoutParams.topMargin;
		relativeLayoutParams.topMargin=0;
		layoutScreenContent.setLayoutParams(relativeLayoutParams);

	}

	/**
	 * Restores the values saved by enableFullScreen; out of full screen there is nothing to
	 * restore.
	 */
	public void disableFullScreen(){
		if (!m_isFullScreen)
			return;

		((MainActivity)getActivity()).setTopBarVisibility(View.VISIBLE);
		m_isFullScreen = false;


		layoutScreenTopBar.setVisibility(View.VISIBLE);
		relativeLayoutZapping.setVisibility(View.VISIBLE);
		relativeLayoutAudience.setVisibility(View.VISIBLE);
		relativeLayoutBuzz.setVisibility(View.VISIBLE);
		relativeLayoutSelection.setVisibility(View.VISIBLE);

		// Puts back the copy saved on entry. The m_isFullScreen check stops this method from
		// running before enableFullScreen has filled the field, so it is not null here.
		relativeLayoutVideo.setLayoutParams(videoLayoutParams);

		relativeLayoutVideo.setPadding(paddingLeftRelativeLayoutVideo,paddingTopRelativeLayoutVideo,paddingRightRelativeLayoutVideo,paddingBottomRelativeLayoutVideo);
		// Clears the black background set on entry.
		relativeLayoutVideo.setBackgroundDrawable(null);


		relativeLayoutParams.topMargin=topMarginLayoutScreenContent;
		layoutScreenContent.setLayoutParams(relativeLayoutParams);
	}

	public boolean isFullScreen(){
		return m_isFullScreen;
	}

	/**
	 * The video sits in the activity's fragment manager inside this screen's view, so it goes with
	 * the screen.
	 */
	@Override
	public void onDestroyView() {
		if (videoFragment != null) {
			getActivity().getSupportFragmentManager().beginTransaction().remove(videoFragment).commitAllowingStateLoss();
			// Cleared so that a later playVideo call on a new view does not try to remove this
			// fragment again.
			videoFragment = null;
		}
		super.onDestroyView();
	}
}
