/*
 * Tablet grid cell that inflates the zapping layout and shows only the zapping's date, upper-cased
 * and formatted with the catchup_zapping_details_date_format pattern.
 */
package com.velnemex.fransat.ui.screens.catchup;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVZapping;

import java.text.SimpleDateFormat;

public class CatchupTabletZappingCell extends FrameLayout {

	/**
	 * Built once per cell and reused for each bound zapping.
	 */
	private SimpleDateFormat formatter;
	private TVZapping mZapp;

	public CatchupTabletZappingCell(Context context) {
		super(context);

		formatter = new SimpleDateFormat(context.getString(R.string.catchup_zapping_details_date_format));

		View.inflate(context, R.layout.view_zapping_cell, this);
	}

	public void setZapping(TVZapping aZapp) {
		// Binding an equal zapping again leaves the date text as it is.
		if (mZapp == null || mZapp.equals(aZapp) == false) {
			mZapp = aZapp;

			final TextView aTextViewDate = (TextView) findViewById(R.id.textViewDate);
			aTextViewDate.setText(formatter.format(aZapp.date).toUpperCase());
		}
	}

}
