/*
 * Shows a TV series' details in a popup and lets the user open its episodes, media, links, sharing
 * and mail actions from a bottom button bar. onCreate reads the series from the launching intent,
 * fills the text views, and sizes the preview to 16:9 before loading the poster. It then chains
 * asynchronous fetches: artworks, then videos, each adding a button-bar bit when a list arrives;
 * airings run as a separate chain that picks the next airing. The lists and the next airing are
 * kept in fields that the button handler and the mail body read later, so they stay null until
 * their callbacks have run.
 */
package com.velnemex.fransat.ui.screens.tvshow;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.Callbacks;
import com.velnemex.fransat.model.TVArtwork;
import com.velnemex.fransat.model.TVChannelLineup;
import com.velnemex.fransat.model.TVProgramAiring;
import com.velnemex.fransat.model.TVProgramVideo;
import com.velnemex.fransat.model.TVSeries;
import com.velnemex.fransat.model.TVSeriesAiring;
import com.velnemex.fransat.ui.components.LogoView;
import com.velnemex.fransat.ui.components.TVArtworkImageView;
import com.velnemex.fransat.ui.core.BottomButtonBarHelper;
import com.velnemex.fransat.ui.core.FontManager;
import com.velnemex.fransat.ui.core.PopupActivity;
import com.velnemex.fransat.ui.popups.FacebookLoginPopupActivity;
import com.velnemex.fransat.ui.popups.LiveTweetPopupActivity;
import com.velnemex.fransat.ui.popups.MediaGalerieActivity;
import com.velnemex.fransat.ui.popups.ProgramDetailsPopupActivity;
import com.velnemex.fransat.util.MailHelper;
import com.velnemex.fransat.util.TimeHelper;
import com.facebook.Session;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Receives bottom-bar clicks through BottomButtonBarHelper and a Facebook login result through
 * onActivityResult.
 */
public class TVShowDetailsPopupActivity extends PopupActivity implements BottomButtonBarHelper.OnBottomButtonClickedListener {
	private static final String TAG = "TVShowDetailsPopupActivity";

	/**
	 * Intent extra key under which the launching activity must pass a Serializable TVSeries;
	 * onCreate casts it without a null check.
	 */
	public static final String EXTRA_SERIE = "extraSerie";

	/**
	 * Request code that lets onActivityResult tell the Facebook login result apart from other
	 * results.
	 */
	private static final int REQUEST_FACEBOOK_LOGIN = 1;

	private BottomButtonBarHelper mBottomButtonBarHelper;

	private TVSeries mSerie;
	/**
	 * Set by the artworks callback; may still be null, or be set to null by that callback, when
	 * the photos button is pressed, and is passed as the media list extra.
	 */
	private List<TVArtwork> mArtworks;
	/**
	 * Set by the videos callback, which only runs after the artworks callback; null until then or
	 * if no list came back.
	 */
	private List<TVProgramVideo> mVideos;
	/**
	 * Set only when a next airing is found and resolved; getHtmlNextAiring returns an empty string
	 * while it is null.
	 */
	private TVProgramAiring mNextAiring;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tvshow_details);

		// create the button bar helper
		mBottomButtonBarHelper = new BottomButtonBarHelper((ViewGroup) findViewById(R.id.root));
		mBottomButtonBarHelper.setOnBottomButtonClickedListener(this);

		// Every later step reads mSerie, so a missing or wrong extra fails here or on first use.
		mSerie = (TVSeries) getIntent().getSerializableExtra(EXTRA_SERIE);
		Log.d(TAG, "called with serie: " + mSerie);

		final TVArtworkImageView previewImageView = (TVArtworkImageView) findViewById(R.id.imageViewPreview);
	    final FrameLayout previewImageContainerView = (FrameLayout) findViewById(R.id.imageViewPreviewContainer);
	    // The container width is only known after layout, so the 16:9 height is set from a
	    // one-shot global layout callback.
	    previewImageContainerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

	        @SuppressWarnings("deprecation")
			@SuppressLint("NewApi") @Override
	        public void onGlobalLayout() {
	            // Removed at once so the resize below does not fire this listener again on the
	            // next layout pass.
	            previewImageContainerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

	            // Integer 16:9 height from the measured width, e.g. width 1080 gives 1080 * 9 / 16
	            // = 607 after truncation.
	            int newHeight = previewImageContainerView.getWidth() * 9 / 16;
	            ViewGroup.LayoutParams params = previewImageContainerView.getLayoutParams();
	            params.height = newHeight;
	            previewImageContainerView.setLayoutParams(params);

	            // Posted so the artwork loads after this layout callback returns and the new
	            // height has been requested.
	            previewImageView.post(new Runnable() {
	            	@Override
	            	public void run() {
	            		previewImageView.setOnUpdateListener(new TVArtworkImageView.OnUpdateListener() {
	            			@Override
	            			public void onImageUpdated(Bitmap bitmap) {
	            				findViewById(R.id.progressBarPreview).setVisibility(View.GONE);
	            			}
	            		});
	            		// The update listener is set before the artwork so the preview progress
	            		// bar is hidden when the image arrives; no_data_img is the fallback
	            		// drawable.
	            		previewImageView.setArtwork(mSerie.poster, R.drawable.no_data_img);
	            	}
	            });
	        }
	    });

		// bottom bar button visibility bit flags
		int fillDetailsFlags = 0x200E0 |
				(mSerie.wikipediaLink != null ? 0x10000 : 0) |
				(mSerie.facebookLink != null ? 0x8000 : 0) |
				(mSerie.officialLink != null ? 0x400 : 0);
		// The progress stays visible until the videos callback ends; the bits ORed above depend
		// only on which of the three links are non-null.
		mBottomButtonBarHelper.setButtonBarProgressVisible(true);
		mBottomButtonBarHelper.setButtonBarButtonsVisibility(fillDetailsFlags);

		// Videos are fetched inside the artworks callback, so both requests run one after the
		// other, never in parallel.
		mSerie.artworks(new Callbacks.ArtworksCallback() {
			@Override
			public void run(List<TVArtwork> artworks) {
				mArtworks = artworks;
				if (artworks != null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Reads the current flags and ORs in one bit, keeping any bits already
							// set.
							mBottomButtonBarHelper.setButtonBarButtonsVisibility(mBottomButtonBarHelper.getButtonBarButtonsVisibility() |
									0x100);
						}
					});
				}
				// Runs whether or not artworks came back, so the progress bar is always hidden at
				// the end of this chain.
				mSerie.videos(new Callbacks.VideosCallback() {
					@Override
					public void run(List<TVProgramVideo> videos) {
						mVideos = videos;
						if (videos != null) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mBottomButtonBarHelper.setButtonBarButtonsVisibility(mBottomButtonBarHelper.getButtonBarButtonsVisibility() |
											0x200);
								}
							});
						}

						// Posted after the optional flag update, so on the UI thread the bar stops
						// spinning only once that update has been applied.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mBottomButtonBarHelper.setButtonBarProgressVisible(false);
							}
						});
					}
				});
			}
		});

		FontManager.getInstance().setFont(this, R.id.textViewTitle, FontManager.FONT_HELVETICA_NEUE_BOLD);
		FontManager.getInstance().setFont(this, R.id.textViewTitleBar, FontManager.FONT_HELVETICA_NEUE_BOLD);
		FontManager.getInstance().setFont(this, R.id.textViewGenreTitle, FontManager.FONT_HELVETICA_NEUE_BOLD);
		FontManager.getInstance().setFont(this, R.id.textViewGenre, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
		FontManager.getInstance().setFont(this, R.id.textViewCountryTitle, FontManager.FONT_HELVETICA_NEUE_BOLD);
		FontManager.getInstance().setFont(this, R.id.textViewCountry, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
		FontManager.getInstance().setFont(this, R.id.textViewFormatTitle, FontManager.FONT_HELVETICA_NEUE_BOLD);
		FontManager.getInstance().setFont(this, R.id.textViewFormat, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
		FontManager.getInstance().setFont(this, R.id.textViewCreationTitle, FontManager.FONT_HELVETICA_NEUE_BOLD);
		FontManager.getInstance().setFont(this, R.id.textViewCreation, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
		FontManager.getInstance().setFont(this, R.id.textViewSummaryTitle, FontManager.FONT_HELVETICA_NEUE_BOLD);
		FontManager.getInstance().setFont(this, R.id.textViewSummary, FontManager.FONT_HELVETICA_NEUE_MEDIUM);

		((TextView) findViewById(R.id.textViewTitle)).setText(mSerie.title.toUpperCase());
		((TextView) findViewById(R.id.textViewTitleBar)).setText(mSerie.title.toUpperCase());
		((TextView) findViewById(R.id.textViewGenre)).setText(mSerie.type.fullName);
		// Joins the countries with ", ", e.g. [A, B, C] gives "A, B, C"; a null or empty list
		// leaves the text empty.
		TextView countriesTextView = (TextView)findViewById(R.id.textViewCountry);
		String countryList = new String();
		// The size check keeps the last-element get from running on an empty list.
		if (mSerie.countries != null && mSerie.countries.size() > 0) {
			int i = 0;
			for(i = 0 ; i < mSerie.countries.size() - 1 ; i++ ) {
				countryList += mSerie.countries.get(i) + ", ";
			}
			// After the loop i is the last index; for a single country the loop does not run and i
			// stays 0.
			countryList += mSerie.countries.get(i);
		}
		countriesTextView.setText(countryList);
		((TextView) findViewById(R.id.textViewFormat)).setText(getString(R.string.tvshow_details_format_format, mSerie.runtime));
		((TextView) findViewById(R.id.textViewCreation)).setText("" + mSerie.startYear);
		((TextView) findViewById(R.id.textViewSummary)).setText(mSerie.summary);

		((ImageButton) findViewById(R.id.imageButtonClose)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Next-airing area starts in its loading state; the callback below replaces it with either
		// the date layout or the no-airing text.
		findViewById(R.id.progressBarNextAiring).setVisibility(View.VISIBLE);
		findViewById(R.id.textViewNoNextAiring).setVisibility(View.GONE);
		findViewById(R.id.layoutNextAiringDate).setVisibility(View.GONE);

		FontManager.getInstance().setFont(this, R.id.textViewNoNextAiring, FontManager.FONT_HELVETICA_NEUE_BOLD);
		FontManager.getInstance().setFont(this, R.id.textViewNextAiringTitle, FontManager.FONT_HELVETICA_NEUE_BOLD);
		FontManager.getInstance().setFont(this, R.id.textViewNextAiring, FontManager.FONT_HELVETICA_NEUE_BOLD);

		// Airings are fetched for the active channel lineup and take their own chain, independent
		// of the artworks and videos fetches.
		mSerie.airings(TVChannelLineup.activeInstance(), new Callbacks.SeriesAiringsCallback() {
			@Override
			public void run(List<TVSeriesAiring> airings) {
				if (airings != null && airings.size() > 0) {
					// Keeps the earliest airing that starts strictly after now, e.g. with now =
					// 1000 and starts 900, 1500 and 1200 it keeps 1200.
					long min = Long.MAX_VALUE;
					TVSeriesAiring nextAiring = null;
					for (TVSeriesAiring airing : airings) {
						// An airing starting exactly now counts as past and is skipped.
						if (airing.start < min && airing.start > TimeHelper.now()) {
							min = airing.start;
							nextAiring = airing;
						}
					}
					// Captured as a final local so the UI runnable below can read the chosen
					// airing.
					final TVSeriesAiring serieAiring = nextAiring;
					if (serieAiring != null) {
						// Resolves the series airing into a program airing; that object is kept
						// for the mail body and passed to the program details screen.
						nextAiring.airing(new Callbacks.AiringCallback() {
							@Override
							public void run(final TVProgramAiring airing) {
								mNextAiring = airing;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										findViewById(R.id.progressBarNextAiring).setVisibility(View.GONE);
										findViewById(R.id.layoutNextAiringDate).setVisibility(View.VISIBLE);

										TextView nextAiringTextView = (TextView) findViewById(R.id.textViewNextAiring);

										// start is in seconds, so it is multiplied by 1000L into
										// milliseconds for Date; the long literal keeps the
										// product in long arithmetic.
										Date airingDate = new Date(serieAiring.start * 1000L);

										// Airings on today's calendar day, as
										// TimeHelper.startOfDay computes it, use the today
										// formats; any later day uses the full date format.
										if (TimeHelper.startOfDay(serieAiring.start) == TimeHelper.startOfDay(TimeHelper.now())) {
											SimpleDateFormat todaySdf = new SimpleDateFormat(getString(R.string.tvshow_details_next_airing_today_date_format));
											// Tablets also show season and episode numbers; phones
											// get the short string with only the time or date.
											if (mIsTablet) {
												nextAiringTextView.setText(getString(R.string.tvshow_details_next_airing_today_format, serieAiring.season, serieAiring.episode, todaySdf.format(airingDate)));
											} else {
												nextAiringTextView.setText(getString(R.string.tvshow_details_next_airing_today_short_format, todaySdf.format(airingDate)));
											}
										} else {
											SimpleDateFormat nextAiringDateSdf = new SimpleDateFormat(getString(R.string.tvshow_details_next_airing_date_format));
											if (mIsTablet) {
												nextAiringTextView.setText(getString(R.string.tvshow_details_next_airing_format, serieAiring.season, serieAiring.episode, nextAiringDateSdf.format(airingDate)));
											} else {
												nextAiringTextView.setText(getString(R.string.tvshow_details_next_airing_short_format, nextAiringDateSdf.format(airingDate)));
											}
										}

										((LogoView) findViewById(R.id.logoView)).setChannel(serieAiring.channel);

										// The button is enabled only on this path; the no-airing
										// path disables it.
										Button nextAiringButton = (Button) findViewById(R.id.buttonNextAiring);
										nextAiringButton.setEnabled(true);
										nextAiringButton.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												Intent intent = new Intent(TVShowDetailsPopupActivity.this, ProgramDetailsPopupActivity.class);
												// The extra key is a literal string and must match
												// the one ProgramDetailsPopupActivity reads.
												intent.putExtra("extraProgramAiring", airing);
												startActivity(intent);
											}
										});
									}
								});
							}
						});
					} else {
						// When every airing is already in the past, there is no next airing, as
						// for an empty list.
						run(null);
					}
				} else {
					// An empty or null airing list, or one with no airing to come, shows the "no
					// next airing" text and disables the button.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							findViewById(R.id.progressBarNextAiring).setVisibility(View.GONE);
							findViewById(R.id.textViewNoNextAiring).setVisibility(View.VISIBLE);
							((Button) findViewById(R.id.buttonNextAiring)).setEnabled(false);
						}
					});
				}
			}
		});
	}

	@Override
	public void onBottomButtonClicked(View view) {
		Bundle params = new Bundle();
		Intent intent;
		// Each id maps to one action; ids not listed fall to the empty default and do nothing.
		switch (view.getId()) {
			case R.id.buttonEpisodes:
				intent = new Intent(TVShowDetailsPopupActivity.this, TVShowEpisodesPopupActivity.class);
				intent.putExtra("extraSerie", mSerie);
				startActivity(intent);
				break;
			case R.id.buttonPhotos:
				intent = new Intent(TVShowDetailsPopupActivity.this, MediaGalerieActivity.class);
				intent.putExtra("extraSerie", mSerie);
				intent.putExtra("extraMediaList", (Serializable) mArtworks);
				startActivity(intent);
				break;
			case R.id.buttonVideos:
				intent = new Intent(TVShowDetailsPopupActivity.this, MediaGalerieActivity.class);
				intent.putExtra("extraMediaList", (Serializable) mVideos);
				intent.putExtra("extraSerie", mSerie);
				startActivity(intent);
				break;
			case R.id.buttonTwitter:
				shareWithTwitter();
				break;
			case R.id.buttonFacebook:
				shareWithFacebook();
				break;
			case R.id.buttonWikipediaLink:
				// The three link cases call toString on the link, so each depends on its link
				// being non-null when the button can be pressed.
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mSerie.wikipediaLink.toString()));
				startActivity(intent);
				break;
			case R.id.buttonFacebookLink:
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mSerie.facebookLink.toString()));
				startActivity(intent);
				break;
			case R.id.buttonNet:
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mSerie.officialLink.toString()));
				startActivity(intent);
				break;
			case R.id.buttonMail:
				sendEmail();
				break;
			default:
		}
	}

	/**
	 * Publishes only with an open Facebook session; otherwise it opens the login popup and waits
	 * for its result.
	 */
	private void shareWithFacebook() {
		Session session = Session.getActiveSession();
	    if (session != null && session.isOpened()) {
			// The series title is used as the hashtag argument of the message format string.
			String hashTag = mSerie.title;
			Bundle params = new Bundle();
			params.putString("message", String.format(getString(R.string.serie_facebook_message), hashTag));
			publishFacebookStory(params);
	    } else {
	    	// Started for a result so onActivityResult can retry the share after a successful
	    	// login.
	    	Intent intent = new Intent(TVShowDetailsPopupActivity.this, FacebookLoginPopupActivity.class);
            startActivityForResult(intent, REQUEST_FACEBOOK_LOGIN);
	    }
	}

	/**
	 * The superclass handler runs first; only the Facebook login request code is handled here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_FACEBOOK_LOGIN:
				switch (resultCode) {
					// Any code but a successful login drops the share.
					case FacebookLoginPopupActivity.RESULT_LOGGED_IN:
						// Calls shareWithFacebook again, which now checks the session once more
						// before publishing.
						shareWithFacebook();
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * The tag list is cast to ArrayList because putStringArrayListExtra accepts only that type.
	 */
	private void shareWithTwitter() {
		ArrayList<String> hashTags = (ArrayList<String>) mSerie.twitterTags;

		Intent intent = new Intent(TVShowDetailsPopupActivity.this, LiveTweetPopupActivity.class);
		intent.putExtra("extraSerie", mSerie);
		intent.putStringArrayListExtra("twitterTags", hashTags);
		startActivity(intent);
	}

	/**
	 * Builds the subject from the title, the body from the HTML helpers below, and attaches the
	 * preview image only when the series has a poster.
	 */
	private void sendEmail() {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/html");
		// The preview drawable is cast to BitmapDrawable, so the attachment relies on the image
		// view holding a bitmap drawable at this point.
		MailHelper.sendMail(this, String.format(getString(R.string.mail_tvshow_subject), mSerie.title), getHtmlBody(),
				mSerie.poster != null ? ((BitmapDrawable)((TVArtworkImageView) findViewById(R.id.imageViewPreview)).getDrawable()).getBitmap() : null);
	}

	/*
	 * Mail body generation
	 */

	private Spanned getHtmlBody() {
		// Sections are concatenated in order: title, summary, next airing, then the app link; an
		// empty section contributes only its separator.
		return Html.fromHtml(getHtmlTitle() + "\n" +
				getHtmlSummary() + "\n" +
				getHtmlNextAiring() + "\n" +
				getHtmlTelestarLink());
	}

	/**
	 * The grey line holds the genre and countries part, which ends with its own line break when
	 * not empty, followed by runtime and start year.
	 */
	private String getHtmlTitle() {
		String htmlTitle = String.format("<p>" +
				"<span>" +
				"<b style=\"font-size: larger\">%s</b><br>" +
				"<span style=\"color: #505050; font-size: smaller\">%s%s</span>" +
				"</span>" +
				"</p>",
				mSerie.title.toUpperCase(), getHtmlGenreAndCountries(), getHtmlRuntimeAndStartYear());
		return htmlTitle;
	}

	/**
	 * Four cases by whether the genre is set and the country list is non-empty, e.g. genre "Drama"
	 * with [A, B] gives "Drama, A, B<br>", and neither gives an empty string.
	 */
	private String getHtmlGenreAndCountries() {
		if (mSerie.type.genre != null && mSerie.countries != null && mSerie.countries.size() > 0) {
			String countryList = new String();
			int i = 0;
			for (i = 0 ; i < mSerie.countries.size() - 1 ; i++) {
				countryList += mSerie.countries.get(i) + ", ";
			}
			countryList += mSerie.countries.get(i);
			return String.format("%s, %s<br>", mSerie.type.genre, countryList);
		} else if (mSerie.type.genre == null && mSerie.countries != null && mSerie.countries.size() > 0){
			String countryList = new String();
			int i = 0;
			for (i = 0 ; i < mSerie.countries.size() - 1 ; i++) {
				countryList += mSerie.countries.get(i) + ", ";
			}
			countryList += mSerie.countries.get(i);
			return String.format("%s<br>", countryList);
		} else if (mSerie.type.genre != null && (mSerie.countries == null || mSerie.countries.size() == 0)) {
			return String.format("%s<br>", mSerie.type.genre);
		} else {
			return "";
		}
	}

	private String getHtmlRuntimeAndStartYear() {
		// Both values must be positive, e.g. runtime 52 and start year 2005 give "52 min, créée en
		// 2005"; otherwise the part is empty.
		if (mSerie.runtime > 0 && mSerie.startYear > 0) {
			return String.format("%d min, créée en %d", mSerie.runtime, mSerie.startYear);
		}
		return "";
	}

	/**
	 * One paragraph holding a link whose target and text both come from string resources.
	 */
	private String getHtmlTelestarLink() {
		String htmlTelestarLink = String.format("<p>" +
				"<a href=\"%s\">%s</a>" +
				"</p>",
				getString(R.string.app_google_play_link), getString(R.string.mail_app_link_text));
		return htmlTelestarLink;
	}

	/**
	 * The summary is inserted as it stands, so any markup it contains is parsed by Html.fromHtml
	 * with the rest of the body.
	 */
	private String getHtmlSummary() {
		if (mSerie.summary != null) {
			String htmlSummary = String.format("<p>" +
					"<i style=\"color:#505050; font-size: smaller\">%s</i>" +
					"</p>",
					mSerie.summary);
			return htmlSummary;
		}
		return "";
	}

	/**
	 * Empty until the airing chain in onCreate has resolved a next airing, so a mail sent earlier
	 * has no airing section.
	 */
	private String getHtmlNextAiring() {
        if (mNextAiring == null) {
			return "";
		}

		// start is in seconds, converted to milliseconds as in onCreate.
		Date nextAiringDate = new Date(mNextAiring.start * 1000L);
		// Quoted parts are literal, so the result has the full weekday, day and short month, then
		// " - ", the hour, a literal h and two-digit minutes.
		SimpleDateFormat nextAiringDateSdf = new SimpleDateFormat("EEEEdMMM' - 'H'h'mm");
		String nextAiringDateStr = nextAiringDateSdf.format(nextAiringDate);

		String htmlDates = String.format("<p>Prochaine diffusion :</p>" +
				"<p><b>%s - %s</b></p>",
				mNextAiring.channel.name, nextAiringDateStr);

		return htmlDates;
	}
}
