/*
 * Supplies LineupCellView cells for the lineups grid. Each newly made cell gets the fixed width
 * and height given at construction, and each call binds the lineup at the requested position
 * again.
 */
package com.velnemex.fransat.ui.screens.settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.velnemex.fransat.model.TVChannelLineup;
import com.jess.ui.TwoWayAbsListView;

import java.util.List;

/**
 * Adapter for the lineups grid view
 */
public class LineupsAdapter extends ArrayAdapter<TVChannelLineup> {

    //
    // Private members

    /**
     * Context
     */
    private final Context mContext;

    /**
     * Cell height
     */
    private final int mItemH;

    /**
     * Cell width
     */
    private final int mItemW;


    //
    // Construction

    public LineupsAdapter(Context aContext, List<TVChannelLineup> aLineups, int aItemW, int aItemH) {
        // Resource id 0 is passed because getView builds its own cells and never uses
        // ArrayAdapter's inflation; the given list backs the adapter, and add() appends to it.
        super(aContext, 0, aLineups);
        mContext = aContext;
        mItemW = aItemW;
        mItemH = aItemH;
    }


    //
    // Adapter

    @Override
    public View getView(final int aPosition, View aConvertView, ViewGroup aParent) {
        LineupCellView lChannelsCellView = (LineupCellView) aConvertView;

        // Create view if no convert view provided
        if (lChannelsCellView == null) {
            lChannelsCellView = new LineupCellView(mContext);
            // Only new cells get layout params; a recycled cell keeps the size it was created
            // with.
            lChannelsCellView.setLayoutParams(new TwoWayAbsListView.LayoutParams(mItemW, mItemH));
        }

        // Set up cell properties
        TVChannelLineup lLineup = getItem(aPosition);
        // Recycled cells are bound again here, which resets their name, logo, look and count for
        // the new position.
        lChannelsCellView.setChannelLineup(getItem(aPosition));

        return lChannelsCellView;
    }

}
