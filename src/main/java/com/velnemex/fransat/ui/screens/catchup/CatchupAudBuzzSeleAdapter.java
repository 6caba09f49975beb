/*
 * Supplies fixed-size grid cells for program airings, each a ProgramCellView with a footer date
 * and a header set by the cell type: 1 audience, 2 Twitter, 3 TTT. A click on a cell is forwarded
 * to the parent TwoWayGridView's item click listener with that item's position and id.
 */
package com.velnemex.fransat.ui.screens.catchup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVProgramAiringExtended;
import com.velnemex.fransat.ui.components.ProgramCellView;
import com.jess.ui.TwoWayAbsListView;
import com.jess.ui.TwoWayAdapterView;
import com.jess.ui.TwoWayGridView;

import java.util.EnumSet;

public class CatchupAudBuzzSeleAdapter extends ArrayAdapter<TVProgramAiringExtended> {

	private int mItemW;
	private int mItemH;
	private int cellType;
	private int audienceType = 1 , buzzType = 2 , selectionType = 3;
	
	public CatchupAudBuzzSeleAdapter(Context context, int aItemW, int aItemH, int aCellType) {
		super(context, R.layout.view_program_phone);

		mItemW = aItemW;
		mItemH = aItemH;
		cellType = aCellType;
	}

	@Override	
	public View getView(final int position, View convertView, final ViewGroup parent) {
		// A recycled view keeps the header options it was built with, which holds because the cell
		// type of an adapter is only set in the constructor.
		if (convertView == null) {
			ProgramCellView aProgramView = null;
            if (cellType == audienceType){
            	aProgramView = ProgramCellView.createInstance(getContext(), false, EnumSet.of(ProgramCellView.Options.DISPLAY_FOOTER_DATE , ProgramCellView.Options.DISPLAY_HEADER_AUDIENCE));
            }else if (cellType == buzzType){
            	aProgramView = ProgramCellView.createInstance(getContext(), false, EnumSet.of(ProgramCellView.Options.DISPLAY_FOOTER_DATE , ProgramCellView.Options.DISPLAY_HEADER_TWITTER));
            }else if (cellType == selectionType) {
            	aProgramView = ProgramCellView.createInstance(getContext(), false, EnumSet.of(ProgramCellView.Options.DISPLAY_FOOTER_DATE , ProgramCellView.Options.DISPLAY_HEADER_TTT));
			}
            convertView = aProgramView;			
		}
        
        // Needed for Jess Grid Views
		convertView.setLayoutParams(new TwoWayAbsListView.LayoutParams(mItemW, mItemH));


		ProgramCellView aProgramCellView = (ProgramCellView) convertView;
		aProgramCellView.setProgramAiring(getItem(position));
        // A fresh listener is set on every bind so that position captures the row now shown, not
        // the one the recycled view had before.
        aProgramCellView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	// The parent must be a TwoWayGridView, and its item click listener is read at
            	// click time, not at bind time.
            	TwoWayAdapterView.OnItemClickListener aOnClickListener = ((TwoWayGridView) parent).getOnItemClickListener();
            	
            	// Special processing for TwoWayGridView
            	TwoWayGridView aGridView = (TwoWayGridView) parent;
            	aOnClickListener.onItemClick(aGridView, v, position, getItemId(position));
            }
        });	

		return convertView;
	}
	
}
