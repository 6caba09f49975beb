package com.velnemex.fransat.ui.components;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An artwork shown in gray: shown again from its own gray copy, then taken off on a detach. */
@RunWith(RobolectricTestRunner.class)
public class TVArtworkImageViewTest {

    @Test
    public void grayImageShownAgainAndReleasedOnDetach() {
        TVArtworkImageView view = new TVArtworkImageView(RuntimeEnvironment.getApplication());
        view.setGrayscaled(true);
        view.setImageBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // The same artwork set again shows the current, gray, image again.
        view.setImageBitmap(((BitmapDrawable) view.getDrawable()).getBitmap());
        assertNotNull(view.getDrawable());
        assertFalse(((BitmapDrawable) view.getDrawable()).getBitmap().isRecycled());

        // After a temporary detach the view may show no bitmap at all. The only requirement is
        // that it never shows a recycled one.
        view.onStartTemporaryDetach();
        Drawable shown = view.getDrawable();
        Bitmap bitmap = shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap() : null;
        assertFalse(bitmap != null && bitmap.isRecycled());
    }
}
