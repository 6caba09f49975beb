/*
 * Backs the series grid. Each cell is a TVShowCell of the width and height given at construction,
 * created once, reused through convertView and bound to the series at its position with setSerie.
 */
package com.velnemex.fransat.ui.screens.tvshow;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVSeries;
import com.jess.ui.TwoWayAbsListView;

/**
 * ArrayAdapter that provides views for the programs grid.
 */
public class TVShowGridAdapter extends ArrayAdapter<TVSeries> {
	private int mItemW;
	private int mItemH;
	
	public TVShowGridAdapter(Context context, int imageW, int imageH) {
		super(context, R.layout.view_tvshow_cell);
		mItemW = imageW;
		mItemH = imageH;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TVShowCell v = (TVShowCell)convertView;
		// Only new cells get layout params; reused cells already carry the fixed size.
		if (v == null) {
			v = new TVShowCell(getContext());
			TwoWayAbsListView.LayoutParams params = new TwoWayAbsListView.LayoutParams(mItemW, mItemH);
			v.setLayoutParams(params);
		}
		
		v.setSerie(getItem(position));
		
		return v;
	}
}
