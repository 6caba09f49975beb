/*
 * Wraps a single drawable in a one-layer LayerDrawable and tints it while it is pressed. On each
 * state change it applies a LightingColorFilter that scales each RGB channel by 160/255 when the
 * pressed state is present. Otherwise it removes the filter, and in both cases it then redraws.
 */
package com.velnemex.util.ui;

import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public class AutoStateDrawable extends LayerDrawable {
    
    public AutoStateDrawable(Drawable d) {
        super( new Drawable[] {d} );       
    }
    
    @Override
    protected boolean onStateChange(int[] states) {
        
        boolean pressed = false;
        
        for(int state : states){         
            if(android.R.attr.state_pressed == state) {
                pressed = true;
            }           
        }
        
        if (pressed) {
            setColorFilter(new LightingColorFilter(0xffa0a0a0, 0x00000000 ));
            invalidateSelf();
        }
        else {
            setColorFilter(null);
            invalidateSelf();
        }
        
        return true;
    }    

    @Override
    public boolean isStateful() {
        return true;
    }  
    
}
