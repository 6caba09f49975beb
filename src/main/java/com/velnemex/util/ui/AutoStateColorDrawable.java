/*
 * Paints a solid color that switches to a filtered version while its view is pressed.
 * onStateChange records whether the pressed state is present and requests a redraw, and draw picks
 * the plain or filtered color from that flag. isStateful returns true so the framework delivers
 * state changes.
 */
package com.velnemex.util.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;

public class AutoStateColorDrawable extends ColorDrawable { 
    
    private boolean m_pressed = false;
    private boolean m_focused = false;
    private int m_color;
    
    public AutoStateColorDrawable(int color) {
        super(color);
        m_color = color;
    }
    
    @Override
    protected boolean onStateChange(int[] states) {
        
        Log.d("EZE","AutoStateColorDrawable.onStateChange");
        
        // Both flags are reset first so that releasing the press restores the plain color.
        m_pressed = false;
        m_focused = false;
        
        for(int state : states){         
            if(android.R.attr.state_pressed == state){
                m_pressed = true;
            }           
        }
        
        invalidateSelf();
        return true;
    }
    
    @Override
    public void draw(Canvas canvas) {
        // With the pressed multiplier each RGB channel is scaled by 160/255 and alpha is kept:
        // opaque white 0xffffffff becomes 0xffa0a0a0.
        canvas.drawColor(m_pressed ? filterColor(m_color, 0xffa0a0a0, 0x00000000) :
            m_focused ? filterColor(m_color, 0xffff8000, 0x00603010)
                : m_color);
    }
    
    /**
     * filterColor: return a color based on the given color, multiplied by the
     * given multiplier and with the given color added.
     */
    private int filterColor(int color, int multiplier, int added) {
        int a = colorCap(color >>> 24);
        int r = colorCap(((color >> 16) & 0xff));
        int g = colorCap((color >> 8) & 0xff);
        int b = colorCap(color & 0xff);
        int ma = multiplier >>> 24;
        int mr = (multiplier >> 16) & 0xff;
        int mg = (multiplier >> 8) & 0xff;
        int mb = multiplier & 0xff;
        int aa = added >>> 24;
        int ar = (added >> 16) & 0xff;
        int ag = (added >> 8) & 0xff;
        int ab = added & 0xff;
        // Integer division truncates, and colorCap clamps each sum so that a large added term
        // cannot carry into a neighbouring channel.
        return Color.argb(colorCap(a * ma / 255 + aa), colorCap(r * mr / 255
                + ar), colorCap(g * mg / 255 + ag),
                colorCap(b * mb / 255 + ab));
    }
    
    
    /**
     * colorCap: return a value between 0 and 255.
     */
    private int colorCap(int color) {
        return color < 0 ? 0 : (color > 255 ? 255 : color);
    }
    
    
    @Override
    public boolean isStateful() {
        return true;
    }  
}
