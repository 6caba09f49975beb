/*
 * Binds a fixed set of action buttons and a progress bar found in a container, then shows or hides
 * the buttons from a bit mask in which each BUTTON_* flag selects one button. The constructor
 * looks the views up once, gives every button the bold typeface from FontManager, hides it and
 * routes its clicks through onClick to a single listener. setButtonBarButtonsVisibility then maps
 * bit i of the mask to entry i of mAllButtons. When the container has no grid_comp view nothing is
 * bound, and the later methods only store the mask or return.
 */
package com.velnemex.fransat.ui.core;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.velnemex.fransat.R;

public class BottomButtonBarHelper implements  View.OnClickListener {
	/**
	 * Each flag's bit position is also the index of its button in mAllButtons, so a new flag needs
	 * its button placed at that same index in the constructor's array.
	 */
	public static final int BUTTON_RECORD              = 1 << 0;
	public static final int BUTTON_ALERT               = 1 << 1;
	public static final int BUTTON_REPLAY              = 1 << 2;
	public static final int BUTTON_VIEW_ON_DEVICE      = 1 << 3;
	public static final int BUTTON_VIEW_ON_TV          = 1 << 4;
	public static final int BUTTON_FACEBOOK            = 1 << 5;
	public static final int BUTTON_TWITTER             = 1 << 6;
	public static final int BUTTON_MAIL                = 1 << 7;
	public static final int BUTTON_PHOTOS              = 1 << 8;
	public static final int BUTTON_VIDEOS              = 1 << 9;
	public static final int BUTTON_INTERNET            = 1 << 10;
	public static final int BUTTON_SPIDEO              = 1 << 11;
	public static final int BUTTON_MORE_ON_TVSHOW      = 1 << 12;
	public static final int BUTTON_CASTING             = 1 << 13;
	public static final int BUTTON_NEXT_AIRINGS        = 1 << 14;
	public static final int BUTTON_FACEBOOK_LINK       = 1 << 15;
	public static final int BUTTON_WIKIPEDIA_LINK      = 1 << 16;
	public static final int BUTTON_ALL_EPISODES        = 1 << 17;

	// the 20 lowest bits set
	public static final int BUTTON_ALL  = (1 << 20) - 1;
	
    	
	/**
	 * Receives the clicked button itself, so the listener has to tell buttons apart from the view
	 * it gets.
	 */
	public interface OnBottomButtonClickedListener {
		public void onBottomButtonClicked(View view);
	}

	private OnBottomButtonClickedListener listener;
	protected Button mBtnRecord;
	protected Button mBtnAlert;
	protected Button mBtnReplay;
	protected Button mBtnViewOnDevice;
	protected Button mBtnViewOnTV;
	protected Button mBtnFacebook;
	protected Button mBtnTwitter;
	public Button    mBtnSpideo;
	protected Button mBtnMail;
	protected Button mBtnPhotos;
	protected Button mBtnVideos;
	protected Button mBtnNet;
	
	
    protected ProgressBar mProgressBarButtons;
	private Button			 mBtnMoreOnTvShow;
	private Button           mBtnCasting;
	private Button           mBtnNextAirings;
	private Button           mBtnFacebookLink;
	private Button           mBtnWikipediaLink;
	protected Button         mBtnAllEpisodes;
	
	// indexed by the bit position of the BUTTON_* masks
	private Button []          mAllButtons;
	/**
	 * Last mask given to setButtonBarButtonsVisibility, kept even when no buttons are bound; 0
	 * until then.
	 */
	private int              mButtonVisibility;
	
	/**
	 * Forwards each button click to the listener; with no listener set, the click is dropped.
	 */
	public void onClick(View v) {
		if (listener != null) {
			listener.onBottomButtonClicked(v);
		}
	}

    public void setOnBottomButtonClickedListener(OnBottomButtonClickedListener l) {
        this.listener = l;
    }
    
    
	public BottomButtonBarHelper(ViewGroup container) {
		View buttonBar = container.findViewById(R.id.grid_comp);
		// Without grid_comp no view is bound and mAllButtons stays null.
		if(buttonBar != null) {
			mBtnAllEpisodes = (Button) 	container.findViewById(R.id.buttonEpisodes);
			mBtnRecord = (Button) 		container.findViewById(R.id.buttonRecord);
			mBtnAlert = (Button) 		container.findViewById(R.id.buttonAlert);
			mBtnReplay = (Button) 		container.findViewById(R.id.buttonReplay);
			mBtnViewOnDevice = (Button) container.findViewById(R.id.buttonViewOnDevice);
			mBtnViewOnTV = (Button) 	container.findViewById(R.id.buttonViewOnTV);
			mBtnFacebook = (Button) 	container.findViewById(R.id.buttonFacebook);
			mBtnTwitter = (Button) 		container.findViewById(R.id.buttonTwitter);
			mBtnMail = (Button) 		container.findViewById(R.id.buttonMail);
			mBtnPhotos = (Button) 		container.findViewById(R.id.buttonPhotos);
			mBtnVideos = (Button) 		container.findViewById(R.id.buttonVideos);
			mBtnNet = (Button) 			container.findViewById(R.id.buttonNet);
			mBtnSpideo = (Button) 		container.findViewById(R.id.buttonSpideo);
			mBtnMoreOnTvShow = (Button) container.findViewById(R.id.buttonMoreOnTvShow);
			mBtnCasting = (Button) 		container.findViewById(R.id.buttonCasting);
			mBtnNextAirings = (Button) 	container.findViewById(R.id.buttonNextAirings);
			mBtnFacebookLink = (Button) container.findViewById(R.id.buttonFacebookLink);
			mBtnWikipediaLink = (Button) container.findViewById(R.id.buttonWikipediaLink);
			

	        mProgressBarButtons = (ProgressBar) container.findViewById(R.id.progressBarButtons);
	        
	        
			// The order must follow the BUTTON_* bit positions: mBtnRecord at 0 for 1 << 0, up to
			// mBtnAllEpisodes at 17 for 1 << 17.
			this.mAllButtons = new Button [] {
					mBtnRecord,
					mBtnAlert,
					mBtnReplay,
					mBtnViewOnDevice,
					mBtnViewOnTV,
					mBtnFacebook,
					mBtnTwitter,
					mBtnMail,
					mBtnPhotos,
					mBtnVideos,
					mBtnNet,
					mBtnSpideo,
					mBtnMoreOnTvShow,
					mBtnCasting,
					mBtnNextAirings,
					mBtnFacebookLink,
					mBtnWikipediaLink,
					mBtnAllEpisodes};
			
			this.mButtonVisibility = 0;
			// Every button starts hidden and shares this object as its click handler, so nothing
			// shows until a mask is applied.
			for (Button btn : this.mAllButtons) {
				// ui
				FontManager.getInstance().setFont(btn, FontManager.FONT_HELVETICA_NEUE_BOLD);
				btn.setVisibility(View.GONE);
				
				btn.setOnClickListener(this);				
			}
			this.mProgressBarButtons.setVisibility(View.GONE);
		}
	}
	
	
	public void setButtonBarButtonsVisibility(int mask) {
		this.mButtonVisibility = mask;
		if (this.mAllButtons == null) return;
		// Only the 18 array entries are checked, so bits 18 and 19 of BUTTON_ALL select nothing;
		// for example BUTTON_RECORD | BUTTON_REPLAY = 5 (binary 101) shows entries 0 and 2 and
		// sets the others to GONE.
		for (int i = 0; i < this.mAllButtons.length; i++) {
			int b = 1 << i;
			if (this.mAllButtons[i] == null) continue;
			if ((b & mask) != 0) {
				this.mAllButtons[i].setVisibility(View.VISIBLE);
			} 
			else {
				this.mAllButtons[i].setVisibility(View.GONE);
			}
		}
	}
	
	
	public void setButtonBarProgressVisible(boolean bool) {
		if (this.mProgressBarButtons == null) return;		
		this.mProgressBarButtons.setVisibility(bool ? View.VISIBLE : View.GONE);
	}
	

	/**
	 * Returns the stored mask, not the buttons' current visibility, so a direct change to a button
	 * is not reflected.
	 */
	public int getButtonBarButtonsVisibility() {
		return mButtonVisibility;
	}
}
