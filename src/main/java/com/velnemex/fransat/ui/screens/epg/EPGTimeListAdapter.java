/*
 * Supplies the horizontal time header, where each slot is an EPGTimeCellView given the slot's
 * start timestamp and interval.
 */
package com.velnemex.fransat.ui.screens.epg;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.velnemex.util.ui.epg.EPGAdapter;
import com.velnemex.util.ui.epg.EPGTimeAdapter;
import com.velnemex.util.ui.epg.EPGView;

public class EPGTimeListAdapter extends EPGTimeAdapter {

    public EPGTimeListAdapter(Context context, EPGAdapter adapter) {
        super(context, adapter, EPGView.HORIZONTAL);
    }

    @Override
    public View getView(long programStartTimestamp, long timeInterval, View convertView, ViewGroup parent) {
        // Reuses the recycled cell when one is given, else creates one; the cast expects
        // convertView to be an EPGTimeCellView.
        EPGTimeCellView timeCellView = (EPGTimeCellView) convertView;
        if (timeCellView == null) {
            timeCellView = new EPGTimeCellView(getContext());
        }

        timeCellView.setTime(programStartTimestamp, timeInterval);

        return timeCellView;
    }
}
