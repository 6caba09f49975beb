/*
 * Wraps one UPnP RemoteDevice found by LaBoxZappingHelper as a ZappingDevice whose commands travel
 * over the static WebSocketManager connection. connect works out the box address from the Wi-Fi
 * gateway and opens a wss socket. The handler field then sets or clears
 * WebSocketManager.isConnected on open and close, and reports success to the stored listener.
 * Connection state lives in static fields, so every instance reads and changes the same flag.
 * Equality is by the wrapped RemoteDevice, which is how the helper matches a removed registry
 * device with the active one.
 */
package com.velnemex.fransat.util.zapping.nc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVChannel;
import com.velnemex.fransat.util.zapping.RemoteActivity;
import com.velnemex.fransat.util.zapping.ZappingDevice;
import com.velnemex.fransat.util.zapping.ZappingHelper;
import com.velnemex.fransat.util.zapping.nc.autobahn.WebSocketConnectionHandler;
import com.velnemex.fransat.util.zapping.nc.autobahn.WebSocketException;
import com.velnemex.fransat.util.zapping.nc.autobahn.WebSocketManager;

import org.teleal.cling.model.meta.RemoteDevice;

public class LaBoxZappingDevice extends ZappingDevice {

	private static final String TAG = "LaBoxZappingDevice";

	private RemoteDevice mDevice;
	private OnConnectListener mOnConnectListener;
	
    public LaBoxZappingDevice(ZappingHelper helper, RemoteDevice device) {
		super(helper);
		mDevice = device;
	}

	@Override
	public String getName() {
		return mDevice.getDetails().getFriendlyName();
	}

	@Override
	public boolean allowsLiveRecording() {
		return true;
	}

	@Override
	public boolean isConnected() {
		// This reads the static flag that the handler sets, so it reports the state of the shared
		// socket rather than anything held by this instance.
		return WebSocketManager.isConnected;
	}

	@Override
	public boolean zapToChannel(TVChannel ch) {
		Log.v(TAG, "zapToChannel");
		try {
			// Runs on the caller's thread. It returns true only when zapToNcBox throws no
			// WebSocketException, and false after printing the trace.
			WebSocketManager.zapToNcBox(ch.zapCode);
			return true;
		} catch (WebSocketException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void connect(OnConnectListener onConnectListener) {
		// The listener is stored before connecting because onOpen calls it. A later connect call
		// replaces it.
		mOnConnectListener = onConnectListener;		
		
		WifiManager wifiManager = (WifiManager) getHelper().getContext()
				.getSystemService(Context.WIFI_SERVICE);

		DhcpInfo d = wifiManager.getDhcpInfo();

		// The box is expected at the gateway address + 2
		int a = (d.gateway & 0xff);
		int b = ((d.gateway >> 8) & 0xff);
		int c = ((d.gateway >> 16) & 0xff);
		int e = (((d.gateway >> 24) & 0xff) + 2) % 256;

		Log.v("GLOBAL", ">>>>>>>>>>>> ws Ip :" + a + "." + b + "." + c + "." + e);
		
		// init is skipped when the static isInit flag is already set.
		if (!WebSocketManager.isInit) {
			WebSocketManager.init();
		}
		
		String wsuri = "wss://" + a + "." + b + "." + c + "." + e + ":7682";
		WebSocketManager.connect(mWebSocketConnectionHandler, wsuri);
	}
	
	@Override
	public void disconnect() {
		
		WebSocketManager.disconnect();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof LaBoxZappingDevice)) {
			return false;
		}

		LaBoxZappingDevice d = (LaBoxZappingDevice) o;
		return mDevice.equals(d.mDevice);
	}

	@Override
	public void showRemote(Activity hostActivity) {
		Intent i = new Intent(getHelper().getContext(),
				RemoteActivity.class);
		i.putExtra(RemoteActivity.EXTRA_FRAGMENT_CLASS,
				LaBoxRemoteFragment.class);
		// With no Activity, the intent starts from the helper's context, which requires
		// FLAG_ACTIVITY_NEW_TASK to launch an activity.
		if (hostActivity == null) {
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getHelper().getContext().startActivity(i);
		} else {
			hostActivity.startActivity(i);
		}
	}
	
	@Override
	public void putInLiveRecordingMode() {
		// Sends 63242, the same code LaBoxRemoteFragment maps to its REC button. It runs on a new
		// thread so the caller does not wait, and failures are only printed.
		new Thread() {
            @Override
            public void run() {
            	try {
					WebSocketManager.sendToNcBox(63242);
				} catch (WebSocketException e) {
					e.printStackTrace();
				}
            }
        }.start();
	}

	
    WebSocketConnectionHandler mWebSocketConnectionHandler = new WebSocketConnectionHandler() {

        @Override
        public void onOpen() {
            Log.v(TAG, "Status: WebSocketManager is connected to Box");
            WebSocketManager.isConnected = true;
            // onOpen relies on connect having stored a listener, since it calls that listener
            // directly with this device.
            mOnConnectListener.onConnectionSuccess(LaBoxZappingDevice.this);
        }

        @Override
        public void onTextMessage(String payload) {
            Log.v(TAG, "Got echo: " + payload);
        }

        @Override
        public void onClose(int code, String reason) {
            Log.v(TAG, "Connection lost.");
            // Only the shared flag is cleared here; no listener is told that the connection was
            // lost.
            WebSocketManager.isConnected = false;
        }
    };
	
	@Override
	public int getIconDrawableId() {
		return R.drawable.pairing_box;
	}
}
