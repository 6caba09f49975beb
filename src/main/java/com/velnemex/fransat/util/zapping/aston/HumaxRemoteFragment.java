/*
 * Shows the Humax on-screen remote and turns each button tap into a key name sent to the active
 * box. onCreate fills a map from button view ids to key names and takes the helper's active
 * device, which must be a HumaxZappingDevice. onCreateView then attaches one shared click listener
 * to every child of the button container. A tap looks up the tapped view's id on a new thread and
 * passes the name to sendHumaxRemoteCode, which makes a blocking HTTP POST.
 */
package com.velnemex.fransat.util.zapping.aston;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velnemex.fransat.R;
import com.velnemex.fransat.util.zapping.ZappingHelper;

import java.util.HashMap;
import java.util.Map;

public class HumaxRemoteFragment extends Fragment {
	private static final String TAG = "HumaxRemoteFragment";

	/**
	 * Filled once in onCreate, which runs before onCreateView, so the map is complete before any
	 * button can be tapped. The strings are sent unchanged as the button parameter; for example,
	 * buttonRemoteProgUp sends CH+.
	 */
	private Map<Integer, String> mKeyCodesMap;

	private HumaxZappingDevice mDevice;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mKeyCodesMap = new HashMap<Integer, String>();

		mKeyCodesMap.put(R.id.buttonRemoteMute, "MUTE");
		mKeyCodesMap.put(R.id.buttonRemoteRadio, "TV/RADIO");
		mKeyCodesMap.put(R.id.buttonRemotePower, "POWER");
		mKeyCodesMap.put(R.id.buttonRemoteSub, "SUB");
		mKeyCodesMap.put(R.id.buttonRemoteAudio, "AUDIO");
		mKeyCodesMap.put(R.id.buttonRemoteText, "TEXT");
		mKeyCodesMap.put(R.id.buttonRemoteWide, "WIDE");

		mKeyCodesMap.put(R.id.buttonRemoteREC, "REC");
		mKeyCodesMap.put(R.id.buttonRemoteList, "LIST");
		mKeyCodesMap.put(R.id.buttonRemoteRW, "REWIND");
		mKeyCodesMap.put(R.id.buttonRemotePlay, "PLAY");
		mKeyCodesMap.put(R.id.buttonRemoteFW, "FAST");
		mKeyCodesMap.put(R.id.buttonRemoteBegin, "BEGIN");
		mKeyCodesMap.put(R.id.buttonRemoteStop, "STOP");
		mKeyCodesMap.put(R.id.buttonRemoteGo, "GO");

		mKeyCodesMap.put(R.id.buttonRemoteUp, "UP");
		mKeyCodesMap.put(R.id.buttonRemoteDown, "DOWN");
		mKeyCodesMap.put(R.id.buttonRemoteLeft, "LEFT");
		mKeyCodesMap.put(R.id.buttonRemoteRight, "RIGHT");
		mKeyCodesMap.put(R.id.buttonRemoteOK, "OK");

		mKeyCodesMap.put(R.id.buttonRemoteExit, "EXIT");
		mKeyCodesMap.put(R.id.buttonRemoteBack, "BACK");
		mKeyCodesMap.put(R.id.buttonRemoteInfo, "INFO");
		mKeyCodesMap.put(R.id.buttonRemoteOption, "OPT");

		mKeyCodesMap.put(R.id.buttonRemoteRed, "RED");
		mKeyCodesMap.put(R.id.buttonRemoteGreen, "GREEN");
		mKeyCodesMap.put(R.id.buttonRemoteYellow, "YELLOW");
		mKeyCodesMap.put(R.id.buttonRemoteBlue, "BLUE");
		mKeyCodesMap.put(R.id.buttonRemoteVolUp, "VOL+");
		mKeyCodesMap.put(R.id.buttonRemoteVolDown, "VOL-");

		mKeyCodesMap.put(R.id.buttonRemoteMedia, "MEDIA");
		mKeyCodesMap.put(R.id.buttonRemoteGuide, "GUIDE");

		mKeyCodesMap.put(R.id.buttonRemoteProgUp, "CH+");
		mKeyCodesMap.put(R.id.buttonRemoteProgDown, "CH-");

		mKeyCodesMap.put(R.id.buttonRemote0, "0");
		mKeyCodesMap.put(R.id.buttonRemote1, "1");
		mKeyCodesMap.put(R.id.buttonRemote2, "2");
		mKeyCodesMap.put(R.id.buttonRemote3, "3");
		mKeyCodesMap.put(R.id.buttonRemote4, "4");
		mKeyCodesMap.put(R.id.buttonRemote5, "5");
		mKeyCodesMap.put(R.id.buttonRemote6, "6");
		mKeyCodesMap.put(R.id.buttonRemote7, "7");
		mKeyCodesMap.put(R.id.buttonRemote8, "8");
		mKeyCodesMap.put(R.id.buttonRemote9, "9");

		mKeyCodesMap.put(R.id.buttonRemotePortal, "PORTAL");
		mKeyCodesMap.put(R.id.buttonRemoteMenu, "MENU");

		// Read once each time the fragment is created, so a later change of active device is not
		// seen here; the cast fails if the active device is not a Humax one.
		mDevice = (HumaxZappingDevice) ZappingHelper.getInstance().getActiveDevice();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_remote_humax, container, false);

		// Only direct children of rootButtons are wired, and each must be a Button or the cast
		// throws; buttons nested deeper get no listener.
		ViewGroup rootContainer = (ViewGroup) view.findViewById(R.id.rootButtons);
		for (int i = 0; i < rootContainer.getChildCount(); i++) {
			((Button) rootContainer.getChildAt(i)).setOnClickListener(mOnRemoteButtonClickListener);
		}
		return view;
	}


	

	View.OnClickListener mOnRemoteButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final int id = v.getId();
			Log.d("zapping", "mOnRemoteButtonClickListener humax "+id);
			
			// The POST blocks until the box answers, and Android rejects network calls on the main
			// thread, so each tap gets its own thread. id is captured as a final local so the
			// thread can read it, and an id absent from the map gives a null code.
			new Thread() {

				@Override
				public void run() {
					String code = mKeyCodesMap.get(id);
					mDevice.sendHumaxRemoteCode(code);
				}
				
			}.start();
			
		}

	};
}
