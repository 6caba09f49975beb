/*
 * Backs each season grid with TVShowEpisodeCell views of the fixed size given at construction. It
 * reuses convertView and rebinds it with setEpisodes, which skips the reload when the episode is
 * unchanged.
 */
package com.velnemex.fransat.ui.screens.tvshow;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVProgram;
import com.jess.ui.TwoWayAbsListView;

public class TVShowSeasonGridAdapter extends ArrayAdapter<TVProgram> {
	private int mItemW;
	private int mItemH;
	Context mContext;
	
	public TVShowSeasonGridAdapter(Context context, int imageW, int imageH) {
		super(context, R.layout.view_tvshow_episode);
		mContext = context;
		mItemW = imageW;
		mItemH = imageH;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TVShowEpisodeCell v = (TVShowEpisodeCell)convertView;
		// Only new cells get layout params; a reused cell keeps its size and is just rebound.
		if (v == null) {
			v = new TVShowEpisodeCell(getContext());
			TwoWayAbsListView.LayoutParams params = new TwoWayAbsListView.LayoutParams(mItemW, mItemH);
			v.setLayoutParams(params);
		}
		
		v.setEpisodes(getItem(position));
		
		return v;
	}

}
