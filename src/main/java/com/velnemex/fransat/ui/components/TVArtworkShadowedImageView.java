package com.velnemex.fransat.ui.components;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Composant ImageView adapté aux TVArtwork et qui se fournit auprès de l'objet
 * TVArtwork, avec ombre
 */
public class TVArtworkShadowedImageView extends TVArtworkImageView {

    public TVArtworkShadowedImageView(Context context) {
        super(true, context);
    }

    public TVArtworkShadowedImageView(Context context, AttributeSet attrs) {
        super(true, context, attrs);
    }

    public TVArtworkShadowedImageView(Context context, AttributeSet attrs, int defaultStyle) {
        super(true, context, attrs, defaultStyle);
    }
}
