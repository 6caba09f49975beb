/*
 * Small replacement for erikw's pull-to-refresh list (not served): a ListView that asks its
 * listener to refresh when pulled down from its top, until onRefreshComplete. It adds no header
 * row, so click positions count the list's own rows.
 */
package eu.erikw;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class PullToRefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    /** How far a pull must go, in pixels at density 1. */
    private static final float PULL_DISTANCE = 80;

    private OnRefreshListener mListener;
    private boolean mRefreshing;
    private float mDownY = -1;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    public void onRefreshComplete() {
        mRefreshing = false;
    }

    private boolean atTop() {
        return getChildCount() == 0 || (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = atTop() ? event.getY() : -1;
                break;
            case MotionEvent.ACTION_UP:
                // At density 2 a pull must pass 160 px; no header or arrow shows, unlike the
                // library's list.
                if (mDownY >= 0 && !mRefreshing && mListener != null
                        && event.getY() - mDownY > PULL_DISTANCE * getResources().getDisplayMetrics().density) {
                    mRefreshing = true;
                    mListener.onRefresh();
                }
                mDownY = -1;
                break;
        }
        return super.onTouchEvent(event);
    }
}
