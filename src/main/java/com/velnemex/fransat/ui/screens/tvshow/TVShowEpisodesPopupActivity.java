/*
 * Lists the seasons of the series passed in the "extraSerie" intent extra, with one horizontal
 * grid row per season ID stacked in the root layout. Each grid gets its adapter only after its
 * first layout, because cell size comes from the grid height. The season's episodes are requested
 * at the same time and are added on the UI thread once both the data and the adapter exist.
 * Tapping an episode opens EpisodeDetailsPopupActivity with it as "extraEpisode", and the close
 * image finishes the activity.
 */
package com.velnemex.fransat.ui.screens.tvshow;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.Callbacks;
import com.velnemex.fransat.model.TVProgram;
import com.velnemex.fransat.model.TVSeason;
import com.velnemex.fransat.model.TVSeries;
import com.velnemex.fransat.ui.core.FontManager;
import com.velnemex.fransat.ui.core.PopupActivity;
import com.jess.ui.TwoWayAdapterView;
import com.jess.ui.TwoWayGridView;

public class TVShowEpisodesPopupActivity extends PopupActivity {

	private TextView titleTVShowEpisodesScreen; 
	private LinearLayout root;
	private ProgressBar mLoadingPopupActivity;
	private TVSeries mSerie;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_tvshow_all_episodes);
		super.onCreate(savedInstanceState);
		// The extra must be present: the title is set from it right away and the season rows are
		// built from its seasonIDs.
		mSerie = (TVSeries) getIntent().getSerializableExtra("extraSerie");
		
		root = (LinearLayout) findViewById(R.id.root);
		titleTVShowEpisodesScreen = (TextView)findViewById(R.id.titleTVShowEpisodesScreen);
		titleTVShowEpisodesScreen.setText(mSerie.title.toUpperCase());
		// Set fonts
		FontManager.getInstance().setFont(this, R.id.titleTVShowEpisodesScreen, FontManager.FONT_HELVETICA_NEUE_BOLD);
		FontManager.getInstance().setFont(this, R.id.titleAllEpisodes, FontManager.FONT_HELVETICA_NEUE_LIGHT);
		
		
		ImageView imageButtonClose = (ImageView) findViewById(R.id.imageButtonClose);
		imageButtonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		final LayoutInflater vi = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// One params object is shared by every season row: height pxToDp(150) with a pxToDp(5) top
		// margin.
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, pxToDp(150));
		lParams.topMargin = pxToDp(5);
		
		mLoadingPopupActivity = (ProgressBar) findViewById(R.id.progressBar);
		// The activity-level spinner is hidden at once; each season row shows its own spinner
		// instead.
		mLoadingPopupActivity.setVisibility(View.GONE);
		
		// One row is inflated per season ID, in the order of seasonIDs.
		for (Integer season : mSerie.seasonIDs) {
			View viewSeason = vi.inflate(R.layout.view_tvshow_season_grid, null);
			root.addView(viewSeason, lParams);
			final ProgressBar loadingGridView = (ProgressBar) viewSeason.findViewById(R.id.saisonProgressBar);
			
			TextView textViewSaison = (TextView) viewSeason.findViewById(R.id.textViewNumberSaison);
			textViewSaison.setText(getString(R.string.tvshow_details_saison)+season);
			FontManager.getInstance().setFont(textViewSaison, FontManager.FONT_HELVETICA_NEUE_BOLD);
			final TwoWayGridView seasonGridView = (TwoWayGridView) viewSeason.findViewById(R.id.saisonGridView);
			seasonGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			    @Override
			    public void onGlobalLayout() {
			         int cellWidth;
			         int gridHeight;
			         int cellHeight ;
			         
			        // Cell height equals grid height, and integer division truncates the width.
			        // For a 300 px grid a tablet gets 300*16/9 = 533, other devices 300*160/113 =
			        // 424.
			        if(mIsTablet) {
			        	gridHeight = seasonGridView.getHeight();
			 	        cellHeight = gridHeight;
			 	        cellWidth =  cellHeight * 16 / 9;
			        } else {
			        	gridHeight = seasonGridView.getHeight();
			 	        cellHeight = gridHeight;
			 	        cellWidth =  cellHeight * 160 / 113;
			        }	        
			         
			        seasonGridView.setAdapter(new TVShowSeasonGridAdapter(getApplicationContext(), cellWidth, cellHeight));						
					// Removing the listener stops later layouts from replacing the adapter and
					// dropping the episodes already added to it.
					seasonGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			    }
			});
			
			seasonGridView.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id) {
					// Looks the episode up in the season adapter; a null item opens nothing.
					TVProgram episode = ((TVShowSeasonGridAdapter)seasonGridView.getAdapter()).getItem(position);
					 if (episode != null) {
						 	Intent intent = new Intent(getApplicationContext(), EpisodeDetailsPopupActivity.class);
							intent.putExtra("extraEpisode", episode);
							startActivity(intent);
					 }	
					
				}
			});
			
			// Episodes are added on the UI thread; a season that arrives before the first layout
			// waits for the adapter that the layout creates.
			mSerie.season(season, new Callbacks.SeasonCallback() {
				@Override
				public void run(final TVSeason season) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// While the adapter is not set yet, the same runnable is re-posted on
							// the grid's queue and tried again.
							if (seasonGridView.getAdapter() == null) {
								seasonGridView.post(this);
								return;
							}
							for (TVProgram episode : season.episodes) {
								((TVShowSeasonGridAdapter)seasonGridView.getAdapter()).add(episode);
								// The spinner is hidden inside the loop, so a season with no
								// episodes keeps it showing.
								loadingGridView.setVisibility(View.GONE);
							}
						}
					});
				}
			});
		}
		
	}

	/**
	 * Multiplies by the display density and rounds to the nearest int: 150 at density 2.0 gives
	 * 300.
	 */
	public int pxToDp(int px) {
		Resources r = getResources();
		return (int) (px * r.getDisplayMetrics().density + 0.5f);
	}
}
