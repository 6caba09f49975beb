/*
 * Turns a list of program airings into cells for a TwoWayGridView, each sized by the width and
 * height given to the constructor. On tablets each position maps directly to an airing. On phones
 * two blank slots come first, so getCount adds two and getItem shifts positions, returning null
 * for the blanks. getView fills program cells from getItem and getChannel, and sends clicks to the
 * grid's item click listener.
 */
package com.velnemex.fransat.ui.screens.nowontv;

import static com.velnemex.fransat.ui.components.ProgramCellView.Options.DISPLAY_FOOTER_CHANNEL_AND_TIME;
import static com.velnemex.fransat.ui.components.ProgramCellView.Options.DISPLAY_FOOTER_TYPE;
import static com.velnemex.fransat.ui.components.ProgramCellView.Options.DISPLAY_HEADER_TTT;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVChannel;
import com.velnemex.fransat.model.TVChannelLineup;
import com.velnemex.fransat.model.TVProgramAiring;
import com.velnemex.fransat.ui.components.ProgramCellView;
import com.jess.ui.TwoWayAbsListView;
import com.jess.ui.TwoWayGridView;

import java.util.EnumSet;

public class NowOnTVGridAdapter extends ArrayAdapter<TVProgramAiring> {

	/**
	 * Pixel size set on every cell; blank slots use only the width.
	 */
	private int mItemW;
	private int mItemH;

	public NowOnTVGridAdapter(Context context, int itemW, int itemH) {
		super(context, R.layout.view_program_phone);
		mItemW = itemW;
		mItemH = itemH;
	}

	@Override
	public int getCount() {
		// For example, 5 airings give 7 positions on a phone, with 0 and 1 blank.
		if (getContext().getResources().getBoolean(R.bool.is_tablet))
			return super.getCount();
		else
			return super.getCount() + 2; // Add 2 orphan slots
	}

	@Override
	public int getItemViewType(int position) {
		// On phones a recycled type-0 view only returns to position 0 or 1, so a plain View never
		// reaches the ProgramCellView cast below.
		if (position < 2)
			return 0; // Orphan slot on the phone, adds padding before the list
		else
			return 1; // Program
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		ProgramCellView programCellView = null;

		if (getContext().getResources().getBoolean(R.bool.is_tablet)) {
			// Program for the tablet grid
			if (convertView == null)
				convertView =
						ProgramCellView.createInstance(getContext(), false, EnumSet.of(DISPLAY_FOOTER_TYPE, DISPLAY_FOOTER_CHANNEL_AND_TIME, DISPLAY_HEADER_TTT));
			// Set on every call, so recycled views also get the adapter's size.
			convertView.setLayoutParams(new TwoWayAbsListView.LayoutParams(mItemW, mItemH));
			programCellView = (ProgramCellView) convertView;
		} else {
			if (position >= 2) {
				// Program for the phone horizontal list
				if (convertView == null)
					convertView =
							ProgramCellView.createInstance(getContext(), false, EnumSet.of(DISPLAY_FOOTER_TYPE, DISPLAY_FOOTER_CHANNEL_AND_TIME, DISPLAY_HEADER_TTT));
				convertView.setLayoutParams(new TwoWayAbsListView.LayoutParams(mItemW, mItemH));
				programCellView = (ProgramCellView) convertView;
			} else {
				// Orphan views (on the phone, to add padding before the list)
				if (convertView == null)
					convertView = new View(getContext());
				// 10 dip converted to pixels for the screen density, for example 20 px at density
				// 2.0.
				convertView.setLayoutParams(new TwoWayAbsListView.LayoutParams(mItemW, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getContext().getResources().getDisplayMetrics())));
			}
		}

		if (programCellView != null) {
			programCellView.setProgramAiring(getItem(position));
			programCellView.setChannel(getChannel(position));
		}

		// The listener is replaced on each bind so it captures the current position. The grid must
		// have an item click listener set; the call is posted to run after the current click
		// handling.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				v.post(new Runnable() {

					@Override
					public void run() {
						TwoWayGridView gridView = (TwoWayGridView) parent;
						gridView.getOnItemClickListener().onItemClick(gridView, v, position, getItemId(position));
					}
				});
			}
		});

		return convertView;
	}

	@Override
	public TVProgramAiring getItem(int position) {
		if (getContext().getResources().getBoolean(R.bool.is_tablet))
			return super.getItem(position);
		else {
			// Position 2 maps to airing 0.
			if (position < 2)
				return null; // Orphan slots
			else
				return super.getItem(position - 2);
		}
	}

	/**
	 * Null for blank slots, because getItem returns null there.
	 */
	public TVChannel getChannel(int position) {
		// Each cell shows the channel of its own airing, whether or not the list holds every
		// channel of the lineup.
		TVProgramAiring airing = getItem(position);
		return airing == null ? null : airing.channel;
	}
}
