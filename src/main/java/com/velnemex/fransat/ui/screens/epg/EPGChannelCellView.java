/*
 * Row header cell of the programme guide, showing a channel's logo and zap code, with the code in
 * yellow when the channel is a favourite and in white otherwise.
 */
package com.velnemex.fransat.ui.screens.epg;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVChannel;
import com.velnemex.fransat.ui.components.LogoView;
import com.velnemex.fransat.ui.core.FontManager;
import com.velnemex.fransat.util.FavoritesHelper;

public class EPGChannelCellView extends FrameLayout {
    private TVChannel mChannel;

    public EPGChannelCellView(Context context) {
        super(context);

        View.inflate(context, R.layout.view_epg_channel_cell, this);
        FontManager.getInstance().setFont(this, R.id.textViewChannelZapCode, FontManager.FONT_HELVETICA_NEUE_LIGHT);
    }

    public void setChannel(TVChannel aChannel) {
        // Rebinding is skipped when the same channel is already shown; aChannel must not be null,
        // since equals is called on it.
        if(!aChannel.equals(mChannel)) {
            mChannel = aChannel;

            LogoView logoView = (LogoView) findViewById(R.id.logoView);
            TextView textViewChannelZapcode = (TextView)findViewById(R.id.textViewChannelZapCode);

            logoView.setChannel(aChannel);
            textViewChannelZapcode.setText(aChannel.zapCode+"");
            // Favourites are looked up by the channel id turned into a string.
            if (FavoritesHelper.isChannelFavorite(getContext(), String.valueOf(aChannel.channelId)))
                textViewChannelZapcode.setTextColor(Color.YELLOW);
            else
                textViewChannelZapcode.setTextColor(Color.WHITE);
        }
    }

    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();

        // Passes the temporary detach on to the contained logo view.
        LogoView logoView = (LogoView) findViewById(R.id.logoView);
        logoView.onStartTemporaryDetach();
    }
}
