/*
 * Adapts a list of zappings into phone grid cells of a fixed size, reusing recycled cells and
 * marking the cell at CatchUpScreenFragment.LAST_ZAP_CELL with a visible play button.
 */
package com.velnemex.fransat.ui.screens.catchup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVZapping;
import com.velnemex.fransat.ui.core.FontManager;
import com.jess.ui.TwoWayAbsListView;

public class CatchupPhoneZappingAdapter extends ArrayAdapter<TVZapping> {

	private int mItemW;
	private int mItemH;
	Context mContext;
	/**
	 * Only holds the button found during the latest getView call.
	 */
	private ImageView btn_revoir_play;
	
	public CatchupPhoneZappingAdapter(final Context context, int aItemW, int aItemH) {
		super(context, R.layout.view_zapping_cell);

		mContext = context;
		mItemW = aItemW;
		mItemH = aItemH;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		CatchupPhoneZappingCell aFeaturedView = (CatchupPhoneZappingCell) convertView;
		if (aFeaturedView == null) {
			aFeaturedView = new CatchupPhoneZappingCell(getContext());
			aFeaturedView.setLayoutParams(new TwoWayAbsListView.LayoutParams(mItemW, mItemH));
		}
		aFeaturedView.setZapping(getItem(position));
		
		// Visibility is set in both branches because a recycled cell may still show the button
		// from an earlier position.
		btn_revoir_play = (ImageView) aFeaturedView.findViewById(R.id.btn_revoir_play);
		if (position == CatchUpScreenFragment.LAST_ZAP_CELL) {
			btn_revoir_play.setVisibility(View.VISIBLE);
		}else{
			btn_revoir_play.setVisibility(View.GONE);
		}
		
		// The font is applied on every bind, including to recycled cells.
		FontManager.getInstance().setFont(aFeaturedView, R.id.textViewDate, FontManager.FONT_HELVETICA_NEUE_BOLD);

		return aFeaturedView;
	}
	
}
