package com.velnemex.util.ui.epg.twlv;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A TwoWayAbsListView whose items follow one another from left to right.
 */
public class HorizontalListView extends TwoWayAbsListView {

	public HorizontalListView(Context context, AttributeSet attrs) {
		// false: items follow along the width, and their height is sized across.
		super(context, attrs, false);
	}
}
