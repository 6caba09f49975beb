/*
 * Feeds channel logos into a two-way grid as square cells, with a grey background on the channel
 * last passed to setCurrentChannel. A click on a cell is passed on to the parent grid's item-click
 * listener, so that listener gets the same position and id as for a normal item click.
 */
package com.velnemex.fransat.ui.screens.live;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.velnemex.fransat.FransatApplication;
import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVChannel;
import com.velnemex.fransat.ui.components.LogoView;
import com.jess.ui.TwoWayAbsListView;
import com.jess.ui.TwoWayGridView;

import java.util.List;

public class ChannelsLiveAdapter extends ArrayAdapter<TVChannel> {

    private final static String TAG = "ChannelsLiveAdapter";

    /**
     * The channel drawn with a grey background. While it is null no cell is highlighted. It is
     * matched with equals, not by identity.
     */
    TVChannel currentChannel;
    private List<TVChannel> channels;
    private Context context;

    public ChannelsLiveAdapter(Context context, int textViewResourceId, List<TVChannel> channels) {
        super(context, textViewResourceId, channels);
        this.channels = channels;
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        Log.i(TAG, "::getView:position=" + position);

        // Cell side in pixels is 82 dp scaled by screen density, so at density 2.0 it is 164 px,
        // for a square cell.
        int bmpDimensions = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 82, FransatApplication.getAppContext().getResources().getDisplayMetrics());

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.view_live_channel_logo, null);
            convertView.setLayoutParams(new TwoWayAbsListView.LayoutParams(bmpDimensions, bmpDimensions));
        }

        LogoView previewImageView = (LogoView) convertView.findViewById(R.id.logoLiveView);

        TVChannel channel = getItem(position);
        if (channel != null) {
            previewImageView.setChannel(channel);
            previewImageView.setEnabled(false);


            // Both branches set a colour because a recycled view may still carry the grey of an
            // earlier current channel.
            if (currentChannel != null && channel.equals(currentChannel)) {
                convertView.setBackgroundColor(Color.GRAY);
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }

        }

        // Casts parent to TwoWayGridView and calls its listener directly, so this adapter must sit
        // in such a grid that already has an item-click listener set.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TwoWayGridView parentGridView = (TwoWayGridView) parent;
                parentGridView.getOnItemClickListener().onItemClick(parentGridView, v, position, getItemId(position));
            }
        });

        return convertView;
    }

    /**
     * notifyDataSetChanged makes the grid rebind its visible cells, so the highlight moves at
     * once.
     */
    public void setCurrentChannel(TVChannel currentChannel) {
        this.currentChannel = currentChannel;
        notifyDataSetChanged();
    }
}
