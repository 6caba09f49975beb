package com.velnemex.util.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button whose background is wrapped in AutoStateDrawable so it darkens while pressed.
 */
public class AutoStateButton extends Button {
    
    public AutoStateButton(Context context) {
        super(context);
    }
    
    public AutoStateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // retrieve the "background" attribute from the style or layout XML
        final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";
        // With no background attribute this is -1, and the default background stays.
        int backgroundResource = attrs.getAttributeResourceValue(ANDROID_NAMESPACE, "background", -1);
        
        if (backgroundResource != -1)
            setBackgroundResource(backgroundResource);
    }
    
    
    @Override
    public void setBackgroundResource(int resid) {
        // Every background set by id goes through this wrapper, including the one set in the
        // constructor.
        Drawable bgImage = getResources().getDrawable(resid);
        AutoStateDrawable as = new AutoStateDrawable(bgImage);
        setBackgroundDrawable(as);
    }
    
    
    /**
     * sets the alpha for the button's text color, hint color and link color
     */
    public boolean setAlpha(int alphaValue) {
        setTextColor(getTextColors().withAlpha(alphaValue));
        setHintTextColor(getHintTextColors().withAlpha(alphaValue));
        setLinkTextColor(getLinkTextColors().withAlpha(alphaValue));
        return true;
    }
}
