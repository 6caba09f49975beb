/*
 * Places children in a GridLayout at a given cell and span, sizing each one from the grid's size
 * and an aspect ratio. In a vertical grid the cell height is a share of the layout height and the
 * width follows from the ratio; in a horizontal grid the roles are swapped. If the dimension that
 * governs sizing is still zero, the add is deferred to the first global layout pass.
 */
package com.velnemex.fransat.ui.components;

import android.content.Context;
import android.support.v7.widget.GridLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

public class MosaicLayout extends GridLayout {
	/* LOGCAT */
	/* ------ */

	private static final String TAG = "MosaicLayout";

	/* LIFECYCLE */
	/* --------- */

	public MosaicLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public MosaicLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MosaicLayout(Context context) {
		super(context);
		init();
	}

	private void init() {

	}

	/* METHODS */
	/* ------- */

	public void addView(final View child, final int col, final int row, final int colSpan, final int rowSpan, final float aspectRatio) {

		Log.d(TAG, "size = " + getWidth() + " x " + getHeight() + ", " + getOrientation());

		// The cell size depends on the layout size, so wait for the first layout pass if it is not known yet
		if (  (getOrientation() == VERTICAL   && getHeight()==0)
			||(getOrientation() == HORIZONTAL && getWidth()==0) )
		{
			ViewTreeObserver vto = getViewTreeObserver();
			// The listener adds the child once and then unregisters itself, so later layout passes
			// don't add it again.
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					Log.d(TAG, "onGlobalLayout, size = " + getWidth() + " x " + getHeight());
					addViewInternal(child, col, row, colSpan, rowSpan, aspectRatio);

					ViewTreeObserver v = getViewTreeObserver();

					v.removeGlobalOnLayoutListener(this);
				}
			});
			return;
		}

		addViewInternal(child, col, row, colSpan, rowSpan, aspectRatio);
	}

	private void addViewInternal(final View child, final int col, final int row, final int colSpan, final int rowSpan, final float aspectRatio) {
		GridLayout.LayoutParams params = new GridLayout.LayoutParams();

		if (getOrientation() == VERTICAL) {
			int rowCount = this.getRowCount();
			int height = this.getHeight();

			// Integer share of the height: height 900, rowSpan 2 and rowCount 3 give 600, and an
			// aspectRatio of 1.5 then gives a width of 900. The row count must be nonzero, since
			// it is the divisor.
			params.height = height * rowSpan / rowCount;
			params.width = (int) (params.height * aspectRatio);
		} else {
			int columnCount = this.getColumnCount();
			int width = this.getWidth();

			params.width = width * colSpan / columnCount;
			// Horizontal case: width 1200, colSpan 1 and columnCount 4 give 300, and a ratio of
			// 1.5 gives a height of 200.
			params.height = (int) (params.width / aspectRatio);
		}

		params.columnSpec = GridLayout.spec(col, colSpan);
		params.rowSpec = GridLayout.spec(row, rowSpan);

		// Calls the inherited two-argument addView, not the deferring overload above.
		addView(child, params);
	}
}
