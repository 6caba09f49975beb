/*
 * Shows one episode of a series in a popup: its title, season and episode numbers, subtitle and
 * summary come from a TVProgram passed in the launching Intent, and the next-airing panel starts
 * hidden. onCreate then asks the episode for its airings on the active channel lineup. The
 * callback merges the per-channel lists, sorts them by start time and stores the earliest one
 * starting at or after now in nextDiffusion. It then sends message 1 to a Handler, which shows the
 * panel, prints the airing date and loads the channel logo, and a tap on the panel opens
 * ProgramDetailsPopupActivity for that airing.
 */
package com.velnemex.fransat.ui.screens.tvshow;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.Callbacks;
import com.velnemex.fransat.model.TVChannel;
import com.velnemex.fransat.model.TVChannelLineup;
import com.velnemex.fransat.model.TVProgram;
import com.velnemex.fransat.model.TVProgramAiring;
import com.velnemex.fransat.ui.components.TVArtworkImageView;
import com.velnemex.fransat.ui.core.FontManager;
import com.velnemex.fransat.ui.core.PopupActivity;
import com.velnemex.fransat.ui.popups.ProgramDetailsPopupActivity;
import com.velnemex.fransat.util.TimeHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class EpisodeDetailsPopupActivity extends PopupActivity {

	public static final String EXTRA_EPISODE = "extraEpisode";
	

	private TVProgram episode;
	private TVProgramAiring nextDiffusion;
	private TextView textViewEpisodeTitle;
	private TextView textViewSeasonNumber;
	private TextView textViewEpisodeNumber;
	private TextView textViewEpisodeSubtitle;
	private TextView textViewEpisodeSummary;

	private RelativeLayout relativeLayoutNextDiffusion;
	private TextView textViewDateNextDiffusion;
	private TVArtworkImageView imageChannel;
	private ProgressBar progressBar;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so the base class's onCreate already runs with
		// this content view in place.
		this.setContentView(R.layout.activity_tvshow_episode_details);

		
		super.onCreate(savedInstanceState);
		
		// Callers must put a TVProgram under EXTRA_EPISODE; without it episode is null and the
		// field reads below throw.
		episode = (TVProgram) getIntent().getSerializableExtra(EXTRA_EPISODE);
		
		
		textViewEpisodeTitle = (TextView) findViewById(R.id.textViewEpisodeTitle);
		textViewSeasonNumber = (TextView) findViewById(R.id.textViewSeasonNumber);
		textViewEpisodeNumber = (TextView) findViewById(R.id.textViewEpisodeNumber);
		textViewEpisodeSubtitle = (TextView) findViewById(R.id.textViewEpisodeSubtitle);
		textViewEpisodeSummary = (TextView) findViewById(R.id.textViewEpisodeSummary);
		relativeLayoutNextDiffusion = (RelativeLayout) findViewById(R.id.relativeLayoutNextDiffusion);
		textViewDateNextDiffusion = (TextView) findViewById(R.id.textViewDateNextDiffusion);
		imageChannel = (TVArtworkImageView) findViewById(R.id.imageChannel);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		
		textViewEpisodeTitle.setText(episode.title);
		// The label and the number are joined with no separator, so with season 3 the text is the
		// resource string followed directly by 3; any spacing must be in the string resource.
		textViewSeasonNumber.setText(getString(R.string.tvshow_details_saison) + episode.season);
		textViewEpisodeNumber.setText(getString(R.string.tvshow_details_episode) + episode.episode);
		

		textViewEpisodeSubtitle.setText(episode.subtitle);

		textViewEpisodeSummary.setText(episode.summary);
		
		
		
		// Hide by default
		relativeLayoutNextDiffusion.setVisibility(View.GONE);
		
		
		// setup fonts
		FontManager.getInstance().setFont(this, R.id.textViewEpisodeTitle, FontManager.FONT_HELVETICA_NEUE_BOLD);
		FontManager.getInstance().setFont(this, R.id.textViewSeasonNumber, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
		FontManager.getInstance().setFont(this, R.id.textViewEpisodeNumber, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
		FontManager.getInstance().setFont(this, R.id.textViewEpisodeSubtitle, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
		FontManager.getInstance().setFont(this, R.id.textViewEpisodeSummary, FontManager.FONT_HELVETICA_NEUE_REGULAR);
		FontManager.getInstance().setFont(this, R.id.textViewNextDiffusion, FontManager.FONT_HELVETICA_NEUE_BOLD);
		FontManager.getInstance().setFont(this, R.id.textViewDateNextDiffusion, FontManager.FONT_HELVETICA_NEUE_BOLD);
		

		// closing
		((ImageView) findViewById(R.id.imageButtonClose)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		
		
		// The Handler is built on the UI thread in onCreate, so handleMessage runs there and can
		// touch views even if the airings callback runs elsewhere. Message 1 means nextDiffusion
		// has just been set.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					relativeLayoutNextDiffusion.setVisibility(View.VISIBLE);
					relativeLayoutNextDiffusion.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							final Intent launchDetails = new Intent(getApplicationContext(), ProgramDetailsPopupActivity.class);
							launchDetails.putExtra("extraProgramAiring", nextDiffusion);
							startActivity(launchDetails);
						}
					});
					
					final SimpleDateFormat sdf = new SimpleDateFormat(getApplicationContext().getString(R.string.tvshow_details_next_airing_date_format));
					// The start value is multiplied by 1000 because format takes milliseconds, so
					// start holds seconds; for example 1,000 becomes 1,000,000 ms.
					textViewDateNextDiffusion.setText(sdf.format(nextDiffusion.start * 1000L));
					
					// The progress bar is hidden only when the logo image arrives, so it stays
					// visible while the logo loads.
					imageChannel.setOnUpdateListener(new TVArtworkImageView.OnUpdateListener() {
						@Override
						public void onImageUpdated(Bitmap image) {
							
							progressBar.setVisibility(View.GONE);
						}
					});
					imageChannel.setArtwork(nextDiffusion.channel.logo);
				}
			}
		};
		
		// Fetching the next airing
		this.episode.airingsForChannelLineup(TVChannelLineup.activeInstance(), new Callbacks.AiringsForChannelCallback() {
			@Override
			public void run(final Map<TVChannel, List<TVProgramAiring>> channelsProgramAiringDic) {
				
				// With no airings nothing is sent, and the panel stays hidden.
				if (channelsProgramAiringDic == null || channelsProgramAiringDic.size() == 0) {
					return;
				}
				
				final List<TVProgramAiring> airings = new ArrayList<TVProgramAiring>();
				for (final Map.Entry<TVChannel, List<TVProgramAiring>> entry : channelsProgramAiringDic.entrySet()) {

					final List<TVProgramAiring> diffusions = entry.getValue();
					for (final TVProgramAiring airing : diffusions) {
						airings.add(airing);
					}
				}
				
				// Order by start time ascending and take the first one not before TimeHelper.now()
				Collections.sort(airings, new Comparator<TVProgramAiring>() {
					@Override
					public int compare(TVProgramAiring lhs, TVProgramAiring rhs) {
						// The result is negative when lhs starts first, which gives ascending
						// order; for starts 100 and 250 it returns -150, so the 100 airing comes
						// first.
						return (int) (lhs.start - rhs.start);
					}
				});
				
				// The first airing starting at or after now wins; with starts 90, 120 and 300 and
				// now at 100, the 120 airing is chosen. If every airing is in the past, no message
				// is sent and the panel stays hidden.
				for (int i = 0; airings.size() > i; i++) {
					final TVProgramAiring airing = airings.get(i);
					if (airing.start >= TimeHelper.now()) {
						nextDiffusion = airings.get(i);
						
						// Returning here stops the scan, so at most one message is sent.
						handler.sendMessage(handler.obtainMessage(1));
						return;
					}
				}
			}
		});
	}
}
