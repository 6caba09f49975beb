/*
 * Popup for choosing favorite channels from the active lineup and for switching favorites on or
 * off. It copies the lineup's channels and puts a null at index 0 for the "deselect all" cell.
 * ChannelsFavoritesAdapter is built only after the grid's first layout, when the grid's width is
 * known. An item click updates FavoritesHelper, refreshes the adapter's cached ids and the count
 * title, and sets the toggle to match whether any favorite remains.
 */
package com.velnemex.fransat.ui.screens.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVChannel;
import com.velnemex.fransat.model.TVChannelLineup;
import com.velnemex.fransat.ui.components.TVArtworkImageView;
import com.velnemex.fransat.ui.core.FontManager;
import com.velnemex.fransat.ui.core.PopupActivity;
import com.velnemex.fransat.util.FavoritesHelper;
import com.jess.ui.TwoWayAdapterView;
import com.jess.ui.TwoWayGridView;

import java.util.ArrayList;
import java.util.List;

public class FavoritesChannelsPopupActivity extends PopupActivity {

	private static final String TAG = "FavoritesChannelsPopupActivity";
	private TwoWayGridView mChannelsGridView;
	private List<TVChannel> mChannels;
	private TextView mActivateTxt;
	private TextView mScreenTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_favorites_channels);
		super.onCreate(savedInstanceState);

		mActivateTxt = (TextView) findViewById(R.id.textViewTitle);
		mScreenTitle = (TextView) findViewById(R.id.textScreenTitle);
		
		ImageView imageButton = (ImageView) findViewById(R.id.imageButtonClose);
		imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "imageButtonClose clicked");
				finish();
			}
        });
		
		// The title's format argument is the current favorite count, e.g. three stored ids format
		// the string with 3.
		mActivateTxt.setText( getResources().getString(R.string.favorites_title, FavoritesHelper.getFavoritesIDs(this).size()) );
		FontManager.getInstance().setFont(this, R.id.textViewTitle, FontManager.FONT_HELVETICA_NEUE_BOLD);
		FontManager.getInstance().setFont(this, R.id.textScreenTitle, FontManager.FONT_HELVETICA_NEUE_BOLD);

		// The lineup's list is copied, so inserting the placeholder leaves the lineup's own list
		// untouched.
		mChannels = new ArrayList<TVChannel>(TVChannelLineup.activeInstance().channels);
		// Placeholder for the "deselect all" cell at position 0
		mChannels.add(0, null);
		
		((TVArtworkImageView) findViewById(R.id.imageViewLineupLogoTopBar)).setArtwork(TVChannelLineup.activeInstance().logo);
			
		final ImageButton toggle = (ImageButton) findViewById(R.id.btnActive);
		final boolean calendarEnabled = FavoritesHelper.isFavoritesEnabled(this); 

		if( calendarEnabled ) {
			toggle.setBackgroundResource(R.drawable.btn_on);
		} else {
			toggle.setBackgroundResource(R.drawable.btn_off);
		}

		// Switching on is undone at once when there are no favorite ids, so the setting and the
		// button stay off until a channel is picked.
		toggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( FavoritesHelper.isFavoritesEnabled(FavoritesChannelsPopupActivity.this) ) {
					FavoritesHelper.desableFavorites(FavoritesChannelsPopupActivity.this);
					toggle.setBackgroundResource(R.drawable.btn_off);
				} else {
					toggle.setBackgroundResource(R.drawable.btn_on);
					FavoritesHelper.enableFavorites(FavoritesChannelsPopupActivity.this);
					if( FavoritesHelper.getFavoritesIDs(FavoritesChannelsPopupActivity.this) == null || 
							FavoritesHelper.getFavoritesIDs(FavoritesChannelsPopupActivity.this).size() < 1 ) {
						FavoritesHelper.desableFavorites(FavoritesChannelsPopupActivity.this);
						toggle.setBackgroundResource(R.drawable.btn_off);
					}
				}
			}
		});

		mChannelsGridView = (TwoWayGridView) findViewById( R.id.gridView );
		
		mChannelsGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				Log.e(TAG, "::onCreateView:Channels");
				// Cell width is the grid width split over its columns, and cell height is three
				// fifths of that; e.g. 1000 px over 5 columns gives 200 x 120 px.
				int itw = mChannelsGridView.getWidth() / mChannelsGridView.getNumColums();
				int ith = itw * 3 / 5; // 3/5ths
				mAdapter = new ChannelsFavoritesAdapter(FavoritesChannelsPopupActivity.this, mChannels, itw, ith);
				mChannelsGridView.setAdapter(mAdapter);
				// The listener is removed after the first pass, so the adapter is built once;
				// later layouts would otherwise replace it and reset the grid.
				mChannelsGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
		
		mChannelsGridView.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id) { 
				
				// Index 0 clears all favorites. Any other index toggles that channel's id through
				// refreshFavorite, in the same string form the adapter checks.
				if( position == 0 ) {
					FavoritesHelper.reset(FavoritesChannelsPopupActivity.this); 
				} else {
					FavoritesHelper.refreshFavorite(FavoritesChannelsPopupActivity.this, String.valueOf(mChannels.get(position).channelId)); 
				}
				mAdapter.setFavoritesChannelsIDs();
				
				mActivateTxt.setText(
						getResources().getString(R.string.favorites_title, FavoritesHelper.getFavoritesIDs(FavoritesChannelsPopupActivity.this).size())
				);
				// Only a reset redraws every cell; a single toggle was already restyled by the
				// adapter's own click handler.
				if( position == 0 ) {
					mAdapter.notifyDataSetChanged();
				}
				
				// Ties the toggle to the favorite count: no favorites left turns favorites off,
				// and any left turns them on.
				if( FavoritesHelper.getFavoritesIDs(FavoritesChannelsPopupActivity.this) == null || 
						FavoritesHelper.getFavoritesIDs(FavoritesChannelsPopupActivity.this).size() < 1 ) {
					toggle.setBackgroundResource(R.drawable.btn_off);
					FavoritesHelper.desableFavorites(FavoritesChannelsPopupActivity.this);
				} else {
					toggle.setBackgroundResource(R.drawable.btn_on);
					FavoritesHelper.enableFavorites(FavoritesChannelsPopupActivity.this);
				}
				
			}
		}); 
	}

	/**
	 * Set in the first onGlobalLayout; the item click listener relies on that having run.
	 */
	ChannelsFavoritesAdapter mAdapter;
}
