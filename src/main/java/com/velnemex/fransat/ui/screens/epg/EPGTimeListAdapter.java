package com.velnemex.fransat.ui.screens.epg;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.velnemex.util.ui.epg.EPGAdapter;
import com.velnemex.util.ui.epg.EPGTimeAdapter;

/**
 * This adapter supplies EPGTimeCellView cells to the time row of the guide.
 */
public class EPGTimeListAdapter extends EPGTimeAdapter {

    public EPGTimeListAdapter(Context context, EPGAdapter adapter) {
        // The extra constructor argument is passed as 0.
        super(context, adapter, 0);
    }

    @Override
    public View getView(long programStartTimestamp, long timeInterval, View convertView, ViewGroup parent) {
        // A recycled view is reused and only its time is reset. A new one is created only when
        // there is none to reuse.
        EPGTimeCellView timeCellView = (EPGTimeCellView) convertView;
        if (timeCellView == null) {
            timeCellView = new EPGTimeCellView(getContext());
        }

        timeCellView.setTime(programStartTimestamp, timeInterval);

        return timeCellView;
    }
}
