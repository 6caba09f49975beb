/*
 * Phone grid cell that inflates the zapping layout and shows one zapping's preview image and its
 * upper-cased date, formatted with the pattern from the catchup_zapping_details_date_format
 * string. A progress bar stays visible until the image view reports that its artwork was updated.
 */
package com.velnemex.fransat.ui.screens.catchup;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVZapping;
import com.velnemex.fransat.ui.components.TVArtworkImageView;
import com.velnemex.fransat.ui.components.TVArtworkShadowedImageView;

import java.text.SimpleDateFormat;

public class CatchupPhoneZappingCell extends FrameLayout {

	private SimpleDateFormat formatter; 
	private TVZapping mZapp;

	public CatchupPhoneZappingCell(final Context context) {
		super(context);

		formatter = new SimpleDateFormat(context.getString(R.string.catchup_zapping_details_date_format));

		View.inflate(context, R.layout.view_zapping_cell, this);
	}

	public void setZapping(final TVZapping aZapp) {
		// Skips all work when an equal zapping is bound again, so scrolling back does not reload
		// the image or restart the progress bar.
		if (mZapp == null || mZapp.equals(aZapp) == false) {
			mZapp = aZapp;

			final TVArtworkShadowedImageView anImageView = (TVArtworkShadowedImageView) findViewById(R.id.imageViewPreview);
			final TextView aTextViewDate = (TextView) findViewById(R.id.textViewDate);

			final ProgressBar aProgressBar = (ProgressBar) findViewById(R.id.progressBar);
			aProgressBar.setVisibility(VISIBLE);
			anImageView.setOnUpdateListener(new TVArtworkImageView.OnUpdateListener() {
				
				@Override
				public void onImageUpdated(Bitmap aBitmap) {
					aProgressBar.setVisibility(View.GONE);
				}
			});
			// Uses the thumbnail stored under the 256x144 key of the zapping's thumbnail map.
			anImageView.setArtwork(aZapp.thumbnails.get("256x144"));
			aTextViewDate.setText(formatter.format(aZapp.date).toUpperCase());
		}
	}
	
	@Override
	public void onStartTemporaryDetach() {
		super.onStartTemporaryDetach();
		((TVArtworkShadowedImageView) findViewById(R.id.imageViewPreview)).onStartTemporaryDetach();
	}

}
