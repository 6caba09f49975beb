/*
 * Plays a video full-screen in a popup, with a spinner while it loads. playVideo resolves the
 * address on a worker thread. An .m3u8 playlist is fetched and parsed into variant URLs sorted by
 * bandwidth; the first is played and the rest stay in mVideoPlayList. onError takes the next
 * stored URL after a one-second delay. onCompletion calls playVideo again with the same resource
 * address, so playback loops. Phones follow user rotation and go full-screen only in landscape,
 * while tablets are held in landscape and are always full-screen.
 */
package com.velnemex.fransat.ui.screens.live;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVChannel;
import com.velnemex.fransat.ui.core.PopupActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;

import net.chilicat.m3u8.Element;
import net.chilicat.m3u8.PlayList;

/**
 * Écran d'affichage du live
 */
@SuppressLint("NewApi")
public class LiveActivity extends PopupActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener {

    private final static String TAG = "MediaLiveGalerieFragment";
    private VideoView videoView;
    private ProgressBar progressBar;
    private Timer timer;
    private TVChannel currentChannel;
    /**
     * The address currently handed to the VideoView. It is written by playVideo's worker thread
     * and read in its UI-thread runnable.
     */
    private String mVideoPath;
    /**
     * Remaining fallback URLs, highest bandwidth first. playVideo and onError consume them from
     * the front, and the list is empty for non-playlist addresses.
     */
    private List<String> mVideoPlayList;
    private ChannelsLiveAdapter adapter;
    private List<TVChannel> channels;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_live);


        videoView = (VideoView) findViewById(R.id.videoViewMedia);
        ((ImageButton) findViewById(R.id.buttonClose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Just show the Video
        videoView.setVisibility(View.VISIBLE);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        // The spinner is shown only where the info listener is registered, since onInfo is what
        // hides it once playback begins.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            progressBar.setVisibility(View.VISIBLE);
            videoView.setOnInfoListener(this);
        }
        videoView.setMediaController(null);

        // mIsTablet comes from PopupActivity. Phones may rotate freely, and the status bar is
        // hidden only while in landscape.
        if (!mIsTablet) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            // hide the device status bar
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            else
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            // Tablets are locked to either landscape direction and always hide the status bar.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }


        playVideo("android.resource://" + getPackageName() + "/2131492865");
    }

    private void playVideo(final String url) {
        mVideoPath = url;
        (new Thread() {
            @Override
            public void run() {
                if (url.endsWith(".m3u8")) {
                    mVideoPlayList = parseM3U8(url);
                    // The playlist's first, highest-bandwidth entry is played. If the playlist
                    // parses to nothing, mVideoPath keeps the .m3u8 address itself.
                    if (mVideoPlayList.size() > 0)
                        mVideoPath = mVideoPlayList.remove(0);
                } else {
                    mVideoPlayList = new ArrayList<String>(0);
                }
                Log.d(TAG, "start video: " + mVideoPath);
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
                            progressBar.setVisibility(View.VISIBLE);
                        videoView.setVideoURI(Uri.parse(mVideoPath));
                        videoView.start();
                    }
                });
            }
        }).start();
    }

    /**
     * Returns the variant URIs of the playlist at url, or whatever was collected before a failure.
     * Any exception is logged and swallowed, so callers get a possibly empty list rather than an
     * exception.
     */
    private List<String> parseM3U8(String url) {
        List<String> list = new ArrayList<String>();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream inputStream = connection.getInputStream();
            PlayList playList = PlayList.parse(inputStream);
            List<Element> elements = new ArrayList<Element>(playList.getElements());
            // highest bandwidth first
            Collections.sort(elements, new Comparator<Element>() {
                @Override
                public int compare(Element lhs, Element rhs) {
                    // Subtracting lhs bandwidth from rhs sorts in descending order: lhs 800000
                    // against rhs 2000000 gives 1200000 > 0, which puts the 2000000 entry first.
                    return rhs.getPlayListInfo().getBandWitdh() - lhs.getPlayListInfo().getBandWitdh();
                }
            });
            for (Element e : elements) {
                list.add(e.getURI().toString());
            }
            inputStream.close();
        } catch (final Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error in http connection", e);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return list;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.d(TAG, "onInfo(" + mp + ", " + what + ", " + extra + ")");
        // Only info code 3 hides the spinner. Returning false leaves every info event unhandled
        // here.
        if (what == 3)
            progressBar.setVisibility(View.INVISIBLE);
        return false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        progressBar.setVisibility(View.INVISIBLE);
        // With no fallback left, returning false lets VideoView apply its default error handling.
        if (mVideoPlayList == null || mVideoPlayList.size() <= 0)
            return false;
        final String newUrl = mVideoPlayList.remove(0);
        Log.d(TAG, "start video: " + newUrl);
        // Waits one second before switching to the next, lower-bandwidth URL. Returning true marks
        // the error as handled.
        videoView.postDelayed(new Runnable() {
            public void run() {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
                    progressBar.setVisibility(View.VISIBLE);
                videoView.setVideoURI(Uri.parse(newUrl));
                videoView.start();
            }
        }, 1000);
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Playback starts again from the beginning when it ends, using the same address as
        // onCreate.
        playVideo("android.resource://" + getPackageName() + "/2131492865");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // hide the device status bar
        if (!mIsTablet) {
            // Only phones reapply the flag on rotation; tablets keep the full-screen flag set in
            // onCreate.
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // hide the device status bar
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else
                // show the device status bar
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

}
