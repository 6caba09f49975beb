/*
 * A FrameLayout cell that inflates the series cell layout into itself, shows a series poster and
 * title, and draws a holo selector as its foreground. setSerie fills in the cell and shows a
 * progress bar until the poster view reports an image update. onStartTemporaryDetach passes the
 * temporary detach on to the poster view.
 */
package com.velnemex.fransat.ui.screens.tvshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVSeries;
import com.velnemex.fransat.ui.components.TVArtworkImageView;
import com.velnemex.fransat.ui.core.FontManager;

public class TVShowCell extends FrameLayout {

	private TVSeries mSerie;
	
	
	public TVShowCell(Context context) {
		super(context);
		
		inflate(context, R.layout.view_tvshow_cell, this);

		// setup fonts
		FontManager.getInstance().setFont(this, R.id.textViewTitle, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
		
		// setup selector
		setForeground(getResources().getDrawable(R.drawable.item_background_holo_dark));
	}

	public void setSerie(final TVSeries serie) {
		// Binding a series equal to the current one returns at once, so a reused cell showing the
		// same series keeps its poster and starts no new load.
		if (mSerie != null && mSerie.equals(serie)) {
			return;
		}
		
		mSerie = serie;
			
		final TVArtworkImageView imageViewPreview = (TVArtworkImageView) findViewById(R.id.imageViewPreview);					
		final TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
		final ProgressBar progress = (ProgressBar) findViewById(R.id.progressBar);
		
		// The progress bar is shown again on each new binding, because the previous series's
		// poster may already have hidden it.
		progress.setVisibility(View.VISIBLE);
		imageViewPreview.setOnUpdateListener(new TVArtworkImageView.OnUpdateListener() {
			@Override
			public void onImageUpdated(Bitmap image) {
				progress.setVisibility(View.GONE);
			}
		});
		
		imageViewPreview.setArtwork(serie.poster);
		textViewTitle.setText(serie.title);
		

	}

	@Override
	public void onStartTemporaryDetach() {
		super.onStartTemporaryDetach();
		
		final TVArtworkImageView imageViewPreview = (TVArtworkImageView) findViewById(R.id.imageViewPreview);
		
		// Only the poster view gets this call from the cell.
		imageViewPreview.onStartTemporaryDetach();
	}
}
