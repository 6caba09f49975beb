/*
 * Shows an inner shadow drawable whenever the view is given no image, and unwraps layered content
 * when it is read back. Each constructor loads the shadow and then passes the current drawable
 * through setImageDrawable again, so a null image becomes the shadow. The variants taking isTablet
 * load the shadow only on tablets. On phones mShadow is null, so a missing image stays empty.
 */
package com.velnemex.fransat.ui.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.velnemex.fransat.R;

/**
 * An ImageView that shows a shadow drawable in place of a missing image.
 * When the content is a LayerDrawable, getDrawable() returns its first layer.
 */
public class ShadowedImageView extends ImageView
{
	/** The shadow drawable used by this view */
	private Drawable mShadow;


	/* LIFECYCLE */
	/* --------- */

	public ShadowedImageView(Context context)
	{
		super(context);
		// ImageView's own constructor may already have applied an android:src through the override
		// while mShadow was still null, so the current drawable is passed through again now.
		mShadow = context.getResources().getDrawable(R.drawable.inner_shadow);
		setImageDrawable(super.getDrawable());
	}

	public ShadowedImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mShadow = context.getResources().getDrawable(R.drawable.inner_shadow);
		setImageDrawable(super.getDrawable());
	}

	public ShadowedImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mShadow = context.getResources().getDrawable(R.drawable.inner_shadow);
		setImageDrawable(super.getDrawable());
	}

	public ShadowedImageView(boolean isTablet, Context context)
	{
		super(context);
		// The phone variants keep mShadow null, so null images stay empty there.
		mShadow = isTablet ? context.getResources().getDrawable(R.drawable.inner_shadow) : null;
		setImageDrawable(super.getDrawable());
	}

	public ShadowedImageView(boolean isTablet, Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mShadow = isTablet ? context.getResources().getDrawable(R.drawable.inner_shadow) : null;
		setImageDrawable(super.getDrawable());
	}

	public ShadowedImageView(boolean isTablet, Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mShadow = isTablet ? context.getResources().getDrawable(R.drawable.inner_shadow) : null;
		setImageDrawable(super.getDrawable());
	}


	/* ACCESSORS */
	/* --------- */

	@Override
	public void setImageDrawable(Drawable drawable)
	{
		// Null maps to mShadow, which is itself null in the phone variants.
		if (drawable == null) super.setImageDrawable(mShadow);
		else super.setImageDrawable(drawable);
	}

	@Override
	public Drawable getDrawable()
	{
		Drawable drawable = super.getDrawable();
		// For a LayerDrawable, only the first layer is returned, so callers see the base image and
		// not the whole stack; any other drawable is returned as is.
		if (drawable instanceof LayerDrawable) drawable = ((LayerDrawable) drawable).getDrawable(0);
		return drawable;
	}
}
