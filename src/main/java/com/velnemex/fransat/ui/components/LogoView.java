/*
 * Shows a channel's logo image, with the channel name as a fallback, over a button that zaps to
 * that channel. setChannel either binds a channel or clears the cell. The title stays visible
 * until the artwork view reports a loaded bitmap, and the button is enabled only while a remote is
 * available. setEnabled, setGrayscaled and the temporary-detach hook forward to the inflated child
 * views, so the view_logo layout must supply the title, image and button ids.
 */
package com.velnemex.fransat.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVChannel;
import com.velnemex.fransat.ui.core.FontManager;
import com.velnemex.fransat.util.zapping.ZappingHelper;

public class LogoView extends FrameLayout
{

	/* LOGCAT */
	/* ------ */

	private static final String TAG = "LogoView";

	/* VIEWS */
	/* ----- */

	private Object mImageUpdateID = null;

	/* DATA */
	/* ---- */

	private TVChannel mChannel;

	/* LIFECYCLE */
	/* --------- */

	public LogoView(Context context)
	{
		super(context);
		init(context);
	}

	public LogoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public LogoView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	protected void init(Context context)
	{
		// Inflates into this view itself, so every later findViewById lookup resolves against
		// these children.
		View.inflate(context, R.layout.view_logo, this);

		// Fonts are applied only at runtime and not in the layout editor preview.
		if (!this.isInEditMode())
		{
			FontManager.getInstance().setFont(this, R.id.logo_title, FontManager.FONT_HELVETICA_NEUE_LIGHT);
		}

	}

	/* ACCESSORS */
	/* --------- */

	public void setChannel(final TVChannel channel)
	{
		// Rebinding an equal channel is skipped so the logo is not requested again; a null
		// argument always passes through and clears the cell.
		if (mChannel != null && channel != null && mChannel.equals(channel)) return;

		mChannel = channel;

		if (channel != null)
		{
			TextView title = (TextView) this.findViewById(R.id.logo_title);

			title.setText(channel.name);
			title.setVisibility(View.VISIBLE);

			final TVArtworkImageView artworkView = (TVArtworkImageView) this.findViewById(R.id.logo_image);
			final TextView finalTitle = title;
			// The title is hidden once a bitmap arrives and shown again whenever an update carries
			// a null bitmap.
			artworkView.setOnUpdateListener(new TVArtworkImageView.OnUpdateListener()
			{
				@Override
				public void onImageUpdated(Bitmap bitmap)
				{
					finalTitle.setVisibility((bitmap == null) ? View.VISIBLE : View.GONE);
				}
			});
			// Clears the image left from the previous channel before the new artwork is requested.
			artworkView.setImageDrawable(null);
			artworkView.setArtwork(channel.logo);

			Button overlay = (Button) this.findViewById(R.id.logo_button);

			// Zapping needs both a ZappingHelper instance and an available remote; otherwise the
			// button is disabled and its listener dropped, so a recycled view cannot zap its old
			// channel.
			if (ZappingHelper.getInstance() != null && ZappingHelper.getInstance().isRemoteAvailable())
			{
				overlay.setEnabled(true);
				overlay.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Zaps the channel captured when this listener was set, not whatever
						// mChannel holds later.
						channel.zap();
					}
				});
			}
			else
			{
				overlay.setEnabled(false);
				overlay.setOnClickListener(null);
			}
		}
		else
		{
			((TextView) this.findViewById(R.id.logo_title)).setVisibility(View.GONE);

			TVArtworkImageView artworkView = (TVArtworkImageView) this.findViewById(R.id.logo_image);
			// Detaching the listener first keeps the hidden title from being toggled by any later
			// image update.
			artworkView.setOnUpdateListener(null);
			artworkView.setArtwork(null);

			// An empty cell zaps nothing, whatever channel the view showed before.
			Button overlay = (Button) this.findViewById(R.id.logo_button);
			overlay.setEnabled(false);
			overlay.setOnClickListener(null);
		}
	}

	/* HELPERS */
	/* ------- */

	@Override
	public void setEnabled(boolean enabled)
	{
		// Disabling hides the overlay button entirely; setChannel later changes only the button's
		// enabled state, not its visibility.
		super.setEnabled(enabled);
		Button button = ((Button) this.findViewById(R.id.logo_button));
		button.setEnabled(enabled);
		button.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onStartTemporaryDetach()
	{
		// Passes the temporary detach on to the artwork view as well.
		super.onStartTemporaryDetach();
		((TVArtworkImageView) this.findViewById(R.id.logo_image)).onStartTemporaryDetach();
	}

	/**
	 * Only the logo image is grayscaled; the title text keeps its colors.
	 */
	public void setGrayscaled(boolean grayscaled) {
		((TVArtworkImageView) this.findViewById(R.id.logo_image)).setGrayscaled(grayscaled);
	}

	/* END OF CLASS */
	/* ------------ */
}
