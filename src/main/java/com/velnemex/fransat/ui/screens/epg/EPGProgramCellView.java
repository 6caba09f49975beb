/*
 * Draws one programme cell of the guide grid and keeps its content readable while the grid
 * scrolls. setProgramAiring picks the no-data text or the airing layout, colours the bar by
 * whether the airing is past, on now or on tonight, and fills time, genre, duration, title,
 * summary, rating stars and, for long airings, a preview image. onLayout then places the root in
 * the part of the cell still inside the grid, fades it as that part narrows, and shrinks the
 * preview so the text moves along with it.
 */
package com.velnemex.fransat.ui.screens.epg;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVProgramAiring;
import com.velnemex.fransat.ui.components.TVArtworkImageView;
import com.velnemex.fransat.ui.core.FontManager;
import com.velnemex.fransat.util.TimeHelper;
import com.velnemex.util.DrawableHelper;
import com.velnemex.util.ui.epg.EPGView;

import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class EPGProgramCellView extends FrameLayout {
	@SuppressWarnings("unused")
	private static final String TAG = "EPGProgramCellView";

	private TVProgramAiring mAiring;
	private ViewGroup mRoot;
	private Handler mHandler = new Handler();
	private boolean mIsTablet;

	public EPGProgramCellView(Context context) {
		super(context);
		inflate(context, R.layout.view_epg_cell, this);

		mIsTablet = getResources().getBoolean(R.bool.is_tablet);

		FontManager.getInstance().setFont(this, R.id.textViewTime, FontManager.FONT_HELVETICA_NEUE_BOLD);
		FontManager.getInstance().setFont(this, R.id.textViewGenre, FontManager.FONT_HELVETICA_NEUE_REGULAR);
		FontManager.getInstance().setFont(this, R.id.textViewDuration, FontManager.FONT_HELVETICA_NEUE_REGULAR);
		FontManager.getInstance().setFont(this, R.id.textViewTitle, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
		FontManager.getInstance().setFont(this, R.id.textViewSummary, FontManager.FONT_HELVETICA_NEUE_REGULAR);
		FontManager.getInstance().setFont(this, R.id.textViewNoData, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
	}

	public void setProgramAiring(TVProgramAiring aiAring) {
		mAiring = aiAring;

		// mRoot is only assigned here, so setProgramAiring must run before the first onLayout.
		mRoot = (ViewGroup) findViewById(R.id.root);
		TextView textViewNoData = (TextView) findViewById(R.id.textViewNoData);
		final ViewGroup layoutCell = (ViewGroup) findViewById(R.id.layoutCell);
		final ViewGroup framePreview = (ViewGroup) findViewById(R.id.framePreview);
		final ViewGroup frameContent = (ViewGroup) findViewById(R.id.frameContent);

		// A null airing, as given for empty entries, shows only the no-data text.
		if (mAiring == null) {
			layoutCell.setVisibility(View.GONE);
			textViewNoData.setVisibility(View.VISIBLE);

		} else {
			layoutCell.setVisibility(View.VISIBLE);
			textViewNoData.setVisibility(View.GONE);

			long now = TimeHelper.now();
			long tonight = TimeHelper.tonight();

			// Bar colour: an airing that ended before now is past; one running now, or running at
			// the tonight instant, is on; anything else gets the plain bar.
			if (mAiring.start + mAiring.runtime < now) {
				layoutCell.setBackgroundResource(R.drawable.pg_bar_past);
			} else if (mAiring.start <= now && now <= mAiring.start + mAiring.runtime) {
				layoutCell.setBackgroundResource(R.drawable.pg_bar_on);
			} else if (mAiring.start <= tonight && tonight <= mAiring.start + mAiring.runtime) {
				layoutCell.setBackgroundResource(R.drawable.pg_bar_on);
			} else {
				layoutCell.setBackgroundResource(R.drawable.pg_bar);
			}

			// Times are in seconds, so airings of ten minutes or less (600) keep their bar but
			// hide preview and text; 601 shows them.
			if (mAiring.runtime <= 600) {
				framePreview.setVisibility(View.INVISIBLE);
				frameContent.setVisibility(View.INVISIBLE);

			} else {
				framePreview.setVisibility(View.VISIBLE);
				frameContent.setVisibility(View.VISIBLE);

				TextView textViewTime = (TextView) findViewById(R.id.textViewTime);
				TextView textViewGenre = (TextView) findViewById(R.id.textViewGenre);
				TextView textViewDuration = (TextView) findViewById(R.id.textViewDuration);
				TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
				TextView textViewSummary = (TextView) findViewById(R.id.textViewSummary);
				ImageView imageViewRatting = (ImageView) findViewById(R.id.imageViewRatting);
				TVArtworkImageView imageViewPreview = (TVArtworkImageView) findViewById(R.id.imageViewPreview);
				final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);

				// Start is turned into milliseconds; a start at 20:45 local time reads "20h45".
				textViewTime.setText(new SimpleDateFormat("HH'h'mm").format(new Date(mAiring.start * 1000)));
				textViewGenre.setText(mAiring.type.genre);
				// Whole minutes, rounded down: 5430 seconds gives "90min.".
				textViewDuration.setText(String.format("%dmin.", mAiring.runtime / 60));
				textViewTitle.setText(mAiring.title);

				if (textViewSummary != null)
					textViewSummary.setText(mAiring.summary);

				BitmapDrawable rattingDrawable = null;
				// Ratings without a case here leave the drawable null, which hides the stars.
				switch (this.mAiring.editorialRating) {
					case OneStar:
						rattingDrawable = (BitmapDrawable)DrawableHelper.getInstance().getDrawableResource(getContext(), R.drawable.rate1);
						break;
					case TwoStars:
						rattingDrawable = (BitmapDrawable)DrawableHelper.getInstance().getDrawableResource(getContext(), R.drawable.rate2);
						break;
					case ThreeStars:
						rattingDrawable = (BitmapDrawable)DrawableHelper.getInstance().getDrawableResource(getContext(), R.drawable.rate3);
						break;
				}

				if (rattingDrawable != null) {
					imageViewRatting.setImageDrawable(rattingDrawable);
					imageViewRatting.setVisibility(View.VISIBLE);
				} else
					imageViewRatting.setVisibility(View.GONE);

				// Hidden by default; only the artwork branch below shows it, until the image
				// arrives.
				progressBar.setVisibility(View.INVISIBLE);

				// A preview needs at least 3120 seconds (52 minutes) and either artwork or a
				// rating of SeizePlus or higher.
				if (mAiring.runtime >= 3120 && (mAiring.preview != null || mAiring.parentalRating.ordinal() >= TVProgramAiring.ParentalRating.SeizePlus.ordinal())) {
					framePreview.setVisibility(View.VISIBLE);

					// The highest ratings, and censored programs rated SeizePlus, show the csa16
					// image instead of the artwork.
					if (mAiring.parentalRating.ordinal() >= TVProgramAiring.ParentalRating.DixhuitPlus.ordinal()) {
						imageViewPreview.setImageDrawable(DrawableHelper.getInstance().getDrawableResource(getContext(), R.drawable.csa16));

					} else if (mAiring.parentalRating.ordinal() >= TVProgramAiring.ParentalRating.SeizePlus.ordinal() && mAiring.type.censored) {
						imageViewPreview.setImageDrawable(DrawableHelper.getInstance().getDrawableResource(getContext(), R.drawable.csa16));

					} else {
						imageViewPreview.setImageDrawable(DrawableHelper.getInstance().getDrawableResource(getContext(), R.drawable.no_data_img));
						progressBar.setVisibility(View.VISIBLE);

						// Hides the spinner once the artwork view reports an update.
						imageViewPreview.setOnUpdateListener(new TVArtworkImageView.OnUpdateListener() {
							@Override
							public void onImageUpdated(Bitmap bitmap) {
								progressBar.setVisibility(View.INVISIBLE);
							}
						});

						imageViewPreview.setArtwork(mAiring.preview, R.drawable.no_data_img);

					}

				} else
					framePreview.setVisibility(View.GONE);
			}
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if (getParent() != null) {
			// The parent must be the EPGView grid, or the cast fails.
			EPGView epgView = (EPGView) getParent();

			// rect is the cell's place in the grid; a negative left means part of the cell is
			// scrolled out on the left.
			final Rect rect = new Rect(left, top, right, bottom);
			final Rect size;
			final Rect content;

			// keep the cell content inside the visible part when scrolled past the left edge
			if (rect.left < 0)
				size = new Rect(-rect.left, 0, rect.width(), rect.height());
			else
				size = new Rect(0, 0, rect.width(), rect.height());

			// size spans the visible part: with left -100 and width 300 it runs from 100 to 300,
			// width 200. scrollRect is the cell's size capped at the grid width; the root is
			// measured to it and placed at size.left.
			final Rect scrollRect = new Rect(0, 0, rect.width(), rect.height());

			if (scrollRect.width() > epgView.getWidth())
				scrollRect.right = epgView.getWidth();

			final int widthSpec = MeasureSpec.makeMeasureSpec(scrollRect.width(), MeasureSpec.EXACTLY);
			final int heightSpec = MeasureSpec.makeMeasureSpec(scrollRect.height(), MeasureSpec.EXACTLY);

			mRoot.measure(widthSpec, heightSpec);
			mRoot.layout(size.left, size.top, size.left + scrollRect.width(), size.top + scrollRect.height());

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// Stays at 2 or more while the visible width is at least half of scrollRect's, and
				// falls below 1 only after that: left -250 on a 300 wide cell leaves 50, so alpha
				// is 100/300, about 0.33.
				float alpha = (size.width() * 2.0f) / scrollRect.width();
				mRoot.setAlpha(alpha);
			}

			final ViewGroup framePreview = (ViewGroup) findViewById(R.id.framePreview);
			final ViewGroup frameContent = (ViewGroup) findViewById(R.id.frameContent);

			// Only when both preview and content are shown is the preview resized and the content
			// moved.
			if (framePreview.getVisibility() != View.GONE && framePreview.getVisibility() != View.INVISIBLE && frameContent.getVisibility() != View.INVISIBLE) {

				int maxPreviewWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mIsTablet ? 143 : 82, getContext().getResources().getDisplayMetrics());
				int minPreviewWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getContext().getResources().getDisplayMetrics());
				int minPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getContext().getResources().getDisplayMetrics());

				// offset is the hidden width minus the 2 dip minimum, and the preview loses that
				// much from its maximum.
				int offset = scrollRect.width() - size.width() - minPreviewWidth;
				int minus = maxPreviewWidth - offset;
				int previewW = Math.max(-minPreviewWidth, minus);

				// At one pixel per dip on a phone: unscrolled, offset is -2 or less and the width
				// caps at 82; with 30 hidden it is 82-28=54; with 200 hidden it bottoms out at -2.
				if (previewW > maxPreviewWidth)
					previewW = maxPreviewWidth;

				// A negative width is laid out as 0.
				int wSpec = MeasureSpec.makeMeasureSpec(Math.max(0, previewW), MeasureSpec.EXACTLY);
				int hSpec = MeasureSpec.makeMeasureSpec(framePreview.getHeight(), MeasureSpec.EXACTLY);
				framePreview.measure(wSpec, hSpec);
				framePreview.layout(framePreview.getLeft(), framePreview.getTop(), framePreview.getLeft() + Math.max(0, previewW), framePreview.getBottom());

				// The content starts after the 2 dip minimum, the 4 dip padding and the preview
				// width, keeping its own width: 88 unscrolled in the phone example, 4 once the
				// preview is gone.
				content = new Rect(minPreviewWidth + minPadding + previewW, frameContent.getTop(), frameContent.getWidth() + minPreviewWidth + minPadding + previewW, frameContent.getBottom());
				frameContent.layout(content.left, content.top, content.right, content.bottom);
			}
		}
	}
}
