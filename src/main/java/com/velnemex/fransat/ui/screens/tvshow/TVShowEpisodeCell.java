/*
 * Shows one episode in a season grid cell. setEpisodes fills in the episode number, the uppercased
 * subtitle and the first artwork, then asks the episode for its airings on the active channel
 * lineup. The airings callback flattens the lists of all channels, sorts them by start time and
 * keeps the first airing that starts now or later in nextDiffusion. It then sends message 1 to a
 * Handler, which shows the time line and formats that start. Binding the same episode again does
 * nothing, so a reused cell only redraws when its episode changes.
 */
package com.velnemex.fransat.ui.screens.tvshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.Callbacks;
import com.velnemex.fransat.model.TVChannel;
import com.velnemex.fransat.model.TVChannelLineup;
import com.velnemex.fransat.model.TVProgram;
import com.velnemex.fransat.model.TVProgramAiring;
import com.velnemex.fransat.ui.components.TVArtworkImageView;
import com.velnemex.fransat.ui.components.TVArtworkShadowedImageView;
import com.velnemex.fransat.ui.core.FontManager;
import com.velnemex.fransat.util.TimeHelper;
import com.velnemex.util.DrawableHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Cell component
 */
public class TVShowEpisodeCell extends FrameLayout {

	/**
	 * Kept as a field because the Handler reads it after setEpisodes has returned.
	 */
	private TextView textViewEpisodeTime;
	private TVProgram mEpisode;
	/**
	 * Written by the airings callback just before message 1 is sent; the Handler reads its start,
	 * in seconds, to build the text.
	 */
	private TVProgramAiring nextDiffusion;

	/***************************** Public methods ****************************/
	public TVShowEpisodeCell(Context context) {
		super(context);

		// Inflates the layout into this frame; every findViewById in this class depends on it.
		View.inflate(context, R.layout.view_tvshow_episode, this);
	}

	/**
	 * Set program informations
	 * 
	 * @param episode 
	 */
	public void setEpisodes(TVProgram episode) {
		// Skips all rebuilding, and a repeated airings request, when the cell is bound to an equal
		// episode again, e.g. when the grid calls getView twice for one position.
		if(mEpisode == null || !mEpisode.equals(episode)) {
			mEpisode = episode;
			final TVArtworkShadowedImageView imagePreview = (TVArtworkShadowedImageView) findViewById(R.id.imageViewPreview);
			TextView textViewEpisodeNumber = (TextView) findViewById(R.id.textViewEpisodeNumber);
			TextView textViewEpisodeName = (TextView) findViewById(R.id.textViewEpisodeName);
			textViewEpisodeTime = (TextView) findViewById(R.id.textViewEpisodeTime);
			
			//Initial state
			textViewEpisodeTime.setVisibility(View.GONE);
			
			final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
			// The spinner is hidden only when the image view reports an updated bitmap through the
			// listener below.
			progressBar.setVisibility(View.VISIBLE);
			
			// The placeholder keeps a reused cell from showing the previous episode's picture
			// while the new one loads.
			imagePreview.setImageDrawable(DrawableHelper.getInstance().getDrawableResource(getContext(), R.drawable.no_data_img));
			imagePreview.setOnUpdateListener(new TVArtworkImageView.OnUpdateListener() {
				@Override
				public void onImageUpdated(Bitmap bitmap) {
					progressBar.setVisibility(View.GONE);
				}
			});
			
			// The episode value is appended to the label text, e.g. the label followed by 3.
			textViewEpisodeNumber.setText(getContext().getString(R.string.tvshow_details_episode) + mEpisode.episode);
			textViewEpisodeName.setText(mEpisode.subtitle.toUpperCase());
			
			// Only the first artwork is used; an empty list leaves the placeholder in place.
			if(mEpisode.artworks.size() != 0)
				imagePreview.setArtwork(mEpisode.artworks.get(0));

			FontManager.getInstance().setFont(this, R.id.textViewEpisodeNumber, FontManager.FONT_HELVETICA_NEUE_BOLD);
			FontManager.getInstance().setFont(this, R.id.textViewEpisodeName, FontManager.FONT_HELVETICA_NEUE_LIGHT);
			FontManager.getInstance().setFont(this, R.id.textViewEpisodeTime, FontManager.FONT_HELVETICA_NEUE_REGULAR);
			
			// A new Handler is made on each binding, on the thread running setEpisodes, and
			// message 1 is the only case it handles.
			final Handler handler = new Handler() {

		        @Override
		        public void handleMessage(Message msg) {

		          switch(msg.what) {
		            case 1:{
		            	textViewEpisodeTime.setVisibility(View.VISIBLE);
		            	
		            	SimpleDateFormat sDF = new SimpleDateFormat();

		            	String test;
		            	// Compares the start of the day of the airing with today's. An airing
		            	// later today is put into the "today" sentence with the today format; any
		            	// other day shows the date format alone.
		            	if(TimeHelper.startOfDay(nextDiffusion.start) == TimeHelper.startOfDay(TimeHelper.now())){
		            		sDF = new SimpleDateFormat(getContext().getString(R.string.tvshow_details_next_airing_today_date_format));
		            		// The start is in seconds; the 1000L factor keeps the multiplication
		            		// in long.
		            		test = sDF.format(new Date(nextDiffusion.start*1000L));
		            		textViewEpisodeTime.setText(getContext().getString(R.string.tvshow_details_next_airing_today,test));
		            	}else{
		            		sDF=new SimpleDateFormat(getContext().getString(R.string.tvshow_details_next_airing_date_format));	            		
		            		test = sDF.format(new Date(nextDiffusion.start*1000L));
		            		textViewEpisodeTime.setText(test);
		            	}
		            	
		            }
		          }
		        }
				};
				
					// Snapshot of the episode at request time, compared by reference in the
					// callback.
					final TVProgram boundEpisode = mEpisode;
					mEpisode.airingsForChannelLineup(TVChannelLineup.activeInstance(), new Callbacks.AiringsForChannelCallback() {
					
					@Override
					public void run(Map<TVChannel, List<TVProgramAiring>> airings) {
						
						// A null or empty result leaves the airing line hidden, and so does a cell
						// rebound to another episode meanwhile.
						if (airings == null || airings.size() == 0 || boundEpisode != mEpisode) return;
						List<TVProgramAiring> airingsList = new ArrayList<TVProgramAiring>();
						for (Map.Entry<TVChannel, List<TVProgramAiring>> entry : airings.entrySet()) {
							List<TVProgramAiring> channelAirings = entry.getValue();
							for (TVProgramAiring tvProgramAiring : channelAirings) {
								airingsList.add(tvProgramAiring);
							}
						}
						// Ascending by start, so the loop below meets the earliest airing first;
						// starts 300, 100, 200 become 100, 200, 300.
						Collections.sort(airingsList, new Comparator<TVProgramAiring>() {
							@Override
							public int compare(TVProgramAiring lhs, TVProgramAiring rhs) {
								return (int) (lhs.start - rhs.start);
							}
							
						});
						
						// Picks the first airing whose start is not before now: with now = 250 and
						// starts 100, 200, 300 it takes 300. If every airing is past, no message
						// is sent and the time line stays hidden.
						for(int i = 0; airingsList.size() > i; i++){
							if(airingsList.get(i).start >= TimeHelper.now()){
								nextDiffusion = airingsList.get(i);
								handler.sendMessage(handler.obtainMessage(1));
								break;
							}
						}	
					}
				});
				
				
	        
		}
	}

	/**
	 * Also forwards the temporary-detach event to the preview image view.
	 */
	@Override
	public void onStartTemporaryDetach() {
		super.onStartTemporaryDetach();
		TVArtworkShadowedImageView imagePreview = (TVArtworkShadowedImageView) findViewById(R.id.imageViewPreview);
		imagePreview.onStartTemporaryDetach();
	}
}
