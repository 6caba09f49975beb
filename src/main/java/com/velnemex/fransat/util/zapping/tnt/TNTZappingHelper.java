/*
 * Turns each UPnP device the base helper reports into a zapping device by its manufacturer string.
 * One prefix gives an LGZappingDevice and another a SamsungZappingDevice, each only while its
 * TVAppConfig flag is on.
 */
package com.velnemex.fransat.util.zapping.tnt;

import android.content.Context;

import com.velnemex.fransat.model.TVAppConfig;
import com.velnemex.fransat.util.zapping.UpnpZappingHelper;
import com.velnemex.fransat.util.zapping.ZappingDevice;

import org.teleal.cling.model.meta.RemoteDevice;

/**
 * Finds the LG and Samsung TVs on the home network over UPnP, each make as the config allows.
 */
public class TNTZappingHelper extends UpnpZappingHelper {

	public TNTZappingHelper(Context context) {
		super(context);
	}

	@Override
	public ZappingDevice addDevice(RemoteDevice device) {
		String manufacturer = device.getDetails().getManufacturerDetails().getManufacturer();
		// A device with no manufacturer is skipped before startsWith could fail on null.
		if (manufacturer == null) {
			return null;
		} else if (manufacturer.startsWith("LG") && TVAppConfig.getInstance().isLGRemoteActive()) {
			return new LGZappingDevice(this, device);
		} else if (manufacturer.startsWith("Samsung") && TVAppConfig.getInstance().isSamsungRemoteActive()) {
			return new SamsungZappingDevice(this, device);
		}
		// Null also covers every other make, and a matching make whose remote is switched off in
		// the config.
		return null;
	}
}
