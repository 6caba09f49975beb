/*
 * Supplies one pager page per program airing, each built from a program-details layout.
 * instantiateItem fills a page in two stages. First come the fields known from the airing itself:
 * channel, title, genre, duration, start and end times, and date. Then the airing's program
 * callback fills the summary, subtitle, year and credits later, posted through a Handler the
 * adapter owns. A 16:9 preview image is sized after the first layout pass and loaded just after.
 * The page view itself is the key object: destroyItem removes it and isViewFromObject compares by
 * identity.
 */
package com.velnemex.fransat.ui.popups;

import android.app.Activity;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.Callbacks;
import com.velnemex.fransat.model.TVCredit;
import com.velnemex.fransat.model.TVProgram;
import com.velnemex.fransat.model.TVProgramAiring;
import com.velnemex.fransat.ui.components.LogoView;
import com.velnemex.fransat.ui.components.TVArtworkImageView;
import com.velnemex.fransat.ui.core.FontManager;
import com.velnemex.fransat.util.SwipeHelper;
import com.velnemex.fransat.util.TimeHelper;

import java.util.Date;
import java.util.List;

public class ProgramDetailPopupAdapter extends PagerAdapter {

	/**
	 * Indexed by pager position; getCount returns its size.
	 */
	private List<TVProgramAiring> mAirings = null;
	private Activity mActivity;
	private boolean isTablet;
	/**
	 * Created together with the adapter, so it posts to the looper of the thread that built it;
	 * program details that arrive through the callback are applied via this handler.
	 */
	private Handler _handler = new Handler();

	public ProgramDetailPopupAdapter(Activity activity,
			List<TVProgramAiring> list, boolean isTablet) {
		this.mAirings = list;
		this.mActivity = activity;
		this.isTablet = isTablet;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object arg2) {
		// The object is the page view returned by instantiateItem, so removing it from the
		// container is the only cleanup.
		container.removeView((View) arg2);
	}

	@Override
	public int getCount() {
		return mAirings.size();
	}

	@Override
	public Object instantiateItem(final ViewGroup container, 
			final int position) {
		LayoutInflater inflater = LayoutInflater.from(mActivity);
		// Inflated without a parent and added to the container only at the end of this method.
		final View view = inflater.inflate(R.layout.activity_program_details,
				null);
		// Phones only; tablets get no touch listener on this layout.
		if (!isTablet) {
			LinearLayout linearLayout = (LinearLayout) view
					.findViewById(R.id.linearLayout1);
			linearLayout.setOnTouchListener(new View.OnTouchListener() {

				public boolean onTouch(View v, MotionEvent event) {

					// Each touch event delivered to this layout flips the stored
					// "imgNavVisibility" flag, and returning true consumes the event.
					Boolean vis = SwipeHelper.getStringPreference(
							"imgNavVisibility", mActivity);
					if (vis) {
						SwipeHelper.recordPreference("imgNavVisibility", false,
								mActivity);
					} else {
						SwipeHelper.recordPreference("imgNavVisibility", true,
								mActivity);
					}

					return true;
				}
			});
		}
		ImageView imageViewClose = (ImageView) view
				.findViewById(R.id.imageButtonClose);
		// findViewById returns null when the inflated layout has no close button, so the handler
		// is attached only where one exists.
		if (imageViewClose != null) {
			imageViewClose.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mActivity.finish();

				}
			});
		}
		
		final TVArtworkImageView imageViewPreview = (TVArtworkImageView) view
				.findViewById(R.id.imageViewPreview);
		
		// Width is unknown until layout, so the height is set in the first layout pass at 16:9 of
		// the width. Integer division applies: width 640 gives 360, and width 1000 gives 562.
		imageViewPreview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				int imageHeight = (imageViewPreview.getWidth() * 9) / 16;
				
				ViewGroup.LayoutParams lp = imageViewPreview.getLayoutParams();
				lp.height = imageHeight;
				imageViewPreview.setLayoutParams(lp);
				// Removed after the first pass so the relayout triggered by setLayoutParams
				// doesn't resize the view again.
				imageViewPreview.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				
				/* postpone loading the bitmap */
				imageViewPreview.post(new Runnable() {
					public void run() {
						imageViewPreview.setArtwork(mAirings.get(position).preview, R.drawable.no_data_img);
					}
				});
			}
		});
		
		TVArtworkImageView imageViewLineupLogo = (TVArtworkImageView) view
				.findViewById(R.id.imageViewLineupLogoTopBar);
		TextView textViewOnChannel = (TextView) view
				.findViewById(R.id.textViewOnChannelTopBar);
		// The top bar shows the channel's lineup logo and its zap code in the program_on_channel
		// string.
		imageViewLineupLogo.setArtwork(mAirings.get(position).channel.lineup.logo);
		textViewOnChannel.setText(mActivity.getString(
				R.string.program_on_channel, mAirings.get(position).channel.zapCode));

		/* fill the rest of the layout */
		LogoView logoView = (LogoView) view
				.findViewById(R.id.logoViewDetail);
		// The logo view is optional in the layout and is filled only when present.
		if (logoView != null) {
			logoView.setChannel(mAirings.get(position).channel);
		}

		
		((TextView) view.findViewById(R.id.textViewTitle)).setText(mAirings
				.get(position).title.toUpperCase());
		((TextView) view.findViewById(R.id.textViewGenre))
				.setText(mAirings.get(position).type.fullName);
		((TextView) view.findViewById(R.id.textViewDuration))
				.setText(String.valueOf(mAirings.get(position).runtime / 60)
						+ " min");
		((TextView) view.findViewById(R.id.textViewStartTime))
				.setText(DateFormat.format(
						mActivity.getResources().getString(
								R.string.program_time_format),
						new Date(mAirings.get(position).start * 1000L))
						.toString());

		// Equal end-of-day values for now and for the airing start mean the same day, shown with
		// the program_today label; otherwise the start date is formatted with program_date_format
		// and upper-cased.
		long nTodayEndOfDay = TimeHelper.endOfDay(TimeHelper.now());
		long nProgramEndOfDay = TimeHelper
				.endOfDay(mAirings.get(position).start);

		if (nTodayEndOfDay == nProgramEndOfDay) {
			((TextView) view.findViewById(R.id.textViewDate)).setText(mActivity
					.getResources().getString(R.string.program_today));
		} else {
			((TextView) view.findViewById(R.id.textViewDate))
					.setText(DateFormat
							.format(mActivity
									.getResources()
									.getString(
											R.string.program_date_format),
									new Date(mAirings.get(position).start * 1000L))
							.toString().toUpperCase());
		}
		TextView endProgram = (TextView) view
				.findViewById(R.id.textViewEndTime);
		// The end is start plus runtime in seconds, scaled to milliseconds for Date, e.g. 3600 +
		// 5400 = 9000 s, shown as the time of 9000000 ms.
		long nEndTimeProgram = mAirings.get(position).start
				+ mAirings.get(position).runtime;
		endProgram.setText(DateFormat
				.format(mActivity.getResources().getString(
						R.string.program_time_format),
						new Date(nEndTimeProgram * 1000L)).toString());

		((TextView) view.findViewById(R.id.textViewSummary)).setText("...");

		// The summary stays "..." until this callback delivers a program; a null program leaves
		// the placeholder and every optional field as inflated.
		mAirings.get(position).program(new Callbacks.ProgramCallback() {
			
			@Override
			public void run(final TVProgram program) {
				if (program != null) {
					// The page view captured here is updated on the handler's thread rather than
					// on the thread that ran the callback.
					_handler.post(new Runnable() {
						@Override
						public void run() {
							TextView aSummary = (TextView) view
									.findViewById(R.id.textViewSummaryTitle);
							// An empty summary hides only the summary heading; the summary text is
							// set either way.
							if (program.summary.isEmpty()) {
								aSummary.setVisibility(View.GONE);
								
							}
							((TextView) view.findViewById(R.id.textViewSummary))
									.setText(program.summary);

							TextView subtitle = (TextView) view
									.findViewById(R.id.textViewSubTitle);
							if (subtitle != null) {
								// The season/episode prefix appears only when both are non-zero.
								// Season 2, episode 5 and subtitle "Pilot" give "S2E5 : Pilot"; if
								// either is zero the line is hidden.
								if ((program.season != 0)
										&& (program.episode != 0)) {
									subtitle.setVisibility(View.VISIBLE);
									subtitle.setText("S"
											+ String.valueOf(program.season)
											+ "E"
											+ String.valueOf(program.episode)
											+ " : " + program.subtitle);
								} else {
									subtitle.setVisibility(View.GONE);
								}

							}

							// The year label and value are shown or hidden together; zero or a
							// negative year hides both.
							if (program.year > 0) {
								((TextView) view
										.findViewById(R.id.textViewYearTitle))
										.setVisibility(View.VISIBLE);
								TextView year = (TextView) view
										.findViewById(R.id.textViewYear);
								year.setText(String.valueOf(program.year));
								year.setVisibility(View.VISIBLE);
							} else {
								((TextView) view
										.findViewById(R.id.textViewYearTitle))
										.setVisibility(View.GONE);
								((TextView) view
										.findViewById(R.id.textViewYear))
										.setVisibility(View.GONE);
							}
							// Builds one line per actor, "- name (role)", or "- name" when the
							// role is null, each ending in a newline.
							if (program.credits.containsKey(TVCredit.ACTORS)) {
								((TextView) view
										.findViewById(R.id.textViewActorsTitle))
										.setVisibility(View.VISIBLE);
								TextView alist = (TextView) view
										.findViewById(R.id.textViewActors);
								alist.setVisibility(View.VISIBLE);
								String value = "";
								for (TVCredit credit : program.credits
										.get(TVCredit.ACTORS)) {
									String role = credit.role;
									String person = credit.name;
									if (role != null) {
										value += "- " + person + " (" + role
												+ ")" + "\n";
									} else {
										value += "- " + person + "\n";
									}
								}

								alist.setText(value);
							}
							// Only the first director's name is shown, appended to the
							// program_details_director string.
							if (program.credits.containsKey(TVCredit.DIRECTORS)) {
								TextView dlist = (TextView) view
										.findViewById(R.id.textViewDirectors);
								dlist.setVisibility(View.VISIBLE);
								String name = program.credits
										.get(TVCredit.DIRECTORS).get(0).name;
								dlist.setText(mActivity.getResources()
										.getString(
												R.string.program_details_director)
										+ name);
							}

						}
					});
				}
			}
			
		});
		
		// Fonts are looked up inside this page's own view tree, so the inflated root is passed as
		// a ViewGroup.
		FontManager.getInstance().setFont((ViewGroup) view, R.id.textViewWatchOnTopBar, FontManager.FONT_HELVETICA_NEUE_BOLD);
		FontManager.getInstance().setFont((ViewGroup) view, R.id.textViewOnChannelTopBar, FontManager.FONT_HELVETICA_NEUE_BOLD);
		FontManager.getInstance().setFont((ViewGroup) view, R.id.textViewDate, FontManager.FONT_HELVETICA_NEUE_BOLD);
		FontManager.getInstance().setFont((ViewGroup) view, R.id.textViewStartTime, FontManager.FONT_HELVETICA_NEUE_BOLD);
		FontManager.getInstance().setFont((ViewGroup) view, R.id.textViewEndTime, FontManager.FONT_HELVETICA_NEUE_BOLD);
		FontManager.getInstance().setFont((ViewGroup) view, R.id.textViewTitle, FontManager.FONT_HELVETICA_NEUE_BOLD);
		FontManager.getInstance().setFont((ViewGroup) view, R.id.textViewGenreTitle, FontManager.FONT_HELVETICA_NEUE_BOLD);
		FontManager.getInstance().setFont((ViewGroup) view, R.id.textViewGenre, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
		FontManager.getInstance().setFont((ViewGroup) view, R.id.textViewDurationTitle, FontManager.FONT_HELVETICA_NEUE_BOLD);
		FontManager.getInstance().setFont((ViewGroup) view, R.id.textViewDuration, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
		FontManager.getInstance().setFont((ViewGroup) view, R.id.textViewYearTitle, FontManager.FONT_HELVETICA_NEUE_BOLD);
		FontManager.getInstance().setFont((ViewGroup) view, R.id.textViewYear, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
		FontManager.getInstance().setFont((ViewGroup) view, R.id.textViewSummaryTitle, FontManager.FONT_HELVETICA_NEUE_BOLD);
		FontManager.getInstance().setFont((ViewGroup) view, R.id.textViewSummary, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
		FontManager.getInstance().setFont((ViewGroup) view, R.id.textViewSubTitle, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
		FontManager.getInstance().setFont((ViewGroup) view, R.id.textViewDirectors, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
		FontManager.getInstance().setFont((ViewGroup) view, R.id.textViewActorsTitle, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
		FontManager.getInstance().setFont((ViewGroup) view, R.id.textViewActors, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
		
		// The page is added to the container and returned as its own key, which matches
		// isViewFromObject's identity check.
		container.addView(view);
		return view;
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}

}
