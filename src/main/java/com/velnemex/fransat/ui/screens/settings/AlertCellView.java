/*
 * Wraps a ProgramCellView in an alert cell layout that also holds a close button. The program cell
 * is set up to show the type footer and the channel-and-time footer. Callers pass in the airing
 * and the close listener.
 */
package com.velnemex.fransat.ui.screens.settings;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVProgramAiring;
import com.velnemex.fransat.ui.components.ProgramCellView;

import java.util.EnumSet;

public class AlertCellView extends FrameLayout {

	private ProgramCellView mProgramCellView;

	public AlertCellView(Context context) {
		super(context);
		View.inflate(context, R.layout.view_settings_cell_alert_cell, this);

		// The program cell is built in code and added to fill frameLayoutRoot, so the inflated
		// layout must already contain that id.
		mProgramCellView = ProgramCellView.createInstance(
				context,
				false,
					EnumSet.of(
						ProgramCellView.Options.DISPLAY_FOOTER_TYPE,
						ProgramCellView.Options.DISPLAY_FOOTER_CHANNEL_AND_TIME));

		FrameLayout rootView = (FrameLayout) findViewById(R.id.frameLayoutRoot);
		rootView.addView(mProgramCellView, new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setProgramAiring(TVProgramAiring programAiring) {
		mProgramCellView.setProgramAiring(programAiring);
	}
	
	/**
	 * Looks up the button on every call instead of keeping it in a field.
	 */
	public void setOnCloseClickListener(View.OnClickListener listener){
		((ImageButton) findViewById(R.id.buttonClose)).setOnClickListener(listener);
	}
}
