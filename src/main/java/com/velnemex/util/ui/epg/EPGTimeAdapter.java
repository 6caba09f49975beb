/*
 * Splits the EPGAdapter's duration into one-hour slots, each slot view built by a subclass and
 * sized in pixels from the EPGAdapter's seconds-per-dip scale. getCount rounds the duration up to
 * whole hours, and getView passes each slot's start time and length to the abstract getView before
 * setting its size along the orientation axis.
 */
package com.velnemex.util.ui.epg;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.velnemex.util.ui.epg.twlv.TwoWayAbsListView;

public abstract class EPGTimeAdapter extends BaseAdapter {

    private EPGAdapter mEpgAdapter;
    private Context mContext;
    // 0 = horizontal
    private int mOrientation = EPGView.HORIZONTAL;

    public EPGTimeAdapter(Context context, EPGAdapter epgAdapter, int orientation) {
        super();
        this.mEpgAdapter = epgAdapter;
        this.mContext = context;
        this.mOrientation = orientation;
    }

    @Override
    public final int getCount() {
        // Ceiling division into hours: 5400 s gives (5400 + 3599) / 3600 = 2 slots, 7200 s gives
        // exactly 2, and 0 gives 0.
        return (int)((mEpgAdapter.getDuration() + 3600 - 1) / 3600);
    }

    @Override
    public final Object getItem(int position) {
        // Slots carry no item objects; they are described only by the times passed to the abstract
        // getView.
        return null;
    }

    @Override
    public final long getItemId(int position) {
        return 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

        // Turns dips per second into pixels per second and inverts it, e.g. getSecForOneDip 10
        // gives 0.1 dip/s, at density 2.0 that is 0.2 px/s, so 5 s per pixel.
        float secForOnePix = 1f / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1 / mEpgAdapter.getSecForOneDip(), mContext.getResources().getDisplayMetrics());
        // A slot starts at getStart() plus whole hours, e.g. position 2 starts 7200 s later, and
        // every slot passes a 3600 s duration.
        View view = this.getView(position * 60L * 60L + this.mEpgAdapter.getStart(),  1 * 60 * 60, convertView, parent);
        if(this.mOrientation == EPGView.HORIZONTAL)
        {
            // An hour is 3600 / secForOnePix pixels long, e.g. 720 px at 5 s/px. The horizontal
            // orientation lays hours side by side.
            TwoWayAbsListView.LayoutParams params = new TwoWayAbsListView.LayoutParams((int)(60 * 60 / secForOnePix), TwoWayAbsListView.LayoutParams.MATCH_PARENT);
            view.setLayoutParams(params);
        }
        else {
            TwoWayAbsListView.LayoutParams params = new TwoWayAbsListView.LayoutParams(TwoWayAbsListView.LayoutParams.MATCH_PARENT, (int)(60 * 60 / secForOnePix));
            view.setLayoutParams(params);
        }

        return view;

    }

    public abstract View getView(long begin, long duration, View convertView, ViewGroup parent);

    public Context getContext() {
        return mContext;
    }

    public EPGAdapter getEPGAdapter() {
        return mEpgAdapter;
    }
}
