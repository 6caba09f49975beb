/*
 * Renders one TV airing as a cell: a preview image with a progress bar, title, channel logo, zap
 * code, a relative time text, and an optional header badge for rating, audience or Twitter buzz.
 * Instances come from createInstance, which picks a phone or tablet, normal or big layout and
 * stores the context and Options that setProgramAiring later reads; the plain constructors leave
 * both unset. setProgramAiring fills every child from the airing, or clears them on null. A tap on
 * the Twitter badge loads the program and opens a live-tweet or message popup through mHandler.
 */
package com.velnemex.fransat.ui.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.Callbacks;
import com.velnemex.fransat.model.TVChannel;
import com.velnemex.fransat.model.TVProgram;
import com.velnemex.fransat.model.TVProgramAiring;
import com.velnemex.fransat.model.TVProgramAiringExtended;
import com.velnemex.fransat.ui.core.FontManager;
import com.velnemex.fransat.ui.popups.LiveTweetPopupActivity;
import com.velnemex.fransat.ui.popups.TwitterPopupMessage;
import com.velnemex.fransat.util.FavoritesHelper;
import com.velnemex.fransat.util.TimeHelper;
import com.velnemex.fransat.util.TwitterHelper;
import com.velnemex.util.DrawableHelper;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;

public class ProgramCellView extends FrameLayout
{
	private static final String TAG = "ProgramCellView";

	/* INNER TYPES */
	/* ----------- */

	public enum Options
	{
		/**
		 * Footer flags choose the subtitle and the zap code and time line; header flags are tried
		 * in the order TTT, audience, Twitter, and only the first one present takes effect.
		 */
		DISPLAY_FOOTER_TYPE,
		DISPLAY_FOOTER_DATE,
		DISPLAY_FOOTER_CHANNEL_AND_TIME,
		DISPLAY_HEADER_AUDIENCE,
		DISPLAY_HEADER_TWITTER,
		DISPLAY_HEADER_TTT;
	}

	/* VIEWS */
	/* ----- */

	private Object mImageUpdateID;

	/* DATA */
	/* ---- */

	private TVProgramAiring		mAiring;
	/**
	 * Non-null once createInstance has run; an empty set shows no footer extras and no header
	 * badge.
	 */
	private EnumSet<Options>	displayOptions;

	private Context mContext;

	/* HANDLER */
	/* ------- */

	final Handler mHandler = new Handler();

	/* LIFECYCLE */
	/* --------- */

	public ProgramCellView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public ProgramCellView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ProgramCellView(final Context context)
	{
		super(context);
	}

	public static ProgramCellView createInstance(Context context, boolean big, EnumSet<Options> options)
	{
		Resources res = context.getResources();
		// Read from resources; it selects both the layout and the fonts below.
		boolean isTablet = res.getBoolean(R.bool.is_tablet);

		int viewId;

		if (isTablet) viewId = (big) ? R.layout.view_program_tablet_big : R.layout.view_program_tablet;
		else viewId = (big) ? R.layout.view_program_phone_big : R.layout.view_program_phone;

		// Inflated without a parent, so the layout's root must be a ProgramCellView or the cast
		// fails.
		ProgramCellView view = (ProgramCellView) LayoutInflater.from(context).inflate(viewId, null);

		view.mContext = context;

		// A null options argument becomes an empty set, so later contains() calls never see null.
		if (options != null) view.displayOptions = options;
		else view.displayOptions = EnumSet.noneOf(Options.class);

		// Tablets style the title and subtitle separately, while phones set only the title font;
		// setProgramAiring tolerates a missing subtitle view.
		if (isTablet)
		{
			FontManager.getInstance().setFont(view, R.id.textViewTitle, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
			FontManager.getInstance().setFont(view, R.id.textViewSubTitle, FontManager.FONT_HELVETICA_NEUE_REGULAR);
		}
		else FontManager.getInstance().setFont(view, R.id.textViewTitle, FontManager.FONT_HELVETICA_NEUE_BOLD);

		FontManager.getInstance().setFont(view, R.id.textViewChannelZapCode, FontManager.FONT_HELVETICA_NEUE_REGULAR);
		FontManager.getInstance().setFont(view, R.id.textViewTime, FontManager.FONT_HELVETICA_NEUE_REGULAR);

		FontManager.getInstance().setFont(view, R.id.cartouche_bas_texte, FontManager.FONT_HELVETICA_NEUE_REGULAR);

		return view;
	}

	/* ACCESSORS */
	/* --------- */

	@SuppressLint("SimpleDateFormat")
	public void setProgramAiring(final TVProgramAiring programAiring)
	{
		// An equal airing is not rebound; null always passes through and clears the cell.
		if (mAiring != null && programAiring != null && mAiring.equals(programAiring))
			return;

		TVArtworkImageView previewImage = (TVArtworkImageView) ProgramCellView.this.findViewById(R.id.imageViewPreview);
		// Artwork is requested at half scale on API levels below 11.
		previewImage.setArtworkScale((Build.VERSION.SDK_INT<11) ? 0.5f : 1.0f);

		mAiring = programAiring;
		mImageUpdateID = null;

		boolean isTablet = mContext.getResources().getBoolean(R.bool.is_tablet);

		// The placeholder goes in at once, so a recycled cell does not keep the previous airing's
		// preview.
		previewImage.setImageDrawable(DrawableHelper.getInstance().getDrawableResource(mContext, R.drawable.no_data_img));

		final ProgressBar progress = (ProgressBar) this.findViewById(R.id.progressBar);
		TextView title = (TextView) this.findViewById(R.id.textViewTitle);
		TextView subtitle = (TextView) this.findViewById(R.id.textViewSubTitle);
		TextView zapCode = (TextView) this.findViewById(R.id.textViewChannelZapCode);
		TextView time = (TextView) this.findViewById(R.id.textViewTime);
		ImageView ratingImage = (ImageView) ProgramCellView.this.findViewById(R.id.cartouche_bas_rating_image);
		View twitterPG = ProgramCellView.this.findViewById(R.id.twitter_cartouche_bas);
		final ImageView footerImage = (ImageView) ProgramCellView.this.findViewById(R.id.cartouche_bas_image);
		final TextView footerText = (TextView) ProgramCellView.this.findViewById(R.id.cartouche_bas_texte);

		LogoView logoImage = (LogoView) this.findViewById(R.id.logoView);

		if (mAiring != null)
		{
			twitterPG.setVisibility(View.GONE);

			// The spinner stays until the preview view reports its first update, whatever bitmap
			// that update carries.
			progress.setVisibility(View.VISIBLE);

			previewImage.setArtwork(mAiring.preview, R.drawable.no_data_img);
			previewImage.setOnUpdateListener(new TVArtworkImageView.OnUpdateListener()
			{
				@Override
				public void onImageUpdated(Bitmap bitmap)
				{
					progress.setVisibility(View.GONE);
				}
			});

			// Phones show the title in upper case and tablets show it as given; mAiring.title must
			// be non-null on phones.
			if (isTablet) title.setText(mAiring.title);
			else title.setText(mAiring.title.toUpperCase());

			logoImage.setChannel(mAiring.channel);

			if (this.displayOptions.contains(Options.DISPLAY_FOOTER_CHANNEL_AND_TIME))
			{
				zapCode.setVisibility(View.VISIBLE);
				// A missing channel leaves the zap code empty and white.
				if (mAiring.channel != null) zapCode.setText(""+mAiring.channel.zapCode);
				else zapCode.setText("");
				// Favorites are looked up by the channel id as a string; a favorite channel's zap
				// code turns yellow.
				if (mAiring.channel != null && FavoritesHelper.isChannelFavorite(mContext, String.valueOf(mAiring.channel.channelId)))
				{
					zapCode.setTextColor(Color.YELLOW);
				}
				else
				{
					zapCode.setTextColor(Color.WHITE);
				}
				time.setVisibility(View.VISIBLE);
				time.setText(this.dateToDisplay());
			}
			else
			{
				zapCode.setVisibility(View.GONE);
				time.setVisibility(View.GONE);
			}

			if (subtitle != null)
			{
				// The type short name wins over the date when both flags are set; with neither
				// flag, the subtitle is emptied.
				if (	this.displayOptions.contains(Options.DISPLAY_FOOTER_TYPE)
						&& mAiring.type != null
						&& mAiring.type.shortName != null )
				{
					subtitle.setText(mAiring.type.shortName.toUpperCase());
				}
				else if (this.displayOptions.contains(Options.DISPLAY_FOOTER_DATE))
				{
					SimpleDateFormat sdf = new SimpleDateFormat("EEEE d/M");
					// start is in seconds, hence the 1000L factor; the pattern gives the full
					// weekday then day/month, upper-cased, e.g. MONDAY 14/7 in an English locale.
					subtitle.setText(sdf.format(new Date(mAiring.start * 1000L)).toUpperCase());
				}
				else subtitle.setText("");
			}

			if (displayOptions.contains(Options.DISPLAY_HEADER_TTT))
			{
				// Only the rating image is set here; twitterPG stays hidden from the reset above.
				this.showRatingsIfAvailable(ratingImage);
			}
			else if (this.displayOptions.contains(Options.DISPLAY_HEADER_AUDIENCE))
			{
				ratingImage.setVisibility((View.GONE));

				// An airing that is not extended gets no badge, and twitterPG stays hidden.
				if (mAiring instanceof TVProgramAiringExtended)
				{
					footerImage.setImageDrawable(DrawableHelper.getInstance().getDrawableResource(mContext, R.drawable.pg_box_audience));
					// French number formatting uses a comma decimal, so an audience of 1.5 shows
					// as 1,5M.
					footerText.setText( NumberFormat.getNumberInstance(Locale.FRANCE).format(((TVProgramAiringExtended)mAiring).audience) + "M");
					twitterPG.setVisibility(View.VISIBLE);
				}
			}
			else if (this.displayOptions.contains(Options.DISPLAY_HEADER_TWITTER))
			{
				ratingImage.setVisibility((View.GONE));

				if (mAiring instanceof TVProgramAiringExtended)
				{
					footerImage.setImageDrawable(DrawableHelper.getInstance().getDrawableResource(mContext, R.drawable.pg_box_twitter));
					footerText.setText(((TVProgramAiringExtended)mAiring).getBuzzTwitterString());
					twitterPG.setVisibility(View.VISIBLE);
					twitterPG.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// The airing is taken at the tap, so a cell rebound meanwhile opens
							// the tapped one.
							final TVProgramAiring airing = mAiring;
							// The popup is started through mHandler, the Handler created with this
							// view, so it runs on that Handler's looper and not inside the
							// callback.
							airing.program(new Callbacks.ProgramCallback()
							{

								@Override
								public void run(final TVProgram program)
								{
									// A null program opens nothing.
									if (program != null)
									{
										mHandler.post(new Runnable()
										{
											@Override
											public void run()
											{
												// An airing that has started, finished or not, opens
												// the live-tweet popup; a future one opens the
												// message popup.
												if (airing.start <= TimeHelper.now())
												{
													// The cast requires twitterTags to be an ArrayList
													// at runtime.
													ArrayList<String> tags = (ArrayList<String>) program.twitterTags;
													Intent i = new Intent(getContext(), LiveTweetPopupActivity.class);
													i.putExtra("extraProgramAiring", airing);
													i.putStringArrayListExtra("twitterTags", tags);
													getContext().startActivity(i);
												}
												else
												{
													// The message popup opens once the account lookup
													// answers, whatever the result.
													TwitterHelper.getInstance().getTwitterAccount(new Callbacks.TwitterAccountCallback()
													{

														@Override
														public void run(boolean userHasTwitterSession)
														{
															Intent i = new Intent(getContext(), TwitterPopupMessage.class);
															i.putExtra("extraProgramAiring", airing);
															getContext().startActivity(i);
														}
													});
												}
											}
										});
									}
								}

							});

						}
					});
				}
			}
			else
			{
				// With no header option, both the badge and the rating are hidden.
				twitterPG.setVisibility(View.GONE);
				ratingImage.setVisibility((View.GONE));
			}
		}
		else // no airing, we display nothing
		{
			// INVISIBLE keeps the spinner's space in the layout, unlike the GONE used for the
			// other views.
			progress.setVisibility(View.INVISIBLE);

			title.setText("");
			if (subtitle != null) subtitle.setText("");
			logoImage.setChannel(null);
			zapCode.setVisibility(View.GONE);
			time.setVisibility(View.GONE);
			twitterPG.setVisibility(View.GONE);
			ratingImage.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the logo and zap code for a channel on its own, without touching mAiring; channel must
	 * be non-null, because its zapCode is read unguarded.
	 */
	public void setChannel(final TVChannel channel)
	{
		LogoView logoImage = (LogoView) this.findViewById(R.id.logoView);
		TextView zapCode = (TextView) this.findViewById(R.id.textViewChannelZapCode);

		logoImage.setVisibility(View.VISIBLE);
		zapCode.setVisibility(View.VISIBLE);

		logoImage.setChannel(channel);
		zapCode.setText("" + channel.zapCode);
	}

	/* HELPERS */
	/* ------- */

	@SuppressWarnings("deprecation")
	private void showRatingsIfAvailable(ImageView ratingImage)
	{
		BitmapDrawable bd = null;

		// Each of the three star levels maps to its box drawable; any other rating hides the
		// image.
		switch (mAiring.editorialRating)
		{
		case OneStar:
			bd = (BitmapDrawable) DrawableHelper.getInstance().getDrawableResource(mContext, R.drawable.pg_box_t);
			break;

		case TwoStars:
			bd = (BitmapDrawable) DrawableHelper.getInstance().getDrawableResource(mContext, R.drawable.pg_box_tt);
			break;

		case ThreeStars:
			bd = (BitmapDrawable) DrawableHelper.getInstance().getDrawableResource(mContext, R.drawable.pg_box_ttt);
			break;

		default:
			break;
		}

		if (bd != null)
		{
			ratingImage.setImageDrawable(bd);
			ratingImage.setVisibility(View.VISIBLE);
		}
		else
		{
			ratingImage.setVisibility(View.GONE);
		}
	}

	private String dateToDisplay()
	{
		// All times are in seconds, as the 1000L factors show. The airing is treated as finished,
		// on air (both ends inclusive) or upcoming.
		long now = TimeHelper.now();

		// if the program is finished
		if (mAiring.start + mAiring.runtime < now)
		{
			SimpleDateFormat sdf;
			// A finished airing that started today uses the today pattern, and an earlier one uses
			// the general past pattern.
			if (mAiring.start >= TimeHelper.startOfDay(now))
			{
				sdf = new SimpleDateFormat(getResources().getString(R.string.time_today_past_at));
			}
			else
			{
				sdf = new SimpleDateFormat(getResources().getString(R.string.time_past_at));
			}

			return sdf.format(new Date(mAiring.start * 1000L));
		}
		// if the program is on the air
		else if (now >= mAiring.start && now <= mAiring.start + mAiring.runtime)
		{
			// Whole hours once past the first hour, otherwise whole minutes: 5400 s elapsed gives
			// 1 and 1500 s gives 25, while exactly 3600 s still shows as 60 minutes.
			if ((now - mAiring.start) > 3600) return String.format(getResources().getString(R.string.time_more_than), (now - mAiring.start) / 3600);
			else return String.format(getResources().getString(R.string.time_for), (now - mAiring.start) / 60);
		}
		// if the program hasn't started yet
		else
		{
			// Under a minute shows the now string, under an hour shows whole minutes (1800 s gives
			// 30), and anything later gets a clock-time pattern.
			long timeToStart = mAiring.start - now;

			if (timeToStart < 3600)
			{
				if (timeToStart < 60) return getResources().getString(R.string.time_now);
				return String.format(getResources().getString(R.string.time_soon), timeToStart / 60);
			}

			else
			{
				SimpleDateFormat sdf;

				// Today versus a later day is decided against endOfDay(now).
				if (mAiring.start < TimeHelper.endOfDay(now)) sdf = new SimpleDateFormat(getResources().getString(R.string.time_today_at));
				else sdf = new SimpleDateFormat(getResources().getString(R.string.time_next_at));
				return sdf.format(new Date(mAiring.start * 1000L));
			}
		}
	}

	@Override
	public void onStartTemporaryDetach()
	{
		// Passes the temporary detach on to the preview and to the logo, which forwards it to its
		// own image.
		super.onStartTemporaryDetach();
		((TVArtworkImageView) this.findViewById(R.id.imageViewPreview)).onStartTemporaryDetach();
		((LogoView) this.findViewById(R.id.logoView)).onStartTemporaryDetach();
	}

	/* END OF CLASS */
	/* ------------ */
}
