package com.velnemex.util.ui.epg.twlv;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list over a ListAdapter that lays its children out one after the other in one direction,
 * creating views only for the items on screen and reusing those that leave it. It is placed
 * from outside: setSelectionFromStart puts an item at an offset from the start edge. It takes
 * no touch input of its own.
 */
public abstract class TwoWayAbsListView extends AdapterView<ListAdapter> {

	public static class LayoutParams extends ViewGroup.LayoutParams {
		/**
		 * Recorded at each layout so that the next layout can match views to their old position
		 * and type.
		 */
		int viewType;
		int position;

		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}

	private final boolean mVertical;
	private ListAdapter mAdapter;
	private int mFirstPosition;
	private int mFirstOffset;
	/**
	 * Any data change only triggers a new layout; positions now beyond the count are simply not
	 * shown.
	 */
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			requestLayout();
		}
	};

	protected TwoWayAbsListView(Context context, AttributeSet attrs, boolean vertical) {
		super(context, attrs);
		mVertical = vertical;
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		// The old children came from the old adapter, so none are reused.
		removeAllViewsInLayout();
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		// No selection is kept: setSelection only places an item.
		return null;
	}

	@Override
	public void setSelection(int position) {
		setSelectionFromStart(position, 0);
	}

	/**
	 * Puts the item at position offset pixels from the start edge (a negative offset starts it
	 * before the edge).
	 */
	public void setSelectionFromStart(int position, int offset) {
		// Not clamped: layout treats a negative position as 0, and one past the end shows nothing.
		mFirstPosition = position;
		mFirstOffset = offset;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the full size offered whatever the mode, so wrap_content fills the parent.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// The children are detached, not removed, so that reused ones stay attached to the window
		// and keep what they show; the item each showed is tried first for its old view.
		List<View> scrap = new ArrayList<View>();
		for (int i = 0; i < getChildCount(); i++) {
			scrap.add(getChildAt(i));
		}
		detachAllViewsFromParent();
		if (mAdapter != null) {
			int end = mVertical ? bottom - top : right - left;
			int across = mVertical ? right - left : bottom - top;
			int position = Math.max(0, mFirstPosition);
			int start = mFirstOffset;
			// Stops at the end edge; the last child laid may run past it.
			while (position < mAdapter.getCount() && start < end) {
				View convertView = takeScrap(scrap, position, mAdapter.getItemViewType(position));
				View child = mAdapter.getView(position, convertView, this);
				ViewGroup.LayoutParams params = child.getLayoutParams();
				// Missing params default to match_parent in both directions.
				LayoutParams lp = new LayoutParams(params != null ? params.width : LayoutParams.MATCH_PARENT,
						params != null ? params.height : LayoutParams.MATCH_PARENT);
				lp.viewType = mAdapter.getItemViewType(position);
				lp.position = position;
				// The adapter gave the scrap view back, so it is reattached; a scrap view it
				// replaced goes back for removal.
				if (child == convertView) {
					attachViewToParent(child, -1, lp);
				} else {
					if (convertView != null) {
						scrap.add(convertView);
					}
					addViewInLayout(child, -1, lp, true);
				}
				// For example, horizontal with a width of 120: measured exactly 120 along, and by
				// its height against the space across.
				int along = mVertical ? lp.height : lp.width;
				child.measure(mVertical ? size(lp.width, across) : size(along, end),
						mVertical ? size(along, end) : size(lp.height, across));
				int length = mVertical ? child.getMeasuredHeight() : child.getMeasuredWidth();
				if (mVertical) {
					child.layout(0, start, child.getMeasuredWidth(), start + length);
				} else {
					child.layout(start, 0, start + length, child.getMeasuredHeight());
				}
				// At least 1 pixel, so that zero-size children still move start towards the edge.
				start += Math.max(length, 1);
				position++;
			}
		}
		// Scrap views that no item took are removed.
		for (View view : scrap) {
			removeDetachedView(view, false);
		}
	}

	/**
	 * The view that showed this position, else any view of the same type, else null.
	 */
	private static View takeScrap(List<View> scrap, int position, int viewType) {
		View found = null;
		for (View view : scrap) {
			LayoutParams lp = (LayoutParams) view.getLayoutParams();
			// The first view of the type is kept unless one that showed the same position comes
			// along.
			if (lp.viewType == viewType && (found == null || lp.position == position)) {
				found = view;
			}
		}
		// With nothing found, removing null leaves the list as it was.
		scrap.remove(found);
		return found;
	}

	private static int size(int size, int available) {
		// A fixed size is exact, MATCH_PARENT takes all the space exactly, anything else
		// (wrap_content) is at most the space.
		if (size >= 0) {
			return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
		} else if (size == LayoutParams.MATCH_PARENT) {
			return MeasureSpec.makeMeasureSpec(available, MeasureSpec.EXACTLY);
		}
		return MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
}
