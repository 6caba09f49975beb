/*
 * Adapts the channels of an EPGAdapter to a BaseAdapter whose views use TwoWayAbsListView layout
 * params. The item count comes from the EPGAdapter, while a subclass supplies each channel object
 * and builds its view. The final getView wraps the subclass's view and sets its size along the
 * orientation axis from the EPGAdapter's per-channel size, so subclasses cannot change that
 * sizing.
 */
package com.velnemex.util.ui.epg;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.velnemex.util.ui.epg.twlv.TwoWayAbsListView;

public abstract class EPGChannelAdapter<T> extends BaseAdapter{

    private EPGAdapter mEpgAdapter;
    private Context mContext;
    // 1 = vertical
    private int mOrientation = EPGView.VERTICAL;

    public EPGChannelAdapter(Context context, EPGAdapter epgAdapter, int orientation) {
        super();

        this.mEpgAdapter = epgAdapter;
        this.mContext = context;
        this.mOrientation = orientation;
    }

    @Override
    public final int getCount() {
        return mEpgAdapter.getChannelCount();
    }

    @Override
    public final Object getItem(int position) {
        // Returns the subclass's channel for the position, typed as Object.
        return this.getChannel(position);
    }

    @Override
    public final long getItemId(int position) {
        // Every position reports id 0, so item ids do not tell channels apart.
        return 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = this.getView(this.getChannel(position), convertView, parent);

        // In a vertical orientation each channel gets a fixed height and full width. Otherwise
        // it gets a fixed width and full height. getChannelSize() is in dip and is converted to
        // pixels and truncated, e.g. 60 dip at density 2.0 gives 120 px.
        if(this.mOrientation == EPGView.VERTICAL)
        {
            int channelSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mEpgAdapter.getChannelSize(position), mContext.getResources().getDisplayMetrics());
            TwoWayAbsListView.LayoutParams params = new TwoWayAbsListView.LayoutParams(TwoWayAbsListView.LayoutParams.MATCH_PARENT, channelSize);
            view.setLayoutParams(params);
        }
        else {
            int channelSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mEpgAdapter.getChannelSize(position), mContext.getResources().getDisplayMetrics());
            TwoWayAbsListView.LayoutParams params = new TwoWayAbsListView.LayoutParams(channelSize, TwoWayAbsListView.LayoutParams.MATCH_PARENT);
            view.setLayoutParams(params);
        }
        return view;

    }

    /**
     * Subclasses build the channel view here; the final getView then replaces its layout params,
     * so any params set here are lost.
     */
    public abstract View getView(T channel, View convertView, ViewGroup parent);

    /**
     * Expected to return a channel for each position from 0 to getCount() - 1, since getView and
     * getItem both call it.
     */
    public abstract T getChannel(int position);

    public Context getContext() {
        return mContext;
    }

    public EPGAdapter getEPGAdapter() {
        return mEpgAdapter;
    }
}
