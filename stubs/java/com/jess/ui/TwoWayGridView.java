/*
 * Small replacement for the jess two-way grid (not served): a grid of the adapter's cells that
 * scrolls one way, vertically (android:orientation="vertical", the default, filling rows of as
 * many columns as fit) or horizontally ("horizontal", filling columns of as many rows as fit).
 * A layout's android:numColumns is the column count it answers, before and after laying out.
 * Cells take the size of their layout parameters; a tap on a cell is an item click.
 */
package com.jess.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public class TwoWayGridView extends TwoWayAbsListView {

    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    private final boolean mVertical;
    private ListAdapter mAdapter;
    private final int mRequestedColumns;
    private int mNumColumns = 1;
    private int mNumRows = 1;
    private int mContentSize;
    private float mLastTouch;
    private boolean mDragged;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fill();
        }

        @Override
        public void onInvalidated() {
            fill();
        }
    };

    public TwoWayGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mVertical = attrs == null || attrs.getAttributeIntValue(ANDROID, "orientation", 1) == 1;
        mRequestedColumns = attrs == null ? 0 : attrs.getAttributeIntValue(ANDROID, "numColumns", 0);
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
        fill();
    }

    public int getNumColums() {
        return mRequestedColumns > 0 ? mRequestedColumns : mNumColumns;
    }

    public int getNumRows() {
        return mNumRows;
    }

    /**
     * Rebuilds every cell from the adapter on each data change. It calls getView with a null
     * convertView and keeps all cells as children at once. The jess grid, like Android's
     * AbsListView, creates only the visible cells and hands scrapped views back for reuse.
     */
    private void fill() {
        removeAllViewsInLayout();
        scrollTo(0, 0);
        for (int i = 0; mAdapter != null && i < mAdapter.getCount(); i++) {
            final View child = mAdapter.getView(i, null, this);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (params == null) {
                params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            final int position = i;
            if (!child.hasOnClickListeners()) {
                child.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        performItemClick(child, position, mAdapter.getItemId(position));
                    }
                });
            }
            addViewInLayout(child, i, params, true);
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            child.measure(childSpec(params.width, width), childSpec(params.height, height));
        }
        setMeasuredDimension(width, height);
    }

    private static int childSpec(int size, int parentSize) {
        if (size >= 0) {
            return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        } else if (size == ViewGroup.LayoutParams.MATCH_PARENT) {
            return MeasureSpec.makeMeasureSpec(parentSize, MeasureSpec.EXACTLY);
        }
        return MeasureSpec.makeMeasureSpec(parentSize, MeasureSpec.AT_MOST);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        int x = 0;
        int y = 0;
        int line = 0;
        mNumColumns = 1;
        mNumRows = 1;
        mContentSize = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (mVertical && x > 0 && x + w > width) {
                x = 0;
                y += line;
                line = 0;
                mNumRows++;
            } else if (!mVertical && y > 0 && y + h > height) {
                y = 0;
                x += line;
                line = 0;
                mNumColumns++;
            }
            child.layout(x, y, x + w, y + h);
            if (mVertical) {
                x += w;
                line = Math.max(line, h);
                mNumColumns = Math.max(mNumColumns, countIn(width, w));
                mContentSize = y + line;
            } else {
                y += h;
                line = Math.max(line, w);
                mNumRows = Math.max(mNumRows, countIn(height, h));
                mContentSize = x + line;
            }
        }
    }

    private static int countIn(int space, int size) {
        return size > 0 ? Math.max(1, space / size) : 1;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mLastTouch = mVertical ? event.getY() : event.getX();
            mDragged = false;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float position = mVertical ? event.getY() : event.getX();
            mDragged = Math.abs(position - mLastTouch) > 16;
        }
        return mDragged;
    }

    /**
     * The scroll follows the finger only while it moves, clamped to the laid-out content, and
     * stops dead on release. There is no fling here, unlike the jess grid.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float position = mVertical ? event.getY() : event.getX();
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            int delta = (int) (mLastTouch - position);
            int limit = Math.max(0, mContentSize - (mVertical ? getHeight() : getWidth()));
            int current = mVertical ? getScrollY() : getScrollX();
            int target = Math.max(0, Math.min(limit, current + delta));
            scrollTo(mVertical ? 0 : target, mVertical ? target : 0);
        }
        mLastTouch = position;
        return true;
    }
}
