/*
 * Plays one video, given by a path or URL, in a VideoView, with top and bottom control bars and
 * play, pause, replay and full-screen buttons. newInstance stores the options in the arguments
 * bundle, onCreate reads them back, and onCreateView binds the views and starts loading the video.
 * onPrepared then seeks to the saved position and starts playback. Touches and buttons show the
 * bars and schedule messages on m_handler: FADE_OUT hides the bars after a delay, and
 * SHOW_PROGRESS refreshes the seek bar and time labels once a second while the video plays. A
 * nested task fetches a playlist over HTTP and starts another fetch for each nested playlist line
 * it finds.
 */
package com.velnemex.util.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.velnemex.fransat.R;
import com.velnemex.fransat.ui.core.FontManager;

import java.io.IOException;
import java.io.StringReader;
import java.util.Timer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class VideoFragment extends Fragment implements MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
    
    /**
     * Runs on a background thread and returns nothing to the fragment; its only effects are
     * logging and starting further tasks of the same kind.
     */
    private static class M3U8ParserTask extends AsyncTask<String, Void, Void> {
        
        @Override
        protected Void doInBackground(String... urls) {
            // A new client is made for every request. Only a 200 response is read and parsed;
            // other statuses and I/O failures just end the task with null.
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet httpget = new HttpGet(urls[0]); 

            try {
                HttpResponse response = httpclient.execute(httpget);
                StatusLine statusLine = response.getStatusLine();
                HttpEntity entity = response.getEntity();
                if(statusLine.getStatusCode() == HttpStatus.SC_OK){
                    String responseString = EntityUtils.toString(entity, "UTF-8");
                    Log.d("EZE", "=> " + urls[0]);
                    Log.d("EZE", responseString);
                    
                    // parse runs on this background thread, so child tasks are launched from here.
                    parse(responseString);
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            
            return null;
        }
        
        /**
         * Splits src on '\n', one character at a time. Only text ended by a newline is checked, so
         * characters after the last newline are never examined, and a '\r' before the newline
         * stays part of the line. Example: "#EXTM3U\nlow.m3u8\n" skips "#EXTM3U" and starts a task
         * with "low.m3u8" as its URL, exactly as written.
         */
        private void parse(String src) {
            StringReader reader = new StringReader(src);
            try {
                StringBuffer buf = new StringBuffer();
                int c = 0;
                while ((c = reader.read()) != -1) {
                    if (c == '\n') {
                        // new line found
                        String line = buf.toString();
                        if (!line.startsWith("#") && line.indexOf(".m3u8") != -1) {
                            // media playlist
                            new M3U8ParserTask().execute(line);
                        }

                        // A fresh buffer, so the next line starts empty.
                        buf = new StringBuffer();
                    } else {
                        buf.append((char) c);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static final String TAG = "VideoFragment";
    /**
     * Message codes handled by m_handler.
     */
    private static final int FADE_OUT = 2;
    private static final int SHOW_PROGRESS = 1;
    /**
     * Milliseconds the bars stay up after showMediaController() before FADE_OUT hides them.
     */
    private static final int DEFAULT_TIME_OUT = 4000;
    
    /**
     * Set from the arguments in onCreate.
     */
    protected String m_title;
    protected String m_videoPath;
    protected boolean m_seekable;
    protected boolean m_pausable;
    protected boolean m_fullable;
    
    /**
     * Bound in onCreateView; they stay null when no container was given. Views missing from the
     * layout are also null, and some uses check for that.
     */
    protected VideoView m_videoView;
	protected View m_topBar;
	protected View m_bottomBar;
	protected View m_waitView;
	protected Button m_playButton;
	protected Button m_pauseButton;
	protected Button m_replayButton;
	protected TextView m_videoTitleTextView;
	protected ProgressBar m_videoProgressBar;
	protected TextView m_currentTimeTextView;
	protected TextView m_totalTimeTextView;
	protected Button m_fullScreenButton;
	protected TextView m_loadingTextView;

    /**
     * The touch handler reads this to decide whether a tap shows or hides the bars.
     */
    private boolean m_controlsDisplayed;
    /**
     * Position in milliseconds that onPrepared seeks to; it is 0 unless restored from saved state.
     */
    private long m_currentPosition = 0;
    /**
     * Set in onPause before pausing, because onSaveInstanceState runs after playback has already
     * stopped.
     */
    private boolean m_playingWhenPaused;
    private OnFullScreenClickListener m_fsListener = null;

    private MediaPlayer m_mediaPlayer;
    /**
     * Created in onCreateView and cancelled in onDestroy.
     */
    private Timer m_timer;
    
    /**
     * Flipped by the full-screen button and passed on to m_fsListener.
     */
    public boolean m_isFullScreen;
    
    /**
     * The options go into the arguments bundle under keys that onCreate reads back, so they
     * survive recreation of the fragment.
     */
    public static VideoFragment newInstance(
            String title, String path,
            boolean seekable, boolean pausable, boolean fullable,
            boolean startFS) {
        VideoFragment f = new VideoFragment();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("path", path);
        args.putBoolean("seekable", seekable);
        args.putBoolean("pausable", pausable);
        args.putBoolean("fullable", fullable);
        args.putBoolean("startFS", startFS);
        f.setArguments(args);

        return f;
    }
    
    public static VideoFragment newInstance(String path) {
        // Untitled, seekable and pausable, with no full-screen button and not starting in full
        // screen.
        return newInstance("", path, true, true, false, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance is kept across configuration changes, so onCreate runs once and
        // fields such as m_currentPosition keep their values.
        setRetainInstance(true);
        m_title = getArguments().getString("title");
        m_videoPath = getArguments().getString("path");
        m_seekable = getArguments().getBoolean("seekable");
        m_pausable = getArguments().getBoolean("pausable");
        m_fullable = getArguments().getBoolean("fullable");
        m_isFullScreen = getArguments().getBoolean("startFS");
    }
    
    @Override
    @TargetApi(17)
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container no view is built and m_videoView stays null; onPause and
        // onSaveInstanceState check for this.
        if (container == null) {
            return null;
        }

        View view = inflater.inflate(R.layout.video_fragment, container, false);
        
        m_videoView = (VideoView) view.findViewById(R.id.videoView);
        
        m_topBar = (ViewGroup) view.findViewById(R.id.topBarLayout);
        m_bottomBar = (ViewGroup) view.findViewById(R.id.bottomBarLayout);
        m_waitView = (ViewGroup) view.findViewById(R.id.waitView);
        
        TextView titleTextView = (TextView) view.findViewById(R.id.videoTitle);
        if (titleTextView != null) {
        	titleTextView.setText(m_title);
        }

        m_playButton = (Button) view.findViewById(R.id.playButton);
        m_pauseButton = (Button) view.findViewById(R.id.pauseButton);
        m_replayButton = (Button) view.findViewById(R.id.replayButton);
        m_videoTitleTextView = (TextView) view.findViewById(R.id.videoTitle);
        m_fullScreenButton = (Button) view.findViewById(R.id.fullScreenButton);
        m_videoProgressBar = (SeekBar) view.findViewById(R.id.videoSeekBar);
        m_currentTimeTextView = (TextView) view.findViewById(R.id.currentTimeText);
        m_totalTimeTextView = (TextView) view.findViewById(R.id.totalTimeText);
        m_loadingTextView = (TextView) view.findViewById(R.id.loadingText);
        
		FontManager fm = FontManager.getInstance();
        fm.setFont((ViewGroup) view, R.id.currentTimeText, FontManager.FONT_HELVETICA_NEUE_REGULAR);
        fm.setFont((ViewGroup) view, R.id.totalTimeText, FontManager.FONT_HELVETICA_NEUE_REGULAR);
        fm.setFont((ViewGroup) view, R.id.loadingText, FontManager.FONT_HELVETICA_NEUE_REGULAR);
        
        if (m_playButton != null) {
			m_playButton.setOnClickListener(m_onPlayClickListener);
			m_playButton.setVisibility(View.GONE);
		}

        if (m_pauseButton != null) {
			m_pauseButton.setOnClickListener(m_onPauseClickListener);
			m_pauseButton.setVisibility(View.GONE);
		}
        
        if (m_replayButton != null) {
 			m_replayButton.setOnClickListener(m_onReplayClickListener);
 			m_replayButton.setVisibility(View.GONE);
 		}

        if (m_videoProgressBar != null) {
        	if (m_videoProgressBar instanceof SeekBar) {
                ((SeekBar) m_videoProgressBar).setOnSeekBarChangeListener(m_videoSeekListener);
            }
        	// Progress uses a 0 to 1000 scale: setProgress maps the position onto it and the seek
        	// listener maps it back.
        	m_videoProgressBar.setMax(1000);
        }
        
        if (m_fullable) {
        	m_fullScreenButton.setVisibility(View.VISIBLE);
        	if (m_isFullScreen) {
        		m_fullScreenButton.setBackgroundResource(R.drawable.av_return_from_full_screen);
        	}
        	else {
        		m_fullScreenButton.setBackgroundResource(R.drawable.av_full_screen);
        	}
        	
            // Full screen listener
            m_fullScreenButton.setOnClickListener(new View.OnClickListener() {
            	@Override
				public void onClick(View v) {
                	// Flips the icon and the flag first, so the listener receives the new state.
                	if (m_isFullScreen) {
                		m_fullScreenButton.setBackgroundResource(R.drawable.av_full_screen);
                		m_isFullScreen = false;
                	}
                	else {
                		m_fullScreenButton.setBackgroundResource(R.drawable.av_return_from_full_screen);
                		m_isFullScreen = true;
                	}
                	m_fullScreenButton.invalidate();
                	if (m_fsListener != null) {
                		m_fsListener.onFullScreenClicked(m_isFullScreen);
                	}
				}
            });
        }
        else {
        	m_fullScreenButton.setVisibility(View.GONE);
        }
        
        // Video listener
        m_videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the DOWN event toggles the controls
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    if (m_controlsDisplayed) {
                        hideMediaController();
                    }
                    else {
                        showMediaController();
                    }
                    // Consuming DOWN keeps later events of the gesture coming; other actions
                    // return false.
                    return true;
                }
                return false;
            }
        });

        // The bars start hidden and first appear in onPrepared or onResume.
        if (m_topBar != null) {
        	m_topBar.setVisibility(View.INVISIBLE);
        }
        if (m_bottomBar != null) {
        	m_bottomBar.setVisibility(View.INVISIBLE);
        }
        m_controlsDisplayed = false;
        
        m_videoView.setOnPreparedListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        	// setOnInfoListener only exists from API 17.
        	m_videoView.setOnInfoListener(this);
        }
        m_videoView.setOnErrorListener(this);
        m_videoView.setOnCompletionListener(this);
        
        Log.d(TAG, "Trying to open: " + m_videoPath);
        // Preparation happens asynchronously and ends in onPrepared.
        m_videoView.setVideoPath(m_videoPath);
        
        if (savedInstanceState != null) {
            // Restores the value written by onSaveInstanceState.
            m_currentPosition = savedInstanceState.getLong("position");
        }
        
        m_mediaPlayer = null;

        m_timer = new Timer();
        
        return view;
    }
    
    @Override
    public void onResume() {
    	super.onResume();

    	// isShown is true only when the view and all its ancestors are visible.
    	if (m_videoView != null && m_videoView.isShown()) {
    		showMediaController();
    	}
    }
    
    @Override
    public void onStart() {
        super.onStart();
        if (m_videoView != null && ! m_videoView.isShown()) {
            m_waitView.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public void onDestroy() {
        if (m_timer != null) {
            m_timer.cancel();
        }
    	super.onDestroy();
    }
    
    @Override
    public void onPause() {
        // Pausing leaves the play button shown, so returning to the fragment does not restart
        // playback by itself. Without a view (no container) there is nothing to pause.
        if (m_videoView != null) {
            // Recorded before pauseVideo, after which isPlaying would always be false.
            m_playingWhenPaused = m_videoView.isPlaying();
            pauseVideo();
            // Leaving the play button visible means returning to the fragment does not restart
            // playback by itself.
            m_playButton.setVisibility(View.VISIBLE);
            m_pauseButton.setVisibility(View.GONE);
        }
        super.onPause();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (m_videoView != null) {
            m_currentPosition = m_videoView.getCurrentPosition();

            // Only a video playing until onPause paused it keeps its position across recreation;
            // a paused or stopped one is saved as 0 and restarts from the beginning.
            outState.putLong("position", m_videoView.isPlaying() || m_playingWhenPaused ?
                    m_videoView.getCurrentPosition() : 0);
        }
        
        super.onSaveInstanceState(outState);
    }
    
    @Override
    @TargetApi(16)
    public void onPrepared(MediaPlayer mp) {
        // The pause button appears only when pausable, and the bar only when seekable. The
        // SHOW_PROGRESS sent by showMediaController is handled after this returns, once start()
        // has run, so the loop can reschedule itself.
        m_waitView.setVisibility(View.INVISIBLE);
        
        m_mediaPlayer = mp;
        
        if (m_pausable) {
            m_playButton.setVisibility(View.GONE);
            m_pauseButton.setVisibility(View.VISIBLE);
        }
        
        m_videoProgressBar.setVisibility(m_seekable ? View.VISIBLE : View.INVISIBLE);
        
        showMediaController();
        
        // Seeking before start resumes at the saved position, or at 0 for a new or restarted
        // video.
        m_videoView.seekTo((int) m_currentPosition);
        m_videoView.start();
    }
    
    private void hideMediaController() {
    	if (m_topBar != null) {
    		m_topBar.setVisibility(View.INVISIBLE);
    	}
    	if (m_bottomBar != null) {
    		m_bottomBar.setVisibility(View.INVISIBLE);
    	}
    	m_controlsDisplayed = false;
    }

    /**
     * Formats as minutes:seconds, with seconds padded to two digits and no hours field. For
     * example, 125000 gives "2:05" and 3725000 gives "62:05".
     */
    private String timeToString(long milliseconds) {
        long minutes = milliseconds / (1000 * 60);
        long seconds = (milliseconds - minutes * 60 * 1000) / 1000;
        
        String s = minutes + ":";
        if (seconds >= 10) {
            s += seconds;
        }
        else {
            s += "0" + seconds;
        }

        return s;
    }
    
    /**
     * True while the user drags the seek bar. setProgress and the progress loop stand still so
     * they do not move the thumb under the finger.
     */
    private boolean m_dragging;
    
    /**
     * Returns the current position in milliseconds, or 0 when there is no view or a drag is in
     * progress.
     */
    private long setProgress() {
        if (m_videoView == null || m_dragging) {
            return 0;
        }
        
        long position = m_videoView.getCurrentPosition();
        long duration = m_videoView.getDuration();
        // A duration of 0 or less means it is not known, so the bar and both time labels are
        // hidden.
        if (duration > 0) {
        	if (m_videoProgressBar != null) {
	            // A video that is not seekable keeps its bar hidden, as onPrepared left it.
	            m_videoProgressBar.setVisibility(m_seekable ? View.VISIBLE : View.INVISIBLE);
	            
	            // Use long to avoid overflow
	            long pos = 1000L * position / duration;
	            // Example: a position of 30000 and a duration of 120000 give 250.
	            m_videoProgressBar.setProgress((int) pos);
	            int percent = m_videoView.getBufferPercentage();
	            // The buffer percentage (0 to 100) is multiplied by 10 to match the 0 to 1000
	            // scale.
	            m_videoProgressBar.setSecondaryProgress(percent * 10);
        	}
        	
        	if (m_currentTimeTextView != null) {
	            m_currentTimeTextView.setVisibility(View.VISIBLE);
	            m_currentTimeTextView.setText(timeToString(position));
        	}
            
        	if (m_totalTimeTextView != null) {
	            m_totalTimeTextView.setVisibility(View.VISIBLE);
	            m_totalTimeTextView.setText(timeToString(duration));
        	}
        }
        else {
        	if (m_videoProgressBar != null) {
        		m_videoProgressBar.setVisibility(View.INVISIBLE);
        	}
        	if (m_currentTimeTextView != null) {
        		m_currentTimeTextView.setVisibility(View.GONE);
        	}
        	if (m_totalTimeTextView != null) {
        		m_totalTimeTextView.setVisibility(View.GONE);
        	}
        }

        return position;
    }

    private void showMediaController() {
        showMediaController(DEFAULT_TIME_OUT);
    }
    
    /**
     * A timeout of 0 schedules no fade, so the bars stay up until a tap or an already pending
     * FADE_OUT hides them.
     */
    private void showMediaController(int timeout) {
    	if (m_topBar != null) {
    		m_topBar.setVisibility(View.VISIBLE);
    	}
    	if (m_bottomBar != null) {
    		m_bottomBar.setVisibility(View.VISIBLE);
    	}
    	
    	m_controlsDisplayed = true;
    	// Starts the progress loop or refreshes it right away.
    	m_handler.sendEmptyMessage(SHOW_PROGRESS);
    	
        if (timeout != 0) {
            Message msg = m_handler.obtainMessage(FADE_OUT);
            // Drops any pending fade, so the countdown restarts from now.
            m_handler.removeMessages(FADE_OUT);
            m_handler.sendMessageDelayed(msg, timeout);
        }
    }

    /**
     * Sending SHOW_PROGRESS restarts the progress loop, which stopped itself when playback
     * stopped.
     */
    protected void playVideo() {
        if (! m_videoView.isPlaying()) {
            m_videoView.start();
            m_handler.sendEmptyMessage(SHOW_PROGRESS);
        }
    }
    
    protected void pauseVideo() {
        if (m_videoView.isPlaying()) {
            m_videoView.pause();
            m_handler.sendEmptyMessage(SHOW_PROGRESS);
        }
    }
    
    /**
     * stopPlayback is called only while playing, so a paused video is left as it is.
     */
    protected void stopVideo() {
        if (m_videoView.isPlaying()) {
            m_videoView.stopPlayback();
        }
    }
    
    private View.OnClickListener m_onPlayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            playVideo();
            m_playButton.setVisibility(View.GONE);
            m_pauseButton.setVisibility(View.VISIBLE);
            m_replayButton.setVisibility(View.GONE);
        }
    };
    
    private View.OnClickListener m_onPauseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            pauseVideo();
            m_playButton.setVisibility(View.VISIBLE);
            m_pauseButton.setVisibility(View.GONE);
            m_replayButton.setVisibility(View.GONE);
        }
    };
    
    private View.OnClickListener m_onReplayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Uses the same steps as the play button.
            playVideo();
            m_playButton.setVisibility(View.GONE);
            m_pauseButton.setVisibility(View.VISIBLE);
            m_replayButton.setVisibility(View.GONE);
        }
    };
    
    private SeekBar.OnSeekBarChangeListener m_videoSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            m_dragging = true;
            // Stops the progress loop for the length of the drag.
            m_handler.removeMessages(SHOW_PROGRESS);
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (!fromuser) {
                // We're not interested in programmatically generated changes to
                // the progress bar's position.
                return;
            }
            
            // The cast to long comes first so the product cannot overflow an int. Example:
            // progress 250 with a duration of 120000 seeks to 30000.
            long newposition = (long) m_videoView.getDuration() * progress / 1000L;
            m_videoView.seekTo((int) newposition);
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            m_dragging = false;
            setProgress();
            // Shows the bars again with a fresh fade delay now that the drag is over.
            showMediaController(DEFAULT_TIME_OUT);

            // Restart the periodic progress updates
            m_handler.sendEmptyMessage(SHOW_PROGRESS);
        }
    };
    
    @SuppressLint("HandlerLeak")
	private Handler m_handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            long pos;
            switch (msg.what) {
                case FADE_OUT:
                    hideMediaController();
                    break;
                case SHOW_PROGRESS:
                    pos = setProgress();
                    // The loop ends while dragging or when playback is not running; play, pause
                    // and the seek listener restart it.
                    if (! m_dragging && m_videoView.isPlaying()) {
                        msg = obtainMessage(SHOW_PROGRESS);
                        // The delay lines the next update up with the next whole second: a
                        // position of 2300 waits 700 ms.
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;
            }
        };
    };

    /**
     * Receives the new full-screen state after each press of the full-screen button.
     */
    public interface OnFullScreenClickListener {
        void onFullScreenClicked(boolean isFullScreen);
    }
    
    public void setOnFullScreenClickedListener(OnFullScreenClickListener l) {
    	// Only one listener is kept; a later call replaces the earlier one.
    	m_fsListener = l;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.d(TAG, "onInfo(" + mp + ", " + what + ", " + extra + ")");
        
        if (what == MediaPlayer.MEDIA_INFO_METADATA_UPDATE) {
            Log.d(TAG, "MEDIA_INFO_METADATA_UPDATE");
        }
        
        // Returning true reports that the info event was handled.
        return true;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d(TAG, "onError(" + mp + ", " + what + ", " + extra + ")");
        // Returning false means the error is not handled here, so VideoView's own error handling
        // runs.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Only the replay button stays visible after playback ends.
        m_playButton.setVisibility(View.GONE);
        m_pauseButton.setVisibility(View.GONE);
        m_replayButton.setVisibility(View.VISIBLE);

        // A timeout of 0 keeps the bars up after the video ends.
        showMediaController(0);
    }
    
}
