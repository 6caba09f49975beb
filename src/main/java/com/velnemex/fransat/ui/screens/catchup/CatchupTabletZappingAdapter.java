/*
 * Adapts a list of zappings into tablet grid cells of a fixed size, reusing recycled cells and
 * giving the date label at CatchUpScreenFragment.LAST_ZAP_CELL the selected background.
 */
package com.velnemex.fransat.ui.screens.catchup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVZapping;
import com.velnemex.fransat.ui.core.FontManager;
import com.jess.ui.TwoWayAbsListView;

public class CatchupTabletZappingAdapter extends ArrayAdapter<TVZapping> {

	private int mItemW;
	private int mItemH;
	Context mContext;
	private TextView textViewDate;

	public CatchupTabletZappingAdapter(final Context aContext, final int aItemW, final int aItemH) {
		super(aContext, R.layout.view_zapping_cell);

		mContext = aContext;

		mItemW = aItemW;
		mItemH = aItemH;
	}

	/**
	 * The suppression covers setBackgroundDrawable and Resources.getDrawable, both deprecated in
	 * the Android API.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		CatchupTabletZappingCell aFeaturedView = (CatchupTabletZappingCell) convertView;
		// Layout params are set only on new cells; a recycled cell keeps the size it was given.
		if (aFeaturedView == null) {
			aFeaturedView = new CatchupTabletZappingCell(getContext());

			aFeaturedView.setLayoutParams(new TwoWayAbsListView.LayoutParams(mItemW, mItemH));
		}
		aFeaturedView.setZapping(getItem(position));

		textViewDate = (TextView) aFeaturedView.findViewById(R.id.textViewDate);
		// Both branches set a background, so a recycled cell never keeps the selected look from an
		// earlier position.
		if (position == CatchUpScreenFragment.LAST_ZAP_CELL) {
			textViewDate.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.btn_zapping_sel));
		} else {
			textViewDate.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.btn_zapping));
		}

		FontManager.getInstance().setFont(aFeaturedView, R.id.textViewDate, FontManager.FONT_HELVETICA_NEUE_BOLD);

		return aFeaturedView;
	}

}
