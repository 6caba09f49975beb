/*
 * Shows, for a chosen time slot, how many channels have an airing in each of ten programme
 * categories, drawn as boxes that grow with their share of the channel lineup, and lets the user
 * open one category into a grid of its airings. Section buttons set mCurrentSection and restart
 * loader 0. onLoadFinished then takes the matching map from Data, parseNewAirings buckets and
 * sorts it into mAiringsMap, and the phone or tablet sizing method resizes the boxes. The first
 * load starts only after the container has been laid out, because sizing reads view dimensions.
 * Tapping a non-empty box zooms the container away and the grid in through two AnimationSets kept
 * in fields, and onBackPressed replays both backwards.
 */
package com.velnemex.fransat.ui.screens.alltypes;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVChannel;
import com.velnemex.fransat.model.TVChannelLineup;
import com.velnemex.fransat.model.TVProgramAiring;
import com.velnemex.fransat.ui.core.FontManager;
import com.velnemex.fransat.ui.core.ScreenFragment;
import com.velnemex.fransat.ui.popups.ProgramDetailsPopupActivity;
import com.velnemex.fransat.ui.screens.nowontv.NowOnTVGridAdapter;
import com.velnemex.fransat.util.TimeHelper;
import com.jess.ui.TwoWayAdapterView;
import com.jess.ui.TwoWayGridView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the loader callbacks itself, so every initLoader or restartLoader call with id 0
 * passes this fragment and results arrive in onLoadFinished.
 */
public class AllTypesScreenFragment extends ScreenFragment implements LoaderManager.LoaderCallbacks<AllTypesScreenFragment.Data> {
	
	/**
	 * Time slot being shown; each value selects one map in Data and one selector button in
	 * onLoadFinished.
	 */
	private enum Section {
		Now,
		Next,
		Tonight,
		LateNight
	}
	
	private static final String TAG = "AllTypesScreenFragment";
	
	/**
	 * Duration in milliseconds shared by the box resize animations and both zoom animation sets.
	 */
	private static final int ANIMATION_DURATION = 700;
	
	/**
	 * When non-null, a 2 × 5 table of counts indexed like mItemViewHolders that replaces the real
	 * airing counts in both sizing methods.
	 */
	private static final int[][] sDebugValues = null;
	
	/**
	 * Overwritten in onCreateView from the time of day before the first load, so this value only
	 * stands until the view is created.
	 */
	private Section mCurrentSection = Section.Now;
	
	private View mViewContainer;
	private TwoWayGridView mGridView;
	private ProgressBar mProgressBar;
	/**
	 * Indexed [row][column], 2 rows of 5; every loop in this class hard-codes those bounds, so
	 * changing the number of boxes means changing all of them.
	 */
	private ItemViewHolder[][] mItemViewHolders;
	
	/**
	 * Keyed by category id, one list per holder; the lists are created once in onCreateView and
	 * afterwards only cleared and refilled, so get() on any holder's category returns a list.
	 */
	private Map<Integer, List<TVProgramAiring>> mAiringsMap;
	
	/**
	 * True while the category grid covers the screen; it decides whether a load makes the
	 * container visible, whether resizes animate, and whether back is consumed.
	 */
	private boolean mDetailsShown;
	/**
	 * Both sets are built in the same tap handler that sets mDetailsShown, so they are non-null
	 * whenever onBackPressed replays them.
	 */
	private AnimationSet mAnimation;
	private AnimationSet mDetailsAnimation;
	/**
	 * Category id of the box whose grid is open; parseNewAirings uses it to refill the grid when a
	 * load arrives while details are shown.
	 */
	private int mCurrentDetailCategory;
	
	//=============================================================================
	// Fragment overrides
	//=============================================================================
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Starts with the summary boxes on screen rather than the grid.
		mDetailsShown = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_screen_alltypes, container, false);
		
		FontManager.getInstance().setFont((ViewGroup)contentView, R.id.textViewScreenTitle, FontManager.FONT_HELVETICA_NEUE_BOLD);
		
		Button buttonNow = (Button)contentView.findViewById(R.id.buttonNow);
		buttonNow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mCurrentSection != Section.Now) {
					mCurrentSection = Section.Now;
					// restartLoader forces a fresh load for the new section; a click on the
					// section already active is ignored, so it triggers no reload.
					getLoaderManager().restartLoader(0, getArguments(), AllTypesScreenFragment.this);
				}
			}
		});
		// All selectors start grey; onLoadFinished later whitens the one matching mCurrentSection.
		buttonNow.setTextColor(Color.GRAY);
		FontManager.getInstance().setFont(buttonNow, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
		
		Button buttonNext = (Button)contentView.findViewById(R.id.buttonNext);
		buttonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mCurrentSection != Section.Next) {
					mCurrentSection = Section.Next;
					getLoaderManager().restartLoader(0, getArguments(), AllTypesScreenFragment.this);
				}
			}
		});
		buttonNext.setTextColor(Color.GRAY);
		FontManager.getInstance().setFont(buttonNext, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
		
		Button buttonTonight = (Button)contentView.findViewById(R.id.buttonTonight);
		buttonTonight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mCurrentSection != Section.Tonight) {
					mCurrentSection = Section.Tonight;
					getLoaderManager().restartLoader(0, getArguments(), AllTypesScreenFragment.this);
				}
			}
		});
		buttonTonight.setTextColor(Color.GRAY);
		FontManager.getInstance().setFont(buttonTonight, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
		
		Button buttonLateNight = (Button)contentView.findViewById(R.id.buttonLateNight);
		buttonLateNight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mCurrentSection != Section.LateNight) {
					mCurrentSection = Section.LateNight;
					getLoaderManager().restartLoader(0, getArguments(), AllTypesScreenFragment.this);
				}
			}
		});
		buttonLateNight.setTextColor(Color.GRAY);
		FontManager.getInstance().setFont(buttonLateNight, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
		
		// Each holder binds one box's title, count and shape views to a category id; these ids are
		// matched against airing.type.categoryId in parseNewAirings.
		mItemViewHolders = new ItemViewHolder[][] {
			{
				new ItemViewHolder(contentView, R.id.textViewMagazineTitle, R.id.textViewMagazineCount, R.id.layoutMagazine, 10),
				new ItemViewHolder(contentView, R.id.textViewTeensTitle, R.id.textViewTeensCount, R.id.layoutTeens, 11),
				new ItemViewHolder(contentView, R.id.textViewInfoTitle, R.id.textViewInfoCount, R.id.layoutInfo, 21),
				new ItemViewHolder(contentView, R.id.textViewEntertainmentTitle, R.id.textViewEntertainmentCount, R.id.layoutEntertainment, 14),
				new ItemViewHolder(contentView, R.id.textViewMusicTitle, R.id.textViewMusicCount, R.id.layoutMusic, 13),
			},
			{
				new ItemViewHolder(contentView, R.id.textViewTVShowTitle, R.id.textViewTVShowCount, R.id.layoutTVShow, 3),
				new ItemViewHolder(contentView, R.id.textViewFilmTitle, R.id.textViewFilmCount, R.id.layoutFilm, 1),
				new ItemViewHolder(contentView, R.id.textViewSportTitle, R.id.textViewSportCount, R.id.layoutSport, 19),
				new ItemViewHolder(contentView, R.id.textViewGameTitle, R.id.textViewGameCount, R.id.layoutGame, 12),
				new ItemViewHolder(contentView, R.id.textViewCultureTitle, R.id.textViewCultureCount, R.id.layoutCulture, 5),
			},
		};
		
		// Every category gets its own empty list up front, so parseNewAirings can clear and append
		// without creating lists.
		mAiringsMap = new HashMap<>();
		for (int y = 0; y < 2; y++) {
			for (int x = 0; x < 5; x++) {
				mAiringsMap.put(mItemViewHolders[y][x].category, new ArrayList<TVProgramAiring>());
			}
		}
		
		for (int y = 0; y < 2; y++) {
			for (int x = 0; x < 5; x++) {
				ItemViewHolder viewHolder = mItemViewHolders[y][x];
				// The holder is stored as the tag so the single shared mOnItemClickListener can
				// tell which box was tapped.
				viewHolder.shape.setTag(viewHolder);
				viewHolder.shape.setOnClickListener(mOnItemClickListener);
			}
		}
		
		mProgressBar = (ProgressBar)contentView.findViewById(R.id.progressBar);
		// The spinner stays up until onLoadFinished hides it.
		mProgressBar.setVisibility(View.VISIBLE);
		
		// Il faut utiliser un OnGlobalLayoutListener afin d'attendre que la taille de l'élément soit définie.
		// A ce moment là seulement il est possible de calculer sa surface et par conséquent déterminer la
		// la surface des items inclus.
		mViewContainer = contentView.findViewById(R.id.layoutContainer);
		// INVISIBLE, unlike GONE, still takes part in layout, so the container has a real size
		// when the listener below fires.
		mViewContainer.setVisibility(View.INVISIBLE);
		mViewContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removed first so the loader is initialised once, not again on later layout
				// passes such as those caused by box resizes.
				mViewContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				
				Log.d(TAG, "Container: " + mViewContainer.getWidth() + ", " + mViewContainer.getHeight());
				for (int y = 0; y < 2; y++) {
					for (int x = 0; x < 5; x++) {
						ItemViewHolder viewHolder = mItemViewHolders[y][x];
						Log.d(TAG, "Title: " + viewHolder.title.getWidth() + ", " + viewHolder.title.getHeight());
						Log.d(TAG, "Count: " + viewHolder.count.getWidth() + ", " + viewHolder.count.getHeight());
						Log.d(TAG, "Shape: " + viewHolder.shape.getWidth() + ", " + viewHolder.shape.getHeight());
					}
				}
				
				// Loading starts here because the sizing methods called from onLoadFinished divide
				// by container and content sizes, which are zero before layout.
				getLoaderManager().initLoader(0, getArguments(), AllTypesScreenFragment.this);
			}
		});
	
		// Before 21:00, default to Tonight and display the evening buttons; afterwards default to Now and hide them.
		long currentTime = TimeHelper.now();
		// 75600 seconds is 21 × 3600, so this compares against 21:00 after the start of the day
		// given by TimeHelper.
		if (currentTime >= TimeHelper.startOfDay(currentTime) + 75600) {
			// After 21:00
			mCurrentSection = Section.Now;
			contentView.findViewById(R.id.buttonTonight).setVisibility(View.GONE);
			contentView.findViewById(R.id.buttonLateNight).setVisibility(View.GONE);
		} else {
			// Before 21:00
			mCurrentSection = Section.Tonight;
			contentView.findViewById(R.id.buttonTonight).setVisibility(View.VISIBLE);
			contentView.findViewById(R.id.buttonLateNight).setVisibility(View.VISIBLE);
		}
		
		// Grid programs
		mGridView = (TwoWayGridView)contentView.findViewById(R.id.gridView);
		mGridView.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id) {
				// Positions map to airings in the adapter; a null item opens nothing.
				TVProgramAiring tvProgramAiring = (TVProgramAiring) mGridView.getAdapter().getItem(position);
				if (tvProgramAiring != null) {
					Intent intent = new Intent(getActivity(), ProgramDetailsPopupActivity.class);
					// The whole airing object travels as an extra, so TVProgramAiring has to be
					// Parcelable or Serializable for putExtra to accept it.
					intent.putExtra("extraProgramAiring", tvProgramAiring);
					startActivity(intent);
				}
			}
		});
		mGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int width = mGridView.getWidth();
				int height = mGridView.getHeight();
				
				int columnWidth, columnHeight;
				// Tablet gives three rows of 16:9 cells, e.g. a grid 900 px high gives 300 px rows
				// and 300 × 16 / 9 = 533 px columns.
				if (mIsTablet) {
					columnHeight = height/3;
					columnWidth = columnHeight * 16 / 9;
				} else {
					// Phone gives two columns with a 160:113 aspect, e.g. 720 px wide gives 360 px
					// columns and 360 × 113 / 160 = 254 px rows.
					columnWidth = width/2;
					columnHeight = columnWidth * 113 / 160;
				}
				
				// The adapter is created once here with the computed cell size; the tap handler
				// and parseNewAirings only clear and refill it.
				mGridView.setAdapter(new NowOnTVGridAdapter(getActivity(), columnWidth, columnHeight));
				mGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				// The grid stays hidden until a category box is tapped.
				mGridView.setVisibility(View.GONE);
			}
		});
		
		Button buttonCloseDetails = (Button)contentView.findViewById(R.id.buttonCloseDetails);
		buttonCloseDetails.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// If the details buttons is pressed it is the same as pressing back.
				onBackPressed();
			}
		});
		FontManager.getInstance().setFont(buttonCloseDetails, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
		
		return contentView;
	}
	
	//=============================================================================
	// ScreenFragment overrides
	//=============================================================================
	
	@Override
	public boolean onBackPressed() {
		// If detail grid is shown, animate it and hide it and show airings.
		if (mDetailsShown) {
			// Clearing the listener drops the forward end callback, which would otherwise set the
			// container GONE again when the reversed zoom finishes.
			mAnimation.setAnimationListener(null);
			// Reusing the forward set with a reversing interpolator plays the zoom backwards, so
			// the container shrinks back onto the tapped box.
			mAnimation.setInterpolator(new ReverseInterpolator());
			
			// Must be made visible before starting, since the forward animation left it GONE.
			mViewContainer.setVisibility(View.VISIBLE);
			mViewContainer.startAnimation(mAnimation);
			
			Button buttonCloseDetails = (Button) getView().findViewById(R.id.buttonCloseDetails);
			buttonCloseDetails.setVisibility(View.GONE);
			mDetailsShown = false;
			
			// The grid is hidden only once its reversed zoom ends, so it stays drawn while it
			// shrinks back into the box.
			mDetailsAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					mGridView.setVisibility(View.GONE);
				}
			});
			mDetailsAnimation.setInterpolator(new ReverseInterpolator());
			mGridView.startAnimation(mDetailsAnimation);

			// Returning true reports the press as handled; when no grid is open, the
			// ScreenFragment default decides instead.
			return true;
		}
		
		return super.onBackPressed();
	}
	
	//=============================================================================
	// LoaderCallbacks<Data>
	//=============================================================================
	
	@Override
	public Loader<Data> onCreateLoader(int id, Bundle args) {
		// id and args are ignored; every load builds a new AllTypesLoader whose Data result
		// carries one map per section.
		return new AllTypesLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<Data> loader, Data data) {
		// While the grid is open the container stays GONE behind it; onBackPressed makes it
		// visible again.
		if (!mDetailsShown) {
			mViewContainer.setVisibility(View.VISIBLE);
		}
		mProgressBar.setVisibility(View.INVISIBLE);
		
		TVChannelLineup.activeInstance();
		
		// Deselect all lineup selectors.
		for (int id : Arrays.asList(R.id.buttonNow, R.id.buttonNext, R.id.buttonTonight, R.id.buttonLateNight)) {
			Button button = (Button)getView().findViewById(id);
			button.setTextColor(Color.GRAY);
			button.setBackgroundDrawable(getResources().getDrawable(R.drawable.item_background_holo_dark));
		}
		
		// Select new lineup selector.
		int buttonId = 0;
		// Only the map for mCurrentSection is used; the other maps in Data are ignored for this
		// load.
		switch (mCurrentSection) {
		case Now:
			buttonId = R.id.buttonNow;
			Map<TVChannel, TVProgramAiring> airings1 = data.mAiringsNow;
			parseNewAirings(data.mAiringsNow);
			break;
		case Next:
			buttonId = R.id.buttonNext;
			Map<TVChannel, TVProgramAiring> airings2 = data.mAiringsNext;
			parseNewAirings(data.mAiringsNext);
			break;
		case Tonight:
			buttonId = R.id.buttonTonight;
			Map<TVChannel, TVProgramAiring> airings3 = data.mAiringsTonight;
			parseNewAirings(data.mAiringsTonight);
			break;
		case LateNight:
			buttonId = R.id.buttonLateNight;
			Map<TVChannel, TVProgramAiring> airings4 = data.mAiringsLateNight;
			parseNewAirings(data.mAiringsLateNight);
			break;
		}
		
		// buttonId is always set here because the switch covers all four Section values.
		Button selectedButton = (Button)getView().findViewById(buttonId);
		selectedButton.setTextColor(Color.WHITE);
		selectedButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.phone_haut_sub_selecteur));
		
		// Tablet lays boxes out in rows and phone in columns; both also refresh each box's count
		// text and enabled state.
		if (mIsTablet) {
			updateItemShapeSizes_Tablet();
		} else {
			updateItemShapeSizes_Phone();
		}
	}

	@Override
	public void onLoaderReset(Loader<Data> loader) {}
	
	//=============================================================================
	// Private methods
	//=============================================================================
	
	private void parseNewAirings(Map<TVChannel, TVProgramAiring> newAirings) {
		// Clear current airings map.
		for (int y = 0; y < 2; y++) {
			// Rebuilds mAiringsMap from one section's channel-to-airing map: empty every category
			// list, bucket each airing by its type's category id, sort each bucket by channel zap
			// code, then refill the open grid if there is one.
			for (int x = 0; x < 5; x++) {
				mAiringsMap.get(mItemViewHolders[y][x].category).clear();
			}
		}
		
		// For each channel list its airing in the corresponding section (indexed by type).
		for (TVProgramAiring airing : newAirings.values()) {
			// An airing whose category id belongs to none of the ten boxes finds no list and is
			// dropped, so it counts toward no box.
			List<TVProgramAiring> airings = mAiringsMap.get(airing.type.categoryId);
			if (airings != null) {
				airings.add(airing);
			}
		}
		
		// Sort each airing list.
		for (int y = 0; y < 2; y++) {
			for (int x = 0; x < 5; x++) {
				// Sorted by ascending zap code; an airing without a channel is ordered as zap code
				// 0.
				Collections.sort(mAiringsMap.get(mItemViewHolders[y][x].category),
					new Comparator<TVProgramAiring>() {
						@Override
						public int compare(TVProgramAiring lhs, TVProgramAiring rhs) {
							int lhsZapCode = (lhs.channel != null) ? lhs.channel.zapCode : 0;
							int rhsZapCode = (rhs.channel != null) ? rhs.channel.zapCode : 0;
							return lhsZapCode - rhsZapCode;
						}
					}
				);
			}
		}
		
		// When a load arrives while a grid is open, the grid is refilled from the newly sorted
		// list of the same category.
		if (mDetailsShown) {
			// Update the grid view.
			NowOnTVGridAdapter gridAdapter = (NowOnTVGridAdapter) mGridView.getAdapter();
			
			gridAdapter.clear();
			for (TVProgramAiring programAiring : mAiringsMap.get(mCurrentDetailCategory)) {
				gridAdapter.add(programAiring);
			}
		}
	}
	
	//=========================================================================
	// ItemViewHolder
	//=========================================================================
	
	private class ItemViewHolder {
		/**
		 * One category box: title label, count label, resizable shape and the category id it
		 * counts.
		 */
		TextView title;
		TextView count;
		View shape;
		int category;
		
		ItemViewHolder(View view, int titleId, int countId, int shapeId, int category) {
			title = (TextView)view.findViewById(titleId);
			count = (TextView)view.findViewById(countId);
			shape = view.findViewById(shapeId);
			this.category = category;
			
			// Fonts are applied at construction, so mIsTablet must already be set when
			// onCreateView builds the holders.
			if (mIsTablet) {
				FontManager.getInstance().setFont(title, FontManager.FONT_HELVETICA_NEUE_BOLD);
				FontManager.getInstance().setFont(count, FontManager.FONT_HELVETICA_NEUE_BOLD);
			} else {
				FontManager.getInstance().setFont(title, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
				FontManager.getInstance().setFont(count, FontManager.FONT_HELVETICA_NEUE_BOLD);
			}
			
		}
	}
	
	//=========================================================================
	// Data
	//=========================================================================
	
	public static class Data {
		/**
		 * Each map holds, per channel, that channel's airing for the section; onLoadFinished reads
		 * only the one matching mCurrentSection.
		 */
		public Map<TVChannel, TVProgramAiring> mAiringsNow;
		public Map<TVChannel, TVProgramAiring> mAiringsNext;
		public Map<TVChannel, TVProgramAiring> mAiringsTonight;
		public Map<TVChannel, TVProgramAiring> mAiringsLateNight;
	}
	
	/**
	 * Maps the eased value f to |1 − f|, so an animation runs from its end state back to its start
	 * with the same easing: input 0 gives 1 and input 1 gives 0.
	 */
	private static class ReverseInterpolator extends AccelerateDecelerateInterpolator {
		@Override
	    public float getInterpolation(float input) {
	        return Math.abs(1.0f - super.getInterpolation(input));
	    }
	}
	
	/**
	 * Animates a view's layout width and height linearly between the layout params at construction
	 * and the targets, e.g. going from 100 to 200 px wide, interpolated time 0.5 gives 150 px.
	 */
	private class ChangeSizeAnimation extends Animation {
		int wFrom, wTo, hFrom, hTo;
		View view;
		
		ChangeSizeAnimation(View view, int wTo, int hTo) {
			// The start size is captured here at construction, not when the animation starts
			// running.
			ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
			 
	        this.wFrom = layoutParams.width;
	        this.wTo = wTo;
	        
	        this.hFrom = layoutParams.height;
	        this.hTo = hTo;
	 
	        this.view = view;
		}
		
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation transformation) {
			ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.width = this.wFrom + (int)((this.wTo - this.wFrom) * interpolatedTime);
            layoutParams.height = this.hFrom + (int)((this.hTo - this.hFrom) * interpolatedTime);
            // Setting the params on every frame requests a new layout, which is why
            // willChangeBounds returns true.
            view.setLayoutParams(layoutParams);
		}
		
		@Override
        public boolean willChangeBounds() {
            return true;
        }
	}
	
	private void updateItemShapeSizes_Phone() {
		// 4 dp converted to pixels for the current density, e.g. 8 px at density 2.
		final int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		
		// Each row of mItemViewHolders is treated as a column: item heights stack within it and
		// the widest item sets its width.
		int[] columnHeights = new int[2];
		int[] columnWidths = { 0, 0 };
		int[] columnMaxWidthItem = { -1, -1 };
		
		Point[][] desiredSizes = new Point[2][5];
		for (int y = 0; y < 2; y++) {
			for (int x = 0; x < 5; x++) {
				List<TVProgramAiring> airings = mAiringsMap.get(mItemViewHolders[y][x].category);
				
				float ratio;
				if (sDebugValues != null) {
					ratio = sDebugValues[y][x]/(float)TVChannelLineup.activeInstance().channels.size();
				} else {
					// Share of the lineup's channels that have an airing in this category, e.g. 30
					// of 120 channels gives 0.25.
					ratio = airings.size()/(float)TVChannelLineup.activeInstance().channels.size();
				}
				
				// The base 50 keeps empty categories visible; e.g. ratio 0.25 gives 0.25 × 600 +
				// 50 = 200 units before scaling.
				int itemHeight = (int)(ratio * 600) + 50;
				
				columnHeights[y] += itemHeight;
				
				// Width follows the content view's aspect ratio, e.g. height 200 in a 720 × 1280
				// content view gives 720 × 200 / 1280 = 112.
				int itemWidth = getContentView().getWidth() * itemHeight / getContentView().getHeight();
				if (itemWidth > columnWidths[y]) {
					columnWidths[y] = itemWidth;
					columnMaxWidthItem[y] = x;
				}
				
				desiredSizes[y][x] = new Point(itemWidth, itemHeight);
			}
		}
		
		// Scales the taller column to fill the container height, e.g. column sums of 1000 and 800
		// in a 900 px container give 0.9.
		float scale = mViewContainer.getHeight()/(float)Math.max(columnHeights[0], columnHeights[1]);
		
		columnWidths[0] = (int)(columnWidths[0] * scale);
		columnWidths[1] = (int)(columnWidths[1] * scale);
		
		// If the wider scaled column would overflow half the container less the margin, scale
		// shrinks again so both columns fit side by side, e.g. 400 px wide in a 720 px container
		// with an 8 px margin multiplies scale by 352 / 400 = 0.88.
		if (columnWidths[0] > columnWidths[1]) {
			if (columnWidths[0] > mViewContainer.getWidth()/2 - margin) {
				scale *= (mViewContainer.getWidth()/2 - margin) / (float)columnWidths[0];
			}
		} else {
			if (columnWidths[1] > mViewContainer.getWidth()/2 - margin) {
				scale *= (mViewContainer.getWidth()/2 - margin) / (float)columnWidths[1];
			}
		}
		
		for (int y = 0; y < 2; y++) {
			for (int x = 0; x < 5; x++) {
				Point desiredSize = desiredSizes[y][x];
				
				ItemViewHolder holder = mItemViewHolders[y][x];
				
				// The title's height is taken off each box so box and title together stay within
				// the scaled share; width is then recomputed to keep the content aspect.
				int itemHeight = (int)(desiredSize.y * scale) - holder.title.getHeight();
				int itemWidth = getContentView().getWidth() * itemHeight / getContentView().getHeight();
				desiredSize.set(itemWidth, itemHeight);
				
				// Resizes animate only while the boxes are on screen; behind the open grid the new
				// size is applied at once.
				if (!mDetailsShown) {
					ChangeSizeAnimation animation = new ChangeSizeAnimation(holder.shape, desiredSize.x, desiredSize.y);
					animation.setDuration(ANIMATION_DURATION);
					holder.shape.startAnimation(animation);
				} else {
					ViewGroup.LayoutParams layoutParams = holder.shape.getLayoutParams();
					layoutParams.width = desiredSize.x;
					layoutParams.height = desiredSize.y;
					holder.shape.setLayoutParams(layoutParams);
				}
				
				// Empty categories are disabled so they cannot be tapped, and the label shows the
				// raw airing count.
				holder.shape.setEnabled(mAiringsMap.get(holder.category).size() > 0);
				holder.count.setText("" + mAiringsMap.get(holder.category).size());
			}
		}
	}
	
	private void updateItemShapeSizes_Tablet() {
		final int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		
		// Tablet mirror of the phone layout: each holder row is laid out horizontally, widths
		// stack within it and the tallest item sets its height.
		int[] rowWidths = new int[2];
		int[] rowHeights = new int[] { 0, 0 };
		int[] rowMaxHeightItem = { -1, -1 };
		
		Point[][] desiredSizes = new Point[2][5];
		for (int y = 0; y < 2; y++) {
			for (int x = 0; x < 5; x++) {
				List<TVProgramAiring> airings = mAiringsMap.get(mItemViewHolders[y][x].category);
				
				float ratio;
				if (sDebugValues != null) {
					ratio = sDebugValues[y][x]/(float)TVChannelLineup.activeInstance().channels.size();
				} else {
					ratio = airings.size()/(float)TVChannelLineup.activeInstance().channels.size();
				}
				
				int itemWidth = (int)(ratio * 600) + 50;
				
				rowWidths[y] += itemWidth;
				
				int itemHeight = getContentView().getHeight() * itemWidth / getContentView().getWidth();
				if (itemHeight > rowHeights[y]) {
					rowHeights[y] = itemHeight;
					rowMaxHeightItem[y] = x;
				}
				
				desiredSizes[y][x] = new Point(itemWidth, itemHeight);
			}
		}
		
		// Scales the wider row to fill the container width; the taller scaled row is then capped
		// at half the container height less its tallest item's title and the margin.
		float scale = mViewContainer.getWidth()/(float)Math.max(rowWidths[0], rowWidths[1]);
		
		rowHeights[0] = (int)(rowHeights[0] * scale);
		rowHeights[1] = (int)(rowHeights[1] * scale);
		
		if (rowHeights[0] > rowHeights[1]) {
			// rowMaxHeightItem records which item set the row height, so that item's title height
			// is the one subtracted.
			ItemViewHolder holder = mItemViewHolders[0][rowMaxHeightItem[0]];
			if (rowHeights[0] > mViewContainer.getHeight()/2 - holder.title.getHeight() - margin) {
				scale *= (mViewContainer.getHeight()/2 - holder.title.getHeight() - margin) / (float)rowHeights[0];
			}
		} else {
			ItemViewHolder holder = mItemViewHolders[1][rowMaxHeightItem[1]];
			if (rowHeights[1] > mViewContainer.getHeight()/2 - holder.title.getHeight() - margin) {
				scale *= (mViewContainer.getHeight()/2 - holder.title.getHeight() - margin) / (float)rowHeights[1];
			}
		}
		
		for (int y = 0; y < 2; y++) {
			for (int x = 0; x < 5; x++) {
				Point desiredSize = desiredSizes[y][x];
				
				ItemViewHolder holder = mItemViewHolders[y][x];
				
				// The margin is taken off each width to leave a gap between boxes; height then
				// follows the content aspect ratio.
				int itemWidth = (int)(desiredSize.x * scale) - margin;
				int itemHeight = getContentView().getHeight() * itemWidth / getContentView().getWidth();
				desiredSize.set(itemWidth, itemHeight);
				
				if (!mDetailsShown) {
					ChangeSizeAnimation animation = new ChangeSizeAnimation(holder.shape, desiredSize.x, desiredSize.y);
					animation.setDuration(ANIMATION_DURATION);
					holder.shape.startAnimation(animation);
				} else {
					ViewGroup.LayoutParams layoutParams = holder.shape.getLayoutParams();
					layoutParams.width = desiredSize.x;
					layoutParams.height = desiredSize.y;
					holder.shape.setLayoutParams(layoutParams);
				}
				
				holder.shape.setEnabled(mAiringsMap.get(holder.category).size() > 0);
				holder.count.setText("" + mAiringsMap.get(holder.category).size());
			}
		}
	}
	
	private View.OnClickListener mOnItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The holder was attached as this view's tag in onCreateView.
			ItemViewHolder holder = (ItemViewHolder)view.getTag();
			
			List<TVProgramAiring> airings = mAiringsMap.get(holder.category);
			
			
			// Animate only if there are airings for the selected category.
			if (airings.size() > 0) {
				// Store current selected category.
				mCurrentDetailCategory = holder.category;
				
				// Update the MAIN GRID CONTROL.
				mGridView.setVisibility(View.VISIBLE);
				// The grid is filled before the zoom starts, so it already shows this category's
				// airings as it grows out of the tapped box.
				NowOnTVGridAdapter gridAdapter = (NowOnTVGridAdapter)mGridView.getAdapter();
				gridAdapter.clear();
				for (TVProgramAiring programAiring : airings) {
					gridAdapter.add(programAiring);
				}
				
				// Set before the animation sets below are built, but the handler runs to its end
				// on the UI thread, so onBackPressed always finds both sets.
				mDetailsShown = true;
				
				// Update title.
				Button buttonDetails = (Button)getView().findViewById(R.id.buttonCloseDetails);
				buttonDetails.setText(holder.title.getText());
				buttonDetails.setVisibility(View.VISIBLE);
				
				// Calculate start position automatically.
				int pressedItemXY[] = new int[2];
				int pressedItemOffset[] = new int[2];
				int pressedItemContainerOffset[] = new int[2];
				
				view.getLocationInWindow(pressedItemXY);
				
				getContentView().getLocationInWindow(pressedItemOffset);
				mViewContainer.getLocationInWindow(pressedItemContainerOffset);
				
				// Simplifies to containerX − itemX, the negative of the box's position inside the
				// container, e.g. −100 for a box 100 px from the container's left edge.
				int offsetX = pressedItemOffset[0] - pressedItemXY[0] + (pressedItemContainerOffset[0] - pressedItemOffset[0]);
				int offsetY = pressedItemOffset[1] - pressedItemXY[1] + (pressedItemContainerOffset[1] - pressedItemOffset[1]);
				
				// Factors that blow the tapped box up to the content view's size, e.g. a 180 px
				// box in a 720 px view gives 4.
				float endSizeX = getContentView().getWidth()/(float)view.getWidth();
				float endSizeY = getContentView().getHeight()/(float)view.getHeight();
				
				// With no pivot given, the scale acts about the container's top-left, moving the
				// box's corner to its offset times the factor. Translating by that amount, less
				// the container's offset in the content view, brings it to the content view's
				// corner, e.g. box at 100 px, factor 4 and container offset 0 give −400.
				int endOffsetX = (int)(offsetX * endSizeX) - (pressedItemContainerOffset[0] - pressedItemOffset[0]);
				int endOffsetY = (int)(offsetY * endSizeY) - (pressedItemContainerOffset[1] - pressedItemOffset[1]);
				
				TranslateAnimation animTranslate = new TranslateAnimation(0, endOffsetX, 0, endOffsetY);
				animTranslate.setFillBefore(true);
				animTranslate.setFillAfter(true);
				animTranslate.setDuration(ANIMATION_DURATION);
				
				ScaleAnimation animScale = new ScaleAnimation(1.0f, endSizeX, 1.0f, endSizeY);
				animScale.setFillBefore(true);
				animScale.setFillAfter(true);
				animScale.setDuration(ANIMATION_DURATION);
				
				// The container fades as it zooms, and the listener below sets it GONE at the end
				// so it stops drawing and taking touches under the grid.
				AlphaAnimation animAlpha = new AlphaAnimation(1.0f, 0.0f);
				animAlpha.setFillBefore(true);
				animAlpha.setFillAfter(true);
				animAlpha.setDuration(ANIMATION_DURATION);
				
				mAnimation = new AnimationSet(true);
				mAnimation.addAnimation(animScale);
				mAnimation.addAnimation(animTranslate);
				mAnimation.addAnimation(animAlpha);
				mAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
				mAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}

					@Override
					public void onAnimationRepeat(Animation animation) {}

					@Override
					public void onAnimationEnd(Animation animation) {
						mViewContainer.setVisibility(View.GONE);
					}
				});
				mViewContainer.startAnimation(mAnimation);
				
				// New item animation.
				pressedItemXY[0] = pressedItemXY[0] - pressedItemOffset[0];
				pressedItemXY[1] = pressedItemXY[1] - pressedItemOffset[1];
				
				// The start scale shrinks the grid to the box's size relative to the fragment's
				// root view, so the grid grows from the box to full size.
				endSizeX = view.getWidth()/(float)getView().getWidth();
				endSizeY = view.getHeight()/(float)getView().getHeight();
				
				// The grid starts at the tapped box's position within the content view and slides
				// to its own origin.
				TranslateAnimation animDetailsTranslate = new TranslateAnimation(pressedItemXY[0], 0, pressedItemXY[1], 0);
				animDetailsTranslate.setFillBefore(true);
				animDetailsTranslate.setFillAfter(true);
				animDetailsTranslate.setDuration(ANIMATION_DURATION);
				
				ScaleAnimation animDetailsScale = new ScaleAnimation(endSizeX, 1.0f, endSizeY, 1.0f);
				animDetailsScale.setFillBefore(true);
				animDetailsScale.setFillAfter(true);
				animDetailsScale.setDuration(ANIMATION_DURATION);
				
				AlphaAnimation animDetailsAlpha = new AlphaAnimation(0.0f, 1.0f);
				animDetailsAlpha.setFillBefore(true);
				animDetailsAlpha.setFillAfter(false);
				animDetailsAlpha.setDuration(ANIMATION_DURATION);
				
				mDetailsAnimation = new AnimationSet(true);
				mDetailsAnimation.addAnimation(animDetailsScale);
				mDetailsAnimation.addAnimation(animDetailsTranslate);
				mDetailsAnimation.addAnimation(animDetailsAlpha);
				mDetailsAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
				
				// Both sets use ANIMATION_DURATION and the same interpolator type, so the
				// container's zoom and fade and the grid's zoom-in run in step.
				mGridView.startAnimation(mDetailsAnimation);
			}
		}
	};
}
