/*
 * Shows one gallery entry: either an artwork image with its caption, or a video with its title
 * behind a play button. createInstance puts the item into the arguments, onCreate sorts it into
 * mArtwork or mVideo by its runtime type, and onCreateView builds the matching branch. For an
 * image, the first layout pass sizes the image view to the largest 16:9 box that fits before
 * loading starts, and onConfigurationChanged repeats that fit after a delay. The fragment is its
 * own player listener, so onInfo and onCompletion look up the progress bar, button and video view
 * again through getView().
 */
package com.velnemex.fransat.ui.popups;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVArtwork;
import com.velnemex.fransat.model.TVProgramVideo;
import com.velnemex.fransat.ui.components.TVArtworkImageView;
import com.velnemex.fransat.ui.core.FontManager;

import java.io.Serializable;

public class MediaGalerieItemFragment extends Fragment implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener {
    private static final String TAG = "MediaGalerieItemFragment";

    private boolean mIsTablet;
    private TVArtwork mArtwork;
    private TVProgramVideo mVideo;

    /**
     * Stores the item under the "media" key that onCreate reads back. An object that is neither a
     * TVArtwork nor a TVProgramVideo leaves both fields null, so the inflated layout stays
     * unfilled.
     */
    public static MediaGalerieItemFragment createInstance(Serializable media) {
        MediaGalerieItemFragment fragment = new MediaGalerieItemFragment();
        Bundle args = new Bundle();
        args.putSerializable("media", media);
        fragment.setArguments(args);
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            Serializable media = args.getSerializable("media");

            if (media instanceof TVArtwork) {
                mArtwork = (TVArtwork) media;
            } else if (media instanceof TVProgramVideo){
                mVideo = (TVProgramVideo) media;
            }
        }

        mIsTablet = getResources().getBoolean(R.bool.is_tablet);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_media_galerie_item, container, false);

        final TVArtworkImageView imageView = (TVArtworkImageView) root.findViewById(R.id.imageViewMedia);
        final TextView textView = (TextView) root.findViewById(R.id.textViewCaption);
        final ProgressBar progressBar = (ProgressBar) root.findViewById(R.id.progressBar);
        final ImageButton buttonPlay = (ImageButton) root.findViewById(R.id.buttonPlay);
        final VideoView videoView = (VideoView) root.findViewById(R.id.videoViewMedia);

        FontManager.getInstance().setFont(textView, FontManager.FONT_HELVETICA_NEUE_LIGHT);

        if (mArtwork != null) {
            // The fit needs the view's measured width and height, which only exist after layout,
            // so the work waits for the first global layout pass.
            imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int width = imageView.getWidth();
                    int height = imageView.getHeight();

                    // Example: a 1600x1200 view has a ratio of 1.33, below 1.78, so its height
                    // becomes 1600*9/16 = 900. A 1920x800 view has a ratio of 2.4, so its width
                    // becomes 800*16/9 = 1422 after integer division. A height of 0 makes the
                    // double ratio infinite, which takes the second branch and sets the width to
                    // 0.
                    if ((double) width / height < 16.0 / 9) {
                        // Not 16/9
                        // Will constraint on the width
                        height = (width * 9) / 16;
                    } else if ((double) width / height > 16.0 / 9) {
                        // Not 16/9
                        // Will constraint on the height
                        width = (height * 16) / 9;
                    }

                    // Setting the layout params starts another layout pass. Because the listener
                    // removes itself at the end of this callback, the resize and setArtwork run
                    // only once.
                    ViewGroup.LayoutParams params = imageView.getLayoutParams();
                    params.width = width;
                    params.height = height;
                    imageView.setLayoutParams(params);

                    textView.setText(mArtwork.caption);

                    // The spinner stays visible until the image view reports a loaded bitmap
                    // through its update listener.
                    progressBar.setVisibility(View.VISIBLE);
                    imageView.setOnUpdateListener(new TVArtworkImageView.OnUpdateListener() {
                        @Override
                        public void onImageUpdated(Bitmap bitmap) {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                    imageView.setArtwork(mArtwork);

                    // Remove listener
                    imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
        } else if (mVideo != null) {
            textView.setText(mVideo.title);
            progressBar.setVisibility(View.GONE);

            // The video is not loaded until the button is tapped. The button hides itself once
            // playback starts, and onCompletion brings it back.
            buttonPlay.setVisibility(View.VISIBLE);
            buttonPlay.setOnClickListener(new View.OnClickListener() {
                // setOnInfoListener exists only from API 17; the version check below guards it,
                // and the lint suppression covers that call.
                @SuppressLint("NewApi")
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "Loading video: " + mVideo.getSource().toString());

                    videoView.setVisibility(View.VISIBLE);
                    videoView.setOnCompletionListener(MediaGalerieItemFragment.this);
                    videoView.setOnErrorListener(MediaGalerieItemFragment.this);
                    // Below API 17 the spinner is never shown, because without the info callback
                    // nothing would hide it again.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        progressBar.setVisibility(View.VISIBLE);
                        videoView.setOnInfoListener(MediaGalerieItemFragment.this);
                    }
                    videoView.setOnPreparedListener(MediaGalerieItemFragment.this);
                    videoView.setVideoURI(mVideo.getSource());
                    videoView.setMediaController(new MediaController(getActivity()));
                    videoView.start();

                    buttonPlay.setVisibility(View.GONE);
                }
            });
        }

        return root;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d(TAG, "onPrepared(" + mp + ")");
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.d(TAG, "onInfo(" + mp + ", " + what + ", " + extra + ")");
        ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progressBar);

        // Rendering start marks the first frame on screen, when the buffering spinner is no longer
        // needed. Returning false reports the info as unhandled.
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            progressBar.setVisibility(View.GONE);
        }

        return false;
    }

    /**
     * Returning false reports the error as unhandled, which leaves the player's default error
     * handling in place.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d(TAG, "onError(" + mp + ", " + what + ", " + extra + ")");

        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d(TAG, "onCompletion(" + mp + ")");
        // Puts the item back in its pre-play state, so another tap calls setVideoURI and starts
        // playback again.
        ImageButton buttonPlay = (ImageButton) getView().findViewById(R.id.buttonPlay);
        VideoView videoView = (VideoView) getView().findViewById(R.id.videoViewMedia);

        buttonPlay.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.GONE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The 200 ms delay lets the new configuration lay out first, so getView() reports the new
        // size. This fit measures the root view, not the image view, and it also runs for video
        // items.
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                TVArtworkImageView imageView = (TVArtworkImageView) getView().findViewById(R.id.imageViewMedia);
                int width = getView().getWidth();
                int height = getView().getHeight();

                // The same 16:9 fit as in onCreateView; for example, a 1280x1024 root gives
                // 1280x720.
                if ((double) width / height < 16.0 / 9) {
                    // Not 16/9
                    // Will constraint on the width
                    height = (width * 9) / 16;
                } else if ((double) width / height > 16.0 / 9) {
                    // Not 16/9
                    // Will constraint on the height
                    width = (height * 16) / 9;
                } else {
                    // Exactly 16:9 fills the parent.
                    width = ViewGroup.LayoutParams.MATCH_PARENT;
                    height = ViewGroup.LayoutParams.MATCH_PARENT;
                }

                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                params.width = width;
                params.height = height;
                imageView.setLayoutParams(params);
            }
        }, 200);

        super.onConfigurationChanged(newConfig);
    }
}
