package com.velnemex.util.ui.epg.twlv;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A TwoWayAbsListView whose items follow one another from top to bottom.
 */
public class VerticalListView extends TwoWayAbsListView {

	public VerticalListView(Context context, AttributeSet attrs) {
		// true: items follow along the height, and their width is sized across.
		super(context, attrs, true);
	}
}
