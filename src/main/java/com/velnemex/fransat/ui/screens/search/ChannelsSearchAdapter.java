/*
 * Supplies channel logo cells for search results. A cell is inflated from the channel cell layout
 * only when no view is recycled, and it is sized to the width and height given at construction. On
 * every call the cell's LogoView is then rebound to the channel at that position.
 */
package com.velnemex.fransat.ui.screens.search;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVChannel;
import com.velnemex.fransat.ui.components.LogoView;
import com.jess.ui.TwoWayAbsListView;

public class ChannelsSearchAdapter extends ArrayAdapter<TVChannel> {
    private static final String TAG = "ChannelsSearchAdapter";
    private int mItemW;
    private int mItemH;

    public ChannelsSearchAdapter(Context context, int itemW, int itemH)
    {
        // getView inflates view_channel_cell itself, so the layout id passed here is not inflated
        // by this class.
        super(context, R.layout.view_program_phone);
        mItemW = itemW;
        mItemH = itemH;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent)
    {
        Log.i(TAG, "::getView:position=" + position);

        // Inflating and sizing happen only for new views. Recycled views keep the layout params
        // they were given when they were created.
        if (convertView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(getContext());

            // Inflating with a null parent gives the view no layout params, so explicit grid
            // params are set on the next line.
            convertView = inflater.inflate(R.layout.view_channel_cell, null);

            convertView.setLayoutParams(new TwoWayAbsListView.LayoutParams(mItemW, mItemH));
        }

        LogoView logo = (LogoView) convertView.findViewById(R.id.logoView);

        TVChannel channel = getItem(position);
        // If the item is null the logo is left unchanged, so a recycled cell keeps showing its
        // previous channel.
        if (channel != null) logo.setChannel(channel);

        return convertView;
    }

}
