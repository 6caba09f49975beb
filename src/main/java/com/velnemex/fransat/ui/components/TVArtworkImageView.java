package com.velnemex.fransat.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewTreeObserver;

import com.velnemex.fransat.model.Callbacks;
import com.velnemex.fransat.model.TVArtwork;

/**
 * Composant ImageView adapté aux TVArtwork et qui se fournit auprès de l'objet
 * TVArtwork
 */
public class TVArtworkImageView extends ShadowedImageView {

    private static final String TAG = "TVArtworkImageView";

    /**
     * Listener dérivé pour réception familière de changement d'image
     */
    public interface OnUpdateListener {
        /**
         * Appelé lorsque l'image de l'artwork a changé.
         * <b>Laissez le travail le plus possible pour l'extƒÉrieur</b>
         * <i>L'image n'est pas garantie d'être finale. Elle sera rappelée plusieurs fois si nécessaire</i>
         *
         * @param b : image récupérée en tâche de fond
         */
        void onImageUpdated(Bitmap b);
    }

    private TVArtwork mArtwork;
    /**
     * Created on the constructing thread; every UI update and listener call is posted here, so
     * that thread must have a Looper.
     */
    private Handler mHandler = new Handler();
    /**
     * Token returned by imagesUpdates, kept so the request can be cancelled on detach or resize.
     */
    private Object mImageUpdateID = null;
    /**
     * Counts callbacks for the current request; the first one is skipped for the listener when it
     * only echoes the placeholder.
     */
    private int mNbUpdates;

    /**
     * Dernière image téléchargée
     */
    private Bitmap mDownloadedBitmap;

    /**
     * Dernière image téléchargée en niveaux de gris
     */
    private Bitmap mGrayscaledBitmap;

    /**
     * Image actuellement affichée
     */
    private Bitmap mCurrentBitmap;

    /**
     * Détermine si on utilise les images en niveaux de gris
     */
    private boolean mGrayscaled = false;

    /**
     * Multiplies the view size to get the requested image size, e.g. 200x100 with scale 1.5 asks
     * for 300x150.
     */
    private float mArtworkScale = 1f;

    private OnUpdateListener mOnUpdateListener;

    public void setOnUpdateListener(OnUpdateListener l) {
        mOnUpdateListener = l;
    }

    public TVArtworkImageView(Context context) {
        // Plain constructors build the view without a shadow.
        super(false, context);
    }

    public TVArtworkImageView(Context context, AttributeSet attrs) {
        super(false, context, attrs);
    }

    public TVArtworkImageView(Context context, AttributeSet attrs, int defaultStyle) {
        super(false, context, attrs, defaultStyle);
    }

    public TVArtworkImageView(boolean shadowed, Context context) {
        super(shadowed, context);
    }

    public TVArtworkImageView(boolean shadowed, Context context, AttributeSet attrs) {
        super(shadowed, context, attrs);
    }

    public TVArtworkImageView(boolean shadowed, Context context, AttributeSet attrs, int defaultStyle) {
        super(shadowed, context, attrs, defaultStyle);
    }

    /**
     * Sets a scale factor between the view size and the artwork's one.
     *
     * @param scale Artwork's scaling factor
     */
    public void setArtworkScale(float scale) {
        // Only read when a download starts, so set it before setArtwork or before the next size
        // change.
        mArtworkScale = scale;
    }

    /**
     * Mise à jour de l'artwork en ligne
     *
     * @param artwork   TVArtwork à considérer
     */
    public void setArtwork(TVArtwork artwork) {
        setArtwork(artwork, (Bitmap) null);
    }

    /**
     * Mise à jour de l'artwork en préchargeant une image placeholder
     *
     * @param artwork       : l'artwork
     * @param placeholderid : l'identifiant de ressource du placeholder
     */
    public void setArtwork(TVArtwork artwork, int placeholderid) {
        BitmapDrawable d = null;
        try {
            // A resource that is missing or not a BitmapDrawable is swallowed here.
            d = (BitmapDrawable) getContext().getResources().getDrawable(placeholderid);
        }
        catch (Throwable ignored) {}
        // When the placeholder cannot be loaded the artwork is never set, so nothing is requested.
        if(d != null) setArtwork(artwork, d.getBitmap());
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // In grayscale mode a new gray copy is made on every call and the previous copy is
        // recycled once replaced (it may be the input), so the caller's bitmap itself is never
        // shown or recycled here.
        if(mGrayscaled) {
            Bitmap previous = mGrayscaledBitmap;
            // Null input gives a null gray bitmap, which clears the image.
            mGrayscaledBitmap = toGrayscale(bitmap);
            super.setImageBitmap(mGrayscaledBitmap);
            mCurrentBitmap = mGrayscaledBitmap;
            if(previous != null) previous.recycle();
        }
        else {
            super.setImageBitmap(bitmap);
            mCurrentBitmap = bitmap;
        }
    }

    /**
     * Mise à jour de l'artwork en précisant un placeholder
     *
     * @param artwork       : l'artwork
     * @param placeholder : le placeholder
     */
    public void setArtwork(final TVArtwork artwork, final Bitmap placeholder) {
        // Ignorer si on est dans l'artwork courant
        if (this.mArtwork != null && this.mArtwork.equals(artwork) && mImageUpdateID != null) {
            // Same artwork again with its request still on: no new request, just redisplay and
            // renotify with the current image.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setImageBitmap(mCurrentBitmap);
                }
            });
            callOnUpdateListener(mCurrentBitmap);
            return;
        }
        // Artwork courant
        this.mArtwork = artwork;

        // Si l'artwork est nul, on affiche le placeholder
        if (artwork == null) {
            // A null artwork stores null, so later size changes do not request anything.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setImageBitmap(placeholder);
                }
            });
            callOnUpdateListener(placeholder);
            return;
        }

        // Read before posting the placeholder; zero means the view has not been laid out yet.
        final int w = getWidth();
        final int h = getHeight();

        // Le placeholder est préchargé
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setImageBitmap(placeholder);
            }
        });

        // On continue dans la foulée si les dimensions sont ok, sinon on attend le layout
        if (w != 0 && h != 0) {
            downloadImage(artwork, placeholder);
        }
        else {
            // Waits for the first layout that gives real dimensions; the listener removes itself
            // after one pass, so a pass still at zero size starts no download.
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    Log.d(TAG, "VTO: w=" + getWidth() + ", h=" + getHeight());
                    if (getWidth() != 0 && getHeight() != 0) {
                        downloadImage(artwork, placeholder);
                    }
                    // Removed in every case so the download is started at most once from here.
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
        }
    }

    /**
     * Détermine si on applique un filtre niveaux de gris à l'image
     *
     * @param b
     */
    public void setGrayscaled(boolean b) {
        // Reapplies to the last downloaded image; before any download this shows nothing.
        mGrayscaled = b;
        setImageBitmap(mDownloadedBitmap);
    }

    /**
     * Conversion d'une bitmap en niveaux de gris
     *
     * @param b : la bitmap à convertir
     * @return un clone de la bitmap passée, en niveaux de gris
     */
    private Bitmap toGrayscale(Bitmap b) {
        // Bitmap nulle -> null
        if (b == null) return null;
        try {
            int h = b.getHeight();
            // Always ARGB_8888 whatever the source config, so the copy can take more memory than
            // the source.
            Bitmap _bmpGrayscale = Bitmap.createBitmap(b.getWidth(), h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(_bmpGrayscale);
            Paint p = new Paint();
            ColorMatrix cm = new ColorMatrix();
            // Saturation 0 keeps luminance and drops color.
            cm.setSaturation(0);
            ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
            p.setColorFilter(f);
            c.drawBitmap(b, 0, 0, p);
            return _bmpGrayscale;
        }
        catch (Throwable e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Détaché de la hiérarchie de vues. On nettoie toutes les variables
     */
    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();

        // Same cleanup as onDetachedFromWindow; the downloaded bitmap is only released, not
        // recycled, because it may be owned elsewhere.
        if (mImageUpdateID != null) {
            if (mArtwork != null) {
                mArtwork.cancelUpdate(mImageUpdateID);
            }
            mImageUpdateID = null;
        }
        if (mDownloadedBitmap != null) {
            mDownloadedBitmap = null;
        }
        if (mGrayscaledBitmap != null) {
            // The gray copy belongs to this view, so it is taken off the view and recycled.
            super.setImageBitmap(null);
            mCurrentBitmap = null;
            mGrayscaledBitmap.recycle();
            mGrayscaledBitmap = null;
        }
    }

    /**
     * Détaché de l'activité, on annule d'éventuelles tâches de fond
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        Log.d(TAG, "onDetachedFromWindow()");

        // Cancelling stops late callbacks from touching a view that is gone.
        if (mImageUpdateID != null) {
            if (mArtwork != null) {
                mArtwork.cancelUpdate(mImageUpdateID);
            }
            mImageUpdateID = null;
        }
        if (mDownloadedBitmap != null) {
            mDownloadedBitmap = null;
        }
        if (mGrayscaledBitmap != null) {
            super.setImageBitmap(null);
            mCurrentBitmap = null;
            mGrayscaledBitmap.recycle();
            mGrayscaledBitmap = null;
        }
    }


    /**
     * Télécharge l'image
     *
     * @param artwork       : l'artwork TV
     * @param placeholder : le placeholder
     */
    private void downloadImage(final TVArtwork artwork, final Bitmap placeholder) {
        // The sizes come from the view at call time, not those captured in setArtwork.
        int w = (int) (getWidth() * mArtworkScale);
        int h = (int) (getHeight() * mArtworkScale);
        mNbUpdates = 0;
        // vidage de la bitmap
        if (mDownloadedBitmap != null) {
            mDownloadedBitmap = null;
        }

        // demande de l'image
        mImageUpdateID = mArtwork.imagesUpdates(new Point(w, h), 1f, placeholder, new Callbacks.BitmapCallback() {

            @Override
            public void run(final Bitmap _b) {
                // Reference comparison: an equal but distinct artwork object also counts as
                // changed.
                if (artwork != TVArtworkImageView.this.mArtwork) {
                    // L'artwork a changé entre temps
                    return;
                }
                // mise à jour de l'image
                if (_b != null) {
                    // Callbacks may arrive off the UI thread, so the display is posted.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setImageBitmap(_b);
                        }
                    });
                }
                // remplacement de l'ancienne image
                if (TVArtworkImageView.this.mNbUpdates > 0 || _b != placeholder) {
                    // Held but unused; the old bitmap is only dropped, not recycled.
                    Bitmap bgMemory = TVArtworkImageView.this.mDownloadedBitmap;
                    TVArtworkImageView.this.mDownloadedBitmap = _b;
                    callOnUpdateListener(_b);
                }
                TVArtworkImageView.this.mNbUpdates++;
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Nothing to reload while no artwork is set.
        if (this.mArtwork == null) {
            return;
        }

        // cancel the pending update
        if (mImageUpdateID != null) {
            mArtwork.cancelUpdate(mImageUpdateID);
            mImageUpdateID = null;
        }

        // Reload the artwork at the new size,
        // reusing the current image as placeholder
        Bitmap placeholder = getDrawable() != null ? ((BitmapDrawable) getDrawable()).getBitmap() : null;

        downloadImage(mArtwork, placeholder);
    }

    /**
     * The listener is checked again when the runnable runs because it can be cleared in between.
     */
    private void callOnUpdateListener(final Bitmap b) {
        if (mOnUpdateListener != null) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (mOnUpdateListener != null) mOnUpdateListener.onImageUpdated(b);
                }
            });
        }
    }
}
