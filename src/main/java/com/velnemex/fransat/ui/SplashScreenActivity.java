/*
 * Shows a splash layout with a playing video, then opens MainActivity and finishes itself.
 * onCreate starts a new application session, locks the orientation by device class and schedules
 * startMainActivity for 3 seconds later; onPostCreate then starts the video. startMainActivity is
 * guarded by mMainActivityLaunched, so only the first call that finds it false launches anything.
 * initInterstitialView must run before loadInterstitialAd, because it creates mInterstitialView
 * and the response handler that the load uses; a hidden ad or a failed load both lead to
 * startMainActivity.
 */
package com.velnemex.fransat.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.VideoView;

import com.velnemex.fransat.FransatApplication;
import com.velnemex.fransat.R;
import com.smartadserver.android.library.SASInterstitialView;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;
import com.smartadserver.android.library.ui.SASRotatingImageLoader;
import com.smartadserver.android.library.util.SASUtil;

public class SplashScreenActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String TAG = "SplashScreenActivity";
    /**
     * Set to true by startMainActivity when it launches MainActivity; while true, further calls do
     * nothing.
     */
    private boolean mMainActivityLaunched;

    /**
     * Created along with the activity on the UI thread, so posted runnables run there; onDestroy
     * drops everything still pending.
     */
    private Handler mHandler = new Handler();
    private SASInterstitialView mInterstitialView;
    private SASAdView.AdResponseHandler interstitialResponseHandler;

    @SuppressLint("NewApi")
    @Override    
    protected void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);        
        FransatApplication.startNewSession();

        // Tablets are held in landscape and phones in portrait, with the sensor choosing which way
        // round.
        if (getResources().getBoolean(R.bool.is_tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        setContentView(R.layout.activity_splashscreen);

        Runnable run = new Runnable() {
            @Override
            public void run() {
                mMainActivityLaunched = false;
                startMainActivity();
            }
        };        
        // 3000 ms, so the hand-off happens about 3 seconds after creation unless something calls
        // startMainActivity first.
        mHandler.postDelayed(run, 3000);


    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Playback starts only here, after onCreate has set the content view.
        final VideoView vv = ((VideoView)findViewById(R.id.videoView));
        // video
        vv.start();        
    }

    @Override
    public void onCompletion(MediaPlayer mp) {        
        mMainActivityLaunched = false;
    }

    @Override 
    protected void onDestroy(){     
        super.onDestroy();    
        // A splash gone early (a rotation recreates it) starts nothing later.
        mHandler.removeCallbacksAndMessages(null);
        if (mInterstitialView != null) {
            mInterstitialView.onDestroy();
        }
    }      

    /**
     * On a playback error the video view is hidden and onCompletion runs 5000 ms later through the
     * same handler, so onDestroy can cancel it.
     */
    @Override
    public boolean onError(final MediaPlayer mp, int what, int extra) {
        final VideoView vv = ((VideoView)findViewById(R.id.videoView));
        vv.setVisibility(View.GONE);
        Runnable run = new Runnable() {
            @Override
            public void run() {
                onCompletion(mp);
            }
        };        
        mHandler.postDelayed(run, 5000);
        // Returning true marks the error as handled; under MediaPlayer's contract, false would
        // make the player call its completion listener itself.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 		Key presses are consumed, so the back button is disabled
        return true;
    }    

    /**
     * Builds the ad view, its loader view, the state listener and the response handler; nothing is
     * loaded until loadInterstitialAd.
     */
    private void initInterstitialView() {

        // Turns on the ad library's logging.
        SASUtil.enableLogging();

        mInterstitialView = new SASInterstitialView(this);

        // Setup the loader view: it will be visible during interstitial moment waiting.
        // It can be any view.
        SASRotatingImageLoader loaderView = new SASRotatingImageLoader(this);
        loaderView.setBackgroundColor(Color.WHITE);
        mInterstitialView.setLoaderView(loaderView);
        // Register a state change listener to know when the interstitial is hidden.
        mInterstitialView.addStateChangeListener(new SASAdView.OnStateChangeListener() {

            @Override
            public void onStateChanged(SASAdView.StateChangeEvent stateChangeEvent) {
                // Type values other than 0, 1 and 2 are ignored.
                switch (stateChangeEvent.getType()) {
                case 1:
                    Log.i(TAG, "Interstitial MRAID state : DEFAULT");
                    break;
                case 0:
                    Log.i(TAG, "Interstitial MRAID state : EXPANDED");
                    break;
                case 2:
                    Log.i(TAG, "Interstitial MRAID state : HIDDEN");
                    // the ad view is hidden
                    startMainActivity();
                    break;
                }
            }
        });


        // A successful load only logs; the hand-off then waits for the hidden state above, while a
        // failed load hands off at once so the splash does not stay up.
        interstitialResponseHandler = new SASAdView.AdResponseHandler() {

            @Override
            public void adLoadingCompleted(SASAdElement adElement) {
                Log.i(TAG, "Interstitial loading completed");

            }

            @Override
            public void adLoadingFailed(Exception e) {
                Log.i(TAG, "Interstitial loading failed: "+e.getMessage());                
                startMainActivity();

            }

        };
    }

    /**
     * Depends on initInterstitialView having set mInterstitialView and
     * interstitialResponseHandler; the is_tablet resource picks one of two fixed argument sets.
     */
    private void loadInterstitialAd() {
        // load an interstitial ad, with different placement ids for tablets and phones
        if(this.getResources().getBoolean(R.bool.is_tablet)){
            mInterstitialView.loadAd(41136, "279049", 12145, true, "", interstitialResponseHandler);
        }else{
            mInterstitialView.loadAd(45129, "309060", 12145, true, "", interstitialResponseHandler);
        }
    }

    /**
     * Key-ups go to the ad view when one exists and then to the default handling, while onKeyDown
     * swallows every key-down.
     */
    public boolean onKeyUp (int keyCode, KeyEvent event) {
        if (mInterstitialView != null) {
            mInterstitialView.handleKeyUpEvent(keyCode, event);
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Guarded by the flag: if, for example, the ad is hidden and the 3-second timer fires, only
     * the first call starts MainActivity.
     */
    private void startMainActivity() {
        if (!mMainActivityLaunched) {            
            mMainActivityLaunched = true;
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);

            // Tablets fade the new screen in with no exit animation; phones slide it up from the
            // bottom while the splash slides off the top.
            if(getResources().getBoolean(R.bool.is_tablet)){
                overridePendingTransition(R.anim.alpha_show, 0);
            }else{
                overridePendingTransition(R.anim.translate_showfrombottom, R.anim.translate_hidetotop);
            }

            // Finishing removes the splash from the back stack, so Back in MainActivity does not
            // return here.
            finish();
        }
    }

}
