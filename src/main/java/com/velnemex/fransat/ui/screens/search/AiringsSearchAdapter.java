/*
 * Supplies the grid cells for program airing search results. Each position is drawn by a
 * ProgramCellView sized to the width and height fixed at construction. A click on a cell is passed
 * on to the item click listener of the TwoWayGridView that hosts the adapter. The item list itself
 * is filled and emptied from outside through the ArrayAdapter add and clear methods.
 */
package com.velnemex.fransat.ui.screens.search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVProgramAiring;
import com.velnemex.fransat.ui.components.ProgramCellView;
import com.jess.ui.TwoWayAbsListView;
import com.jess.ui.TwoWayAdapterView;
import com.jess.ui.TwoWayGridView;

import java.util.EnumSet;

public class AiringsSearchAdapter extends ArrayAdapter<TVProgramAiring> {

    /**
     * Cell width and height in pixels, applied to every cell's layout params on each getView call.
     */
    private int mItemW;
    private int mItemH;

    public AiringsSearchAdapter(Context context, int itemW, int itemH)
    {
        // getView builds its own views and never calls the superclass version, so this layout
        // resource is not inflated by this class.
        super(context, R.layout.view_program_phone);
        mItemW = itemW;
        mItemH = itemH;
    }


    @Override
    public View getView(final int position, View convertView, final ViewGroup parent)
    {
        // Both branches below create the cell with the same three display options and give it the
        // same size.
        boolean isTablet = getContext().getResources().getBoolean(R.bool.is_tablet);

        ProgramCellView cell;
        if (isTablet) {
            if (convertView == null) {
                // A recycled convertView is reused as it is. A new cell is created only when none
                // is passed in.
                convertView = ProgramCellView.createInstance(getContext(), false,
                        EnumSet.of(ProgramCellView.Options.DISPLAY_FOOTER_TYPE,
                                ProgramCellView.Options.DISPLAY_FOOTER_CHANNEL_AND_TIME,
                                ProgramCellView.Options.DISPLAY_HEADER_TTT));
            }

            // The size is set again on every call, recycled views included, so each cell ends up
            // mItemW by mItemH.
            convertView.setLayoutParams(new TwoWayAbsListView.LayoutParams(mItemW, mItemH));
            cell = (ProgramCellView) convertView;
        }
        else
        {
            if (convertView == null)
                convertView = ProgramCellView.createInstance(getContext(), false, EnumSet.of(ProgramCellView.Options.DISPLAY_FOOTER_TYPE, ProgramCellView.Options.DISPLAY_FOOTER_CHANNEL_AND_TIME, ProgramCellView.Options.DISPLAY_HEADER_TTT));

            convertView.setLayoutParams(new TwoWayAbsListView.LayoutParams(mItemW, mItemH));
            cell = (ProgramCellView) convertView;
        }

        cell.setProgramAiring(getItem(position));

        // Forward cell clicks to the grid's item click listener
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Casting parent requires this adapter to be attached to a TwoWayGridView. The
                // listener is looked up at click time, so a listener set after the cells were
                // built is still the one called.
                TwoWayAdapterView.OnItemClickListener listener = ((TwoWayGridView)parent).getOnItemClickListener();
                // The position and id passed on are the ones captured when this cell was last
                // bound.
                listener.onItemClick((TwoWayGridView)parent, v, position, getItemId(position));
            }
        });


        return convertView;
    }
}
