/*
 * Grid adapter for the favorite-channels picker. Position 0 is a "deselect all" cell with no
 * channel. Every other position shows a channel logo and zap code: lit (on background, yellow
 * number, full color) when the channel id is in the cached favorite ids, dimmed (off background,
 * gray, grayscale, half alpha) otherwise. A click restyles the cell at once from the cached ids,
 * then forwards to the grid's own item click listener, where favorites are actually changed.
 * setFavoritesChannelsIDs must be called after that so the cache matches.
 */
package com.velnemex.fransat.ui.screens.settings;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVChannel;
import com.velnemex.fransat.ui.components.LogoView;
import com.velnemex.fransat.ui.core.FontManager;
import com.velnemex.fransat.util.FavoritesHelper;
import com.velnemex.util.DrawableHelper;
import com.jess.ui.TwoWayAbsListView;
import com.jess.ui.TwoWayAdapterView;
import com.jess.ui.TwoWayGridView;

import java.util.List;

public class ChannelsFavoritesAdapter extends ArrayAdapter<TVChannel> {

	private List<TVChannel> channelsList;
	private Context mContext;
	public static final String TAG = "ChannelsFavoritesAdapter";
	/**
	 * Favorite channel ids as strings, read from FavoritesHelper at construction and again by
	 * setFavoritesChannelsIDs. Every check treats null as no favorites.
	 */
	private List<String> favoritesChannelsIDs;
	private int mItemW;
	private int mItemH;

	public ChannelsFavoritesAdapter(Context context, List<TVChannel> channels,
			int itemW, int itemH) {
		super(context, 0, channels);
		channelsList = channels;
		mContext = context;

		favoritesChannelsIDs = FavoritesHelper.getFavoritesIDs(mContext);

		mItemW = itemW;
		mItemH = itemH;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		Log.i(TAG,"::getView:position="+ position );

		View layoutView = convertView;

		// Fonts and the fixed mItemW x mItemH size are set only when a view is first inflated.
		// Recycled views keep them, so only per-position content is set below.
		if (layoutView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			layoutView = inflater.inflate(R.layout.view_favorite_logo , null);

			TextView txtZapCode = (TextView) layoutView.findViewById(R.id.textViewChannelNumber);
			TextView txtDeselectAll = (TextView) layoutView.findViewById(R.id.textViewDeselectAll);
			FontManager.getInstance().setFont(txtZapCode, FontManager.FONT_HELVETICA_NEUE_REGULAR);
			FontManager.getInstance().setFont(txtDeselectAll, FontManager.FONT_HELVETICA_NEUE_MEDIUM);

			layoutView.setLayoutParams( new TwoWayAbsListView.LayoutParams( mItemW, mItemH) );
		} 
		final LogoView logoView = (LogoView) layoutView.findViewById(R.id.logoView);

		// At position 0 this is the null placeholder the activity inserts, so channel is used only
		// in the else branch.
		final TVChannel channel = channelsList.get(position);

		final RelativeLayout layoutChannelFavorite = (RelativeLayout) layoutView.findViewById(R.id.layoutChannelFavorite);
		final FrameLayout frame = (FrameLayout) layoutView.findViewById(R.id.frame);
		final TextView chanZap = (TextView) layoutView.findViewById(R.id.textViewChannelNumber);
		final TextView txtDeselectAll = (TextView) layoutView.findViewById(R.id.textViewDeselectAll);
		
		// Position 0 is the "deselect all" cell
		if (position == 0) {
			txtDeselectAll.setVisibility(View.VISIBLE);
			logoView.setChannel(null); 
			chanZap.setText("");
			frame.setBackgroundDrawable( DrawableHelper.getInstance().getDrawableResource(mContext, R.drawable.fond_chaine_off));
		} else {
			txtDeselectAll.setVisibility(View.GONE);
			logoView.setChannel(channel); 
			chanZap.setText(String.valueOf(channel.zapCode));

			// Ids are compared as strings, e.g. channelId 12 matches a stored "12".
			if( favoritesChannelsIDs  != null && favoritesChannelsIDs.contains( String.valueOf( channel.channelId ) ) ) {
				frame.setBackgroundDrawable( DrawableHelper.getInstance().getDrawableResource(mContext, R.drawable.fond_chaine_on));
				logoView.setGrayscaled(false);
				chanZap.setTextColor(Color.YELLOW);
				// setAlpha exists on View only from Honeycomb on; older devices get only the
				// grayscale.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					logoView.setAlpha(1f);
				}
			} else {
				chanZap.setTextColor(Color.GRAY);
				frame.setBackgroundDrawable( DrawableHelper.getInstance().getDrawableResource(mContext, R.drawable.fond_chaine_off));
				logoView.setGrayscaled(true);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					logoView.setAlpha(0.5f);
				}
			}
		}

		logoView.setEnabled(false);
		layoutView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (position !=0) {

					// The cached ids still hold the state from before this click. A channel found
					// there is drawn as just removed, and one not found as just added. This flip
					// stays right only if the listener below changes FavoritesHelper the same way
					// and then refreshes the cache.
					if( favoritesChannelsIDs != null && favoritesChannelsIDs .contains( String.valueOf( getItem(position).channelId ) ) ){
						frame.setBackgroundDrawable( DrawableHelper.getInstance().getDrawableResource(mContext, R.drawable.fond_chaine_off));
						logoView.setGrayscaled(true);
						chanZap.setTextColor(Color.GRAY);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							logoView.setAlpha(0.5f);
						}
					} else {
						chanZap.setTextColor(Color.YELLOW);
						frame.setBackgroundDrawable( DrawableHelper.getInstance().getDrawableResource(mContext, R.drawable.fond_chaine_on));
						logoView.setGrayscaled(false);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							logoView.setAlpha(1f);
						}
					}
				}

				// parent is cast to TwoWayGridView, so this adapter works only in that grid. The
				// call passes the same position and id the grid itself would pass.
				TwoWayGridView gridView = (TwoWayGridView) parent;
				gridView.getOnItemClickListener().onItemClick(  gridView, v, position, 
						getItemId( position ) );
			}
		});
		
		return layoutView;
	}
	
	/**
	 * Re-reads the ids without notifying the adapter. Cells already drawn change only through
	 * their own click restyle or a later notifyDataSetChanged.
	 */
	public void setFavoritesChannelsIDs() {
		favoritesChannelsIDs = FavoritesHelper.getFavoritesIDs(mContext);
	}

}
