/*
 * Shows a Samsung TV remote. It maps each button id in the layout to a Key constant, attaches one
 * shared click listener to every button, and sends the mapped key through the active device on a
 * new thread per press. The device is taken from ZappingHelper in onCreate and cast to
 * SamsungZappingDevice, so the active device must be a Samsung one when this fragment is created.
 * onCreateView assumes each direct child of rootButtons is a Button.
 */
package com.velnemex.fransat.util.zapping.tnt;

import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velnemex.fransat.R;
import com.velnemex.fransat.util.zapping.ZappingHelper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class SamsungRemoteFragment extends Fragment {
	private static final String TAG = "SamsungRemoteFragment";

	/**
	 * Built in onCreate, before onCreateView attaches the listener, and only looked up by view id
	 * on click.
	 */
	private Map<Integer, Key> mKeyCodesMap;
	private SamsungZappingDevice mDevice;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mKeyCodesMap = new LinkedHashMap<Integer, Key>();
		mKeyCodesMap.put(R.id.ButtonRemotePower, Key.KEY_POWEROFF);
		mKeyCodesMap.put(R.id.buttonRemote0, Key.KEY_0);
		mKeyCodesMap.put(R.id.buttonRemote1, Key.KEY_1);
		mKeyCodesMap.put(R.id.buttonRemote2, Key.KEY_2);
		mKeyCodesMap.put(R.id.buttonRemote3, Key.KEY_3);
		mKeyCodesMap.put(R.id.buttonRemote4, Key.KEY_4);
		mKeyCodesMap.put(R.id.buttonRemote5, Key.KEY_5);
		mKeyCodesMap.put(R.id.buttonRemote6, Key.KEY_6);
		mKeyCodesMap.put(R.id.buttonRemote7, Key.KEY_7);
		mKeyCodesMap.put(R.id.buttonRemote8, Key.KEY_8);
		mKeyCodesMap.put(R.id.buttonRemote9, Key.KEY_9);
		mKeyCodesMap.put(R.id.buttonRemoteUp, Key.KEY_UP);
		mKeyCodesMap.put(R.id.buttonRemoteDown, Key.KEY_DOWN);
		mKeyCodesMap.put(R.id.buttonRemoteLeft, Key.KEY_LEFT);
		mKeyCodesMap.put(R.id.buttonRemoteRight, Key.KEY_RIGHT);
		mKeyCodesMap.put(R.id.buttonRemoteOK, Key.KEY_ENTER);
		mKeyCodesMap.put(R.id.buttonRemoteVolUp, Key.KEY_VOLUP);
		mKeyCodesMap.put(R.id.buttonRemoteVolDown, Key.KEY_VOLDOWN);
		mKeyCodesMap.put(R.id.buttonRemoteMute, Key.KEY_MUTE);
		mKeyCodesMap.put(R.id.buttonRemoteProgUp, Key.KEY_CHUP);
		mKeyCodesMap.put(R.id.buttonRemoteProgDown, Key.KEY_CHDOWN);
		mKeyCodesMap.put(R.id.buttonRemoteList, Key.KEY_CH_LIST);
		mKeyCodesMap.put(R.id.buttonRemoteHub, Key.KEY_CONTENTS);
		mKeyCodesMap.put(R.id.buttonRemoteMenu, Key.KEY_MENU);
		mKeyCodesMap.put(R.id.buttonRemoteGuide, Key.KEY_GUIDE);
		mKeyCodesMap.put(R.id.buttonRemoteInfo, Key.KEY_INFO);
		mKeyCodesMap.put(R.id.buttonRemoteExit, Key.KEY_EXIT);
		mKeyCodesMap.put(R.id.buttonRemoteBack, Key.KEY_RETURN);
		mKeyCodesMap.put(R.id.buttonRemoteRed, Key.KEY_RED);
		mKeyCodesMap.put(R.id.buttonRemoteGreen, Key.KEY_GREEN);
		mKeyCodesMap.put(R.id.buttonRemoteYellow, Key.KEY_YELLOW);
		mKeyCodesMap.put(R.id.buttonRemoteBlue, Key.KEY_BLUE);
		mKeyCodesMap.put(R.id.buttonRemoteDual, Key.KEY_MTS);
		mKeyCodesMap.put(R.id.buttonRemotePsize, Key.KEY_PIP_SIZE);
		mKeyCodesMap.put(R.id.buttonRemoteTTX, Key.KEY_TTX_MIX);
		mKeyCodesMap.put(R.id.buttonRemotePreCh, Key.KEY_PRECH);
		mKeyCodesMap.put(R.id.buttonRemoteInput, Key.KEY_SOURCE);
		mKeyCodesMap.put(R.id.buttonRemoteHDMI, Key.KEY_HDMI);
		mKeyCodesMap.put(R.id.buttonRemoteAD, Key.KEY_AD);

		// Media buttons
		mKeyCodesMap.put(R.id.buttonRemoteRW, Key.KEY_REWIND);
		mKeyCodesMap.put(R.id.buttonRemoteFW, Key.KEY_FF);
		mKeyCodesMap.put(R.id.buttonRemotePause, Key.KEY_PAUSE);
		mKeyCodesMap.put(R.id.buttonRemoteREC, Key.KEY_REC);
		mKeyCodesMap.put(R.id.buttonRemotePlay, Key.KEY_PLAY);		
		mKeyCodesMap.put(R.id.buttonRemoteStop, Key.KEY_STOP);
		
		// The cast throws ClassCastException if the active device is of another type.
		mDevice = (SamsungZappingDevice)ZappingHelper.getInstance().getActiveDevice();
	}
	
	@Override public View onCreateView(LayoutInflater inflater,	ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_remote_samsung, container, false);
		// Only direct children of rootButtons are wired; buttons nested deeper get no listener,
		// and a non-Button child makes the cast fail.
		ViewGroup buttonsRoot = (ViewGroup)view.findViewById(R.id.rootButtons);
		for (int i = 0; i < buttonsRoot.getChildCount(); i++) {
	        Button b = (Button)buttonsRoot.getChildAt(i);
	        b.setOnClickListener(mOnRemoteButtonClickListener);

			// Only the pressed state is given a drawable (lueur_on), so the button shows no
			// background when not pressed.
			StateListDrawable states = new StateListDrawable();
			states.addState(new int[] {android.R.attr.state_pressed},
					getResources().getDrawable(R.drawable.lueur_on) );
			b.setBackgroundDrawable(states);
		}
		return view;
	}
	
	View.OnClickListener mOnRemoteButtonClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// A button id missing from the map yields a null Key, which is passed on as is.
			final Key code = mKeyCodesMap.get(v.getId());
	        // The send runs off the UI thread since it may do network I/O; an IOException is only
	        // printed, and the user gets no feedback.
	        new Thread() {
	        	@Override public void run() {
			        try {
						mDevice.sendSamsungRemoteCode(code);
					} catch (IOException e) {
						e.printStackTrace();
					}
	        	}
	        }.start();
		}
	};
}
