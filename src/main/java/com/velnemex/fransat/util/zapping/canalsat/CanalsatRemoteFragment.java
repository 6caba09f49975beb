/*
 * Turns taps on a grid of on-screen buttons into commands for the active zapping device. onCreate
 * builds a table from button view ids to integer key codes and stores the device taken from
 * ZappingHelper. onCreateView wires every child of the button container to one shared click
 * listener and registers this fragment with the hosting RemoteActivity as its numeric-zapping
 * listener, with a three-digit limit. Digit buttons go to the activity, which later calls
 * onNumericZapping with a channel number; every other button's code is looked up in the table and
 * sent straight to the device. The listener reads both fields set in onCreate, so that must run
 * before any click.
 */
package com.velnemex.fransat.util.zapping.canalsat;

import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVChannel;
import com.velnemex.fransat.model.TVChannelLineup;
import com.velnemex.fransat.util.zapping.RemoteActivity;
import com.velnemex.fransat.util.zapping.ZappingHelper;

import java.util.HashMap;
import java.util.Map;

public class CanalsatRemoteFragment extends Fragment implements RemoteActivity.OnNumericZappingListener {

	// Logs
	private static final String LOG_TAG = "CanalsatRemoteFragment";

	// Members
	private Map<Integer, Integer> mKeyCodesMap;
	/**
	 * The active device must be a CanalsatZappingDevice, or the cast in onCreate throws
	 * ClassCastException.
	 */
	private CanalsatZappingDevice mDevice;

	@Override
	public void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
		
		// Build remote keys code map
		mKeyCodesMap = new HashMap<Integer, Integer>();
		// Keys are R.id button ids and values are the codes passed unchanged to
		// sendCanalsatRemoteCode; the ten digit buttons have no entry because the click listener
		// handles them before any map lookup.
		mKeyCodesMap.put(R.id.buttonRemoteUp, 0xE100);
		mKeyCodesMap.put(R.id.buttonRemoteDown, 0xE101);
		mKeyCodesMap.put(R.id.buttonRemoteLeft, 0xE102);
		mKeyCodesMap.put(R.id.buttonRemoteRight, 0xE103);
		mKeyCodesMap.put(R.id.buttonRemoteOK, 0xE001);
		mKeyCodesMap.put(R.id.buttonRemoteBack, 0xE002);
		mKeyCodesMap.put(R.id.buttonRemoteExit, 0xE00D);
		mKeyCodesMap.put(R.id.buttonRemoteMenu, 0xEF00);
		mKeyCodesMap.put(R.id.buttonRemoteGuide, 0xE00B);
		mKeyCodesMap.put(R.id.buttonRemoteVolUp, 0xE003);
		mKeyCodesMap.put(R.id.buttonRemoteVolDown, 0xE004);
		mKeyCodesMap.put(R.id.buttonRemoteMute, 0xE005);
		mKeyCodesMap.put(R.id.buttonRemoteProgUp, 0xE006);
		mKeyCodesMap.put(R.id.buttonRemoteProgDown, 0xE007);
		mKeyCodesMap.put(R.id.buttonRemoteRW, 0xE406);
		mKeyCodesMap.put(R.id.buttonRemotePlay, 0xE400);
		mKeyCodesMap.put(R.id.buttonRemoteFW, 0xE404);
		mKeyCodesMap.put(R.id.buttonRemoteStop, 0xE402);
		mKeyCodesMap.put(R.id.buttonRemotePause, 0xE401);
		mKeyCodesMap.put(R.id.buttonRemoteREC, 0xE403);
		
		// Get active zapping device
		mDevice = (CanalsatZappingDevice) ZappingHelper.getInstance().getActiveDevice();
	}
	
	/**
	 * The hosting activity must be a RemoteActivity and each direct child of rootButtons must be a
	 * Button, or the casts here throw ClassCastException.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Inflate fragment layout
		View layout = inflater.inflate(R.layout.fragment_remote_canal, container, false);

		// Get reference to root view buttons
		ViewGroup rootViewButtons = (ViewGroup) layout.findViewById(R.id.rootButtons);

		// Configure each buttons
		for (int i = 0; i < rootViewButtons.getChildCount(); i++) {
			
			// Bind button listener
			Button button = (Button) rootViewButtons.getChildAt(i);
			button.setOnClickListener(mOnRemoteButtonClickListener);
			
			// Bind button alternate background drawable on touch
			StateListDrawable drawable = new StateListDrawable();
			// Only the pressed state is given a drawable, so in any other state no entry matches
			// and the button draws no background.
			drawable.addState(new int[] {android.R.attr.state_pressed}, this.getResources().getDrawable(R.drawable.lueur_on));
			button.setBackgroundDrawable(drawable);			
		}
		
		// Configure remote activity for numeric zapping
		((RemoteActivity) this.getActivity()).setOnNumericZappingListener(this);
		((RemoteActivity) this.getActivity()).setMaxZapCodeDigitCount(3);
		
		return layout;
	}
	
	/**
	 * The channel carries only the entered number, in the active lineup, with id -1 and an empty
	 * name, so the device can zap by number alone.
	 */
	@Override
	public void onNumericZapping(int channelNumber) {
		
		// Debug logs
		Log.w(LOG_TAG, "onNumericZapping(" + channelNumber+ ")");

		// Build temporary channel corresponding to the entered channel number
		TVChannel channel = TVChannel.createChannel(-1, "", TVChannelLineup.activeInstance(), channelNumber);
		
		// Direct zap to requested channel
		mDevice.zapToChannel(channel);
	}
	
	View.OnClickListener mOnRemoteButtonClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View button) {
			
			// Identify button and send appropriate boxer remote key code
			int buttonId = button.getId();
			// Digits 0 to 9 go to the activity rather than the device, so it can gather several
			// presses into one channel number; any other id falls to the default, where for
			// example buttonRemoteOK looks up 0xE001 and sends it to the device at once.
			switch (buttonId) {
				case R.id.buttonRemote0: 	((RemoteActivity) getActivity()).onNumericKeyPressed(0); break;
				case R.id.buttonRemote1: 	((RemoteActivity) getActivity()).onNumericKeyPressed(1); break;
				case R.id.buttonRemote2: 	((RemoteActivity) getActivity()).onNumericKeyPressed(2); break;
				case R.id.buttonRemote3: 	((RemoteActivity) getActivity()).onNumericKeyPressed(3); break;
				case R.id.buttonRemote4: 	((RemoteActivity) getActivity()).onNumericKeyPressed(4); break;
				case R.id.buttonRemote5: 	((RemoteActivity) getActivity()).onNumericKeyPressed(5); break;
				case R.id.buttonRemote6: 	((RemoteActivity) getActivity()).onNumericKeyPressed(6); break;
				case R.id.buttonRemote7: 	((RemoteActivity) getActivity()).onNumericKeyPressed(7); break;
				case R.id.buttonRemote8: 	((RemoteActivity) getActivity()).onNumericKeyPressed(8); break;
				case R.id.buttonRemote9: 	((RemoteActivity) getActivity()).onNumericKeyPressed(9); break;
				default:
					int keyCode = mKeyCodesMap.get(buttonId);
					mDevice.sendCanalsatRemoteCode(keyCode);
					break;
			}
		}
	};
}
