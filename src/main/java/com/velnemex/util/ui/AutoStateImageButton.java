package com.velnemex.util.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * ImageButton whose image is wrapped in AutoStateDrawable to darken while pressed.
 */
public class AutoStateImageButton extends ImageButton {
    
    public AutoStateImageButton(Context context) {
        super(context);
    }
    
    public AutoStateImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // retrieve the "src" attribute from the style or layout XML
        final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";
        // -1 when no src attribute is given: the button then shows no image.
        int srcResource = attrs.getAttributeResourceValue(ANDROID_NAMESPACE, "src", -1);

        if (srcResource != -1)
            setImageResource(srcResource);
    }


    @Override
    public void setImageResource(int resId) {
        final Drawable icon = getResources().getDrawable(resId);
        AutoStateDrawable as = new AutoStateDrawable(icon);
        setImageDrawable(as);
    }
}
