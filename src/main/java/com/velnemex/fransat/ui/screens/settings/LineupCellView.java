/*
 * Shows one lineup as a grid cell: its logo, or its name when no logo image is loaded, plus a line
 * with the channel count. setChannelLineup binds a lineup and picks the selected look when the
 * view is selected or the lineup is the active one. setSelected applies the look again later,
 * through a runnable posted to the view's queue. On tablets the selected look changes the
 * background and the count's text color; on phones the highlight image is hidden. The count reads
 * as favorites over total only with favorites enabled and, when binding, an active lineup or, in
 * setSelected, a selected cell.
 */
package com.velnemex.fransat.ui.screens.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVChannelLineup;
import com.velnemex.fransat.ui.components.TVArtworkImageView;
import com.velnemex.fransat.ui.core.FontManager;
import com.velnemex.fransat.util.FavoritesHelper;
import com.velnemex.util.DrawableHelper;

/**
 * Single cell for the lineups grid view
 */
public class LineupCellView extends FrameLayout {

    //
    // Private members

    /**
     * Context
     */
    private Context mContext;

    /**
     * Device is a tablet
     */
    private boolean mIsTablet;

    /**
     * Lineup
     */
    private TVChannelLineup mLineup;


    //
    // Construction

    public LineupCellView(Context aContext) {
        super(aContext);

        // Initialise
        mContext = aContext;
        // The layout's views become children of this FrameLayout, so every later findViewById on
        // this view finds the name, count, logo and highlight views.
        inflate(aContext, R.layout.view_settings_cell_lineups_cell, this);

        // The fonts are set on the cell's views, which must already exist, so these calls come
        // after the inflate.
        FontManager.getInstance().setFont(this, R.id.textViewName, FontManager.FONT_HELVETICA_NEUE_BOLD);
        FontManager.getInstance().setFont(this, R.id.textViewChannelsCount, FontManager.FONT_HELVETICA_NEUE_REGULAR);

        // Read once here; this flag picks the tablet or phone branch in both setChannelLineup and
        // setSelected.
        mIsTablet = mContext.getResources().getBoolean(R.bool.is_tablet);

        // Set as the foreground so it draws over the children and is not replaced by the
        // background drawables that the tablet branches swap.
        setForeground(getResources().getDrawable(R.drawable.item_background_holo_dark));
    }


    //
    // Public

    /**
     * Set lineup's properties to the cell
     *
     * @param aChannel Lineup
     */
    public void setChannelLineup(TVChannelLineup aChannel) {
        // The lineup is kept because the runnable posted by setSelected reads its channel count
        // later, so setChannelLineup must have run before that runnable does, or mLineup.channels
        // throws a NullPointerException.
        mLineup = aChannel;

        final TextView lTvName = (TextView) findViewById(R.id.textViewName);
        TVArtworkImageView lLogoImageView = (TVArtworkImageView) findViewById(R.id.imageViewLogo);

        // Logo
        lTvName.setVisibility(View.VISIBLE);
        // The name is shown first as a fallback; the listener below hides it once a non-null
        // bitmap arrives and shows it again if the image becomes null.
        lTvName.setText(mLineup.name);
        lLogoImageView.setOnUpdateListener(new TVArtworkImageView.OnUpdateListener() {

            @Override
            public void onImageUpdated(Bitmap image) {
                lTvName.setVisibility((image == null) ? View.VISIBLE : View.GONE);
            }

        });
        // The listener is attached before the artwork is set, so an update caused by this call
        // reaches it.
        lLogoImageView.setArtwork(mLineup.logo);

        // Channels count
        final TextView lChannelsCountTextView = (TextView) findViewById(R.id.textViewChannelsCount);


        boolean lBouquetSelected = false;

        // The lineup is compared with the active instance by reference, not by equals. Thus a cell
        // counts as selected if either the view's own state is set or it holds that very object.
        if (isSelected() || mLineup == TVChannelLineup.activeInstance()) {
            lBouquetSelected = true;
        }
        // Tablet (change background and txt color)
        if (mIsTablet) {
            if (lBouquetSelected) {
                setBackgroundDrawable(DrawableHelper.getInstance().getDrawableResource(mContext, R.drawable.fond_chaine_on));
                lChannelsCountTextView.setTextColor(Color.WHITE);
            } else {
                setBackgroundDrawable(DrawableHelper.getInstance().getDrawableResource(mContext, R.drawable.fond_chaine_off));
                lChannelsCountTextView.setTextColor(Color.GRAY);
            }
        }
        // Phone (highlight image view stays hidden)
        else {
            // On phones no background or color is changed; only the highlight view is kept hidden.
            ImageView lHilightImageView = (ImageView) findViewById(R.id.imageViewHighlight);

            lHilightImageView.setVisibility(GONE);
        }

        // is Active then "X1/X2"
        String lAxBouquet;
        // The favorites format gets two strings, first the favorites count and then the total. For
        // example, 12 favorites in an 80-channel active lineup pass "12" and "80". The other
        // format gets the channel count as an int.
        if (mLineup == TVChannelLineup.activeInstance() && FavoritesHelper.isFavoritesEnabled(mContext)) {
            lAxBouquet = String.format(getContext().getString(R.string.settings_lineup_channels_count_fav),
                    String.valueOf(FavoritesHelper.getFavoritesChannelsSizeForActualBouquet(mContext)),
                    String.valueOf(mLineup.channels.size()));
        } else {
            lAxBouquet = String.format(getContext().getString(R.string.settings_lineup_channels_count), mLineup.channels.size());
        }
        lChannelsCountTextView.setText(lAxBouquet);
    }

    @Override
    public void setSelected(final boolean aSelected) {

        // The update runs later on the view's message queue, so its look replaces one set by a
        // setChannelLineup call made before the runnable runs.
        post(new Runnable() {

            @Override
            public void run() {
                final TextView lChannelsCountTextView = (TextView) findViewById(R.id.textViewChannelsCount);
                Log.d("EZE", "setSelected : " + aSelected + " (" + mLineup + ")");

                // Tablet (change background and txt color)
                if (mIsTablet) {
                    if (aSelected) {
                        setBackgroundDrawable(DrawableHelper.getInstance().getDrawableResource(mContext, R.drawable.fond_chaine_on));
                        lChannelsCountTextView.setTextColor(Color.WHITE);
                    } else {
                        setBackgroundDrawable(DrawableHelper.getInstance().getDrawableResource(mContext, R.drawable.fond_chaine_off));
                        // Unselected text is gray, as setChannelLineup sets it.
                        lChannelsCountTextView.setTextColor(Color.GRAY);
                    }
                }
                // Phone (highlight image view stays hidden)
                else {
                    ImageView lHilightImageView = (ImageView) findViewById(R.id.imageViewHighlight);
                    lHilightImageView.setVisibility(aSelected ? GONE : GONE);
                }

                // Favorites enabled and selected then "X1/X2"
                String lAxBouquet;
                // Unlike setChannelLineup, this checks the selected flag, not whether the lineup
                // is the active one.
                if (FavoritesHelper.isFavoritesEnabled(mContext) && aSelected) {
                    lAxBouquet = String.format(getContext().getString(R.string.settings_lineup_channels_count_fav),
                            String.valueOf(FavoritesHelper.getFavoritesChannelsSizeForActualBouquet(mContext)),
                            String.valueOf(mLineup.channels.size()));
                } else {
                    lAxBouquet = String.format(getContext().getString(R.string.settings_lineup_channels_count), mLineup.channels.size());
                }
                lChannelsCountTextView.setText(lAxBouquet);
            }

        });


        // The superclass state changes at once, before the posted runnable runs, so a
        // setChannelLineup in between already sees the new value through isSelected().
        super.setSelected(aSelected);
    }

}
