/*
 * Lazily creates one shared instance that caches drawables by resource id. Each drawable is loaded
 * from the given context's resources on its first request, and the same object is returned
 * afterwards until clear empties the cache.
 */
package com.velnemex.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

public class DrawableHelper {

    private static DrawableHelper sInstance;
    
    SparseArray<Drawable> mDrawableCache = new SparseArray<Drawable>();

    public static DrawableHelper getInstance() {
        if (sInstance == null) sInstance = new DrawableHelper();
        return sInstance;       
    }
    
    private DrawableHelper() {
    }
    
    public Drawable getDrawableResource(Context context, int resId) {

        Drawable drawable = mDrawableCache.get(resId);
        if (drawable == null) {            
            drawable = context.getResources().getDrawable(resId);
            mDrawableCache.put(resId, drawable);
        }   
        return drawable;
    }

    public void clear() {
        mDrawableCache.clear();
    }

}
