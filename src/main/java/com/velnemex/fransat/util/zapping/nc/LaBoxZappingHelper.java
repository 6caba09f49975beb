/*
 * Discovers boxes on the local network through the cling UPnP service and keeps the helper's
 * device list in step with the registry. activate binds the service. onServiceConnected replays
 * the devices already in the registry through the listener, subscribes the listener to later
 * changes and starts a search. The listener wraps each matching RemoteDevice in a
 * LaBoxZappingDevice and records it in mDevicesMap, so the device is added only once and can be
 * found again on removal. deactivate removes the subscription and then the binding.
 */
package com.velnemex.fransat.util.zapping.nc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.velnemex.fransat.util.zapping.ZappingDevice;
import com.velnemex.fransat.util.zapping.ZappingHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.android.AndroidUpnpServiceImpl;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.registry.DefaultRegistryListener;
import org.teleal.cling.registry.Registry;

public class LaBoxZappingHelper extends ZappingHelper implements
        ServiceConnection {

	private static final String TAG = "LaBoxZappingHelper";

	private AndroidUpnpService mUpnpService;
	/**
	 * Maps each accepted registry device to its wrapper. deviceAdded uses it to refuse duplicates,
	 * and deviceRemoved uses it to find the wrapper to drop from the list.
	 */
	private HashMap<RemoteDevice, ZappingDevice> mDevicesMap = new HashMap<RemoteDevice, ZappingDevice>();
	
	public LaBoxZappingHelper(Context context) {
		super(context);
	}

	@Override
	public void activate() {
		super.activate();
		getContext().bindService(
				new Intent(getContext(), AndroidUpnpServiceImpl.class), this,
				Context.BIND_AUTO_CREATE);
	}

	@Override
	public void deactivate() {
		super.deactivate();
		// The service reference is null before binding completes and after onServiceDisconnected,
		// and in those cases the listener removal is skipped.
		if (mUpnpService != null) {
			mUpnpService.getRegistry().removeListener(mRegistryListener);
		}
		getContext().unbindService(this);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mUpnpService = (AndroidUpnpService) service;

		// Devices known before the listener was registered would otherwise be missed. Replaying
		// them first causes no duplicates, because deviceAdded ignores devices already in
		// mDevicesMap.
		for (Device<?, ?, ?> dev : mUpnpService.getRegistry().getDevices()) {
			mRegistryListener.deviceAdded(mUpnpService.getRegistry(), dev);
		}

		// Get ready for future device advertisements
		mUpnpService.getRegistry().addListener(mRegistryListener);

		// Search asynchronously for all devices, they will respond soon
		mUpnpService.getControlPoint().search();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mUpnpService = null;

	}

	@Override
	public boolean allowsLiveRecording() {
		return true;
	}

	private DefaultRegistryListener mRegistryListener = new DefaultRegistryListener() {

		@Override
		public void deviceAdded(Registry registry, Device device) {
			super.deviceAdded(registry, device);
			Log.d(TAG, "deviceAdded(" + registry + ", " + device + ")");

			// Local devices are ignored. Only a RemoteDevice whose manufacturer starts with the
			// prefix checked below becomes a LaBoxZappingDevice; the others are only logged.
			if (device instanceof RemoteDevice) {
				RemoteDevice d = (RemoteDevice) device;

				LaBoxZappingDevice dd = null;
				
				String manuf = device.getDetails().getManufacturerDetails().getManufacturer();
				
				if (manuf != null && manuf.startsWith("Broadcom Corporation")) {
					Log.v(TAG,
							String.format(
									
									"[%s] %s : \"%s\" %s [%s] -> LaBox detected !",
									d.getIdentity().getDescriptorURL().getHost(),
									d.getDetails()
											.getManufacturerDetails()
											.getManufacturer(), d.getDetails()
											.getFriendlyName(), device.getType()
											.toString(), device.getIdentity()
											.getUdn().toString()));

					dd = new LaBoxZappingDevice(
							LaBoxZappingHelper.this, d);
				}
				else {
					Log.v(TAG,
							String.format(
									"[%s] %s : \"%s\" %s [%s]",
									d.getIdentity().getDescriptorURL().getHost(),
									d.getDetails()
											.getManufacturerDetails()
											.getManufacturer(), d.getDetails()
											.getFriendlyName(), device.getType()
											.toString(), device.getIdentity()
											.getUdn().toString()));					
				}

				ZappingDevice zd = dd;
				if (zd != null) {
					// setDevices receives a new list copied from getDevices with the wrapper
					// appended, so the current list is not changed in place.
					if (!mDevicesMap.containsKey(d)) {

						mDevicesMap.put(d, zd);

						ArrayList<ZappingDevice> all = new ArrayList<ZappingDevice>(
								getDevices());
						all.add(zd);

						setDevices(all);
					}
				}
			}
		}

		@Override
		public void deviceRemoved(Registry registry, Device device) {
			super.deviceRemoved(registry, device);
			Log.d(TAG, "deviceRemoved(" + registry + ", " + device + ")");

			// The lookup uses the registry's device as the key, so it finds a wrapper only for
			// devices that deviceAdded accepted; other removals do nothing.
			final ZappingDevice dd = mDevicesMap.get(device);
			if (dd != null) {
				// The active device is cleared before the list shrinks, so the helper is not left
				// with an active device that is missing from its list.
				if (dd.equals(getActiveDevice())) {
					setActiveDevice(null, null);
				}

				mDevicesMap.remove(device);

				// As in deviceAdded, a copy is edited and handed to setDevices instead of the
				// current list being modified.
				ArrayList<ZappingDevice> all = new ArrayList<ZappingDevice>(
						getDevices());
				Log.d(TAG, "all (before) = " + all);
				all.remove(dd);
				Log.d(TAG, "all (after) = " + all);
				setDevices(all);
			}
		}
	};
}
