/*
 * Top bar with menu buttons, a remote-control button and a live-stream button whose icon is
 * swapped by a timer. onCreateView shows the portrait or landscape sub-layout (phones follow the
 * orientation, tablets always use portrait), registers this fragment with ZappingHelper and starts
 * a Timer that ticks every 100 ms; onDestroy cancels the timer and unregisters. The timer task
 * reaches the UI through runOnUiThread, and the remote-availability callback posts through
 * mHandler to the thread that created the fragment. onConfigurationChanged repeats the sub-layout
 * switch on phones when the activity handles rotation itself.
 */
package com.velnemex.fransat.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVAppConfig;
import com.velnemex.fransat.ui.screens.live.LiveActivity;
import com.velnemex.fransat.util.zapping.ZappingDevice;
import com.velnemex.fransat.util.zapping.ZappingHelper;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TopBarFragment extends Fragment implements ZappingHelper.ZappingHelperListener {

	/**
	 * Boxed flag set in onCreateView; the timer task and onConfigurationChanged unbox it, so they
	 * must not run before the view is created.
	 */
	private Boolean mIsTablet;
	/**
	 * Created in onCreateView and cancelled in onDestroy; its thread only runs AnimateTvImage.
	 */
	protected Timer myTimer;
	private ImageButton mRemoteButton;
	/**
	 * Created with the fragment, so its posts run on that thread, normally the UI thread.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Runs on the Timer thread; up flips on every tick, so at 100 ms per tick the icon alternates
	 * 10 times a second, one full up-down cycle every 200 ms.
	 */
	class AnimateTvImage extends TimerTask {
		private boolean up = true;

		public void run() {
			// A tick that comes while the fragment is detached is skipped; the next tick tries
			// again.
			if(getActivity() == null)
				return;

			// This way we can access the UI
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					// Also skipped when the view has been destroyed, since the task is only
					// cancelled in onDestroy.
					if(getView() == null)
						return;
					ImageButton liveButton;
					// Phones in landscape animate the button from the landscape sub-layout;
					// tablets and portrait phones use the portrait one.
					if(!mIsTablet){
						if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
							liveButton = ((ImageButton)getView().findViewById(R.id.buttonLiveStreamLandscap));
						}else{
							liveButton = ((ImageButton)getView().findViewById(R.id.buttonLiveStream));
						}
					}else{
						liveButton = ((ImageButton)getView().findViewById(R.id.buttonLiveStream));
					}
					// up keeps flipping even with live streams disabled; only the visibility and
					// image changes depend on the config.
					if (up) {
						if (TVAppConfig.getInstance().hasLiveVideoStreamsEnabled()) {
							liveButton.setVisibility(View.VISIBLE);
							liveButton.setImageResource(R.drawable.tv_barre_bas);
						}
						up = false;
					} else {
						if (TVAppConfig.getInstance().hasLiveVideoStreamsEnabled()) {
							liveButton.setVisibility(View.VISIBLE);
							liveButton.setImageResource(R.drawable.tv_barre_haut);
						}
						up = true;
					}

				}
			});

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_topbar, container, false);
		// Read from a resource, so the tablet or phone choice follows resource qualifiers and is
		// fixed for this view.
		mIsTablet = getResources().getBoolean(R.bool.is_tablet);

		// Menu button
		ImageButton menuButton = (ImageButton) rootView.findViewById(R.id.buttonMenu);
		if (menuButton != null) {
			menuButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (getActivity() instanceof ApplicationActionResponder) {
						((ApplicationActionResponder)getActivity()).showMenu();
					}
				}
			});
		}

		// Opens the same menu as buttonMenu; either may be absent from the inflated layout.
		Button menuButtonBis = (Button) rootView.findViewById(R.id.buttonMenuBis);
		if (menuButtonBis != null) {

			menuButtonBis.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (getActivity() instanceof ApplicationActionResponder) {
						((ApplicationActionResponder)getActivity()).showMenu();
					}
				}
			});
		}
		
		// Remote button
		mRemoteButton = (ImageButton) rootView.findViewById(R.id.buttonRemote);
		// The fragment registers with ZappingHelper only when the remote button exists, so the
		// callbacks below can use mRemoteButton without a null check.
		if (mRemoteButton != null) {
			// listen to the ZappingHelper for change of state
			ZappingHelper.addListener(this);
						
			final ZappingHelper zappingHelper = ZappingHelper.getInstance();
			// Sets the starting visibility from the current state; later changes come through
			// onRemoteAvailabilityChanged.
			if (zappingHelper != null && zappingHelper.isRemoteAvailable()) {
				mRemoteButton.setVisibility(View.VISIBLE);
				Log.d("ZappingHelper", "zappingHelper.isRemoteAvailable() : YES");
			} else {
				mRemoteButton.setVisibility(View.GONE);
				Log.d("ZappingHelper", "zappingHelper.isRemoteAvailable() : NO");
			}

			mRemoteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					Log.d("ZappingHelper", "remote button onclick");
					// use the ZappingHelper
					final ZappingHelper zappingHelper = ZappingHelper.getInstance();
				
					// Cases: with an active device its remote opens at once; with exactly one
					// known device it is activated first and the remote opens on success; with
					// several, the user picks from a list; with no active device and an empty list
					// the tap does nothing.
					if (zappingHelper != null) {
						// handle the click differently depending on
						// the state of active device and device list
						if (zappingHelper.getActiveDevice() != null) {
							
							zappingHelper.getActiveDevice().showRemote(getActivity());
							
						} else if (zappingHelper.getDevices().size() == 1) {
							
							// no active devices, but only 1 device
							// in this case, activate the devive 
							// and show the remote
							zappingHelper.setActiveDevice(zappingHelper.getDevices().get(0), new ZappingHelper.OnDeviceActivationListener() {
								
								public void onDeviceActivationSuccess(ZappingDevice device) {
									device.showRemote(getActivity());										
								}
								
								public void onDeviceActivationFailure(ZappingDevice device) {
									// unavailable, do nothing
								}
							});
							
						} else if (zappingHelper.getDevices().size() > 1) {
							
							// no active devices, but several devives in the list
							// ask the helper to show the device list screen and wait for 
							// the selection to be made to get the selected device
							zappingHelper.showZappingDeviceListScreen(getActivity(), new ZappingHelper.OnDeviceSelectionListener() {
								
								public void onDeviceSelected(ZappingDevice device) {
									
									if (device != null) {
										device.showRemote(getActivity());										
									}
								}
							});
							
						}
					}
				}
			});

		}

		RelativeLayout rlPortrait = (RelativeLayout) rootView.findViewById(R.id.layoutPortrait);
		RelativeLayout rlLandscape = (RelativeLayout) rootView.findViewById(R.id.layoutLandscape);

		// Tablets always use the portrait sub-layout; phones choose by the orientation at creation
		// time.
		if(mIsTablet){
			rlPortrait.setVisibility(View.VISIBLE);
			rlLandscape.setVisibility(View.GONE);
		}else{
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				rlPortrait.setVisibility(View.GONE);
				rlLandscape.setVisibility(View.VISIBLE);
			}else{
				rlPortrait.setVisibility(View.VISIBLE);
				rlLandscape.setVisibility(View.GONE);
			}
		}

		// Livestream button
		ImageButton buttonLiveStream = (ImageButton) rootView.findViewById(R.id.buttonLiveStream);
		// Made visible only when the config enables live streams; otherwise it keeps the
		// visibility the layout gives it.
		if (TVAppConfig.getInstance().hasLiveVideoStreamsEnabled()) {
			buttonLiveStream.setVisibility(View.VISIBLE);
		}

		// First tick after 100 ms, then every 100 ms until onDestroy cancels the timer.
		myTimer = new Timer();
		myTimer.schedule(new AnimateTvImage(), 100, 100);

		buttonLiveStream.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent liveActivity = new Intent(getActivity(), LiveActivity.class);
				startActivity(liveActivity);
			}

		});
		return rootView;
	}

	@Override
	public void onDestroy() {
		// Cancelling stops further ticks, and unregistering keeps ZappingHelper from calling a
		// destroyed fragment.
		myTimer.cancel();
		ZappingHelper.removeListener(this);
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// onConfigurationChanged is only called when the activity handles the change itself;
		// tablets keep the portrait sub-layout, so only phones switch here.
		if(!mIsTablet){
			RelativeLayout rlPortrait = (RelativeLayout)getView().findViewById(R.id.layoutPortrait);
			RelativeLayout rlLandscape = (RelativeLayout)getView().findViewById(R.id.layoutLandscape);

			if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
				rlPortrait.setVisibility(View.GONE);
				rlLandscape.setVisibility(View.VISIBLE);
				// The landscape live button gets its click listener here, on each switch to
				// landscape, not in onCreateView.
				ImageButton liveButton = (ImageButton)  getView().findViewById(R.id.buttonLiveStreamLandscap);
				if (TVAppConfig.getInstance().hasLiveVideoStreamsEnabled()) {
					liveButton.setVisibility(View.VISIBLE);
				}
				liveButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent liveActivity = new Intent(getActivity(), LiveActivity.class);
						startActivity(liveActivity);
					}

				});
			}else{
				rlPortrait.setVisibility(View.VISIBLE);
				rlLandscape.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onRemoteAvailabilityChanged(ZappingHelper helper, final boolean available) {
		
		Log.w("TopBar_Zapping", "onRemoteAvailabilityChanged("+helper+", "+available+")");
		
		// The visibility change is posted through mHandler so it runs on the handler's thread
		// whatever thread ZappingHelper calls from.
		mHandler.post(new Runnable() {
            @Override
            public void run() {
            	// availability changed, update
        		if (available) {
        			mRemoteButton.setVisibility(View.VISIBLE);
        		} else {
        			mRemoteButton.setVisibility(View.GONE);
        		}            	
            }
        });
	}

	/**
	 * Device list and connection changes are ignored here; the remote button reads the device
	 * state when tapped.
	 */
	@Override
	public void onDeviceListChanged(ZappingHelper helper, List<ZappingDevice> deviceList) {
		// nothing to do
	}
	
	@Override
	public void onDeviceConnected(ZappingHelper helper, ZappingDevice device) {
		// nothing to do
	}
	
	@Override
	public void onDeviceDisconnected(ZappingHelper helper, ZappingDevice device) {
		// nothing to do
	}

}
