/*
 * Wraps a discovered UPnP device as a zapping device only when its type string matches one exact
 * STB device type and the app config enables this remote; otherwise it returns null. Construction
 * and each match record a named checkpoint.
 */
package com.velnemex.fransat.util.zapping.canalsat;

import android.content.Context;
import android.content.ServiceConnection;
import android.util.Log;

import com.velnemex.fransat.model.TVAppConfig;
import com.velnemex.fransat.util.zapping.UpnpZappingHelper;
import com.velnemex.fransat.util.zapping.ZappingDevice;
import com.testflightapp.lib.TestFlight;

import org.teleal.cling.model.meta.RemoteDevice;

public class CanalsatZappingHelper extends UpnpZappingHelper implements ServiceConnection {
	private static final String TAG = "CanalsatZappingHelper";

	public CanalsatZappingHelper(Context context) {
		super(context);
		TestFlight.passCheckpoint("CanalsatZappingHelper created");
	}

	@Override
	public ZappingDevice addDevice(RemoteDevice device) {
		if (device.getType().toString()
				.equals("urn:nds-com:device:STBUPNP:1")
				&& TVAppConfig.getInstance().isCanalsatRemoteActive()) {
			TestFlight.passCheckpoint("CanalsatZappingDevice found");
			Log.d(TAG, "Canalsat box found!!");
			return new CanalsatZappingDevice(this, device);
		}
		return null;
	}
}
