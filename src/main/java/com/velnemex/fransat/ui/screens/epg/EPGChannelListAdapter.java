/*
 * Feeds the guide's vertical channel column: positions index straight into the given channel list,
 * and each row is drawn by an EPGChannelCellView.
 */
package com.velnemex.fransat.ui.screens.epg;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.velnemex.fransat.model.TVChannel;
import com.velnemex.util.ui.epg.EPGAdapter;
import com.velnemex.util.ui.epg.EPGChannelAdapter;
import com.velnemex.util.ui.epg.EPGView;

import java.util.List;

public class EPGChannelListAdapter extends EPGChannelAdapter<TVChannel> {
	private List<TVChannel> mChannels;

	public EPGChannelListAdapter(Context aContext, EPGAdapter aSource, List<TVChannel> aChannels) {
	    super(aContext, aSource, EPGView.VERTICAL);

	    mChannels = aChannels;
	}
	
	@Override
	public TVChannel getChannel(int aPosition) {
	    return mChannels.get(aPosition);
	}
	
	@Override
	public View getView(TVChannel aItem, View aConvertView, ViewGroup aParent) {
	    // A recycled view must be an EPGChannelCellView made here, or the cast fails; setChannel
	    // then rebinds it only when the channel differs.
	    EPGChannelCellView channelCellView = (EPGChannelCellView)aConvertView;

	    if (channelCellView == null)
	        channelCellView = new EPGChannelCellView(getContext());

	    channelCellView.setChannel(aItem);
	    
	    return channelCellView;
	}
}
