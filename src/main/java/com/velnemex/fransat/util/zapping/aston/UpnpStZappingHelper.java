/*
 * Finds Humax boxes on the local network through the Cling UPnP Android service and keeps the
 * helper's device list in step with them. activate binds the service. Once it is connected,
 * devices already in the registry are replayed through the listener, the listener is registered,
 * and a search for the DIAL service type is sent. Remote devices whose friendly name contains
 * HUMAX_NAME go to the subclass's addDevice, and removals clear the active device and drop the box
 * from the list.
 */
package com.velnemex.fransat.util.zapping.aston;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.velnemex.fransat.util.zapping.ZappingDevice;
import com.velnemex.fransat.util.zapping.ZappingHelper;
import com.testflightapp.lib.TestFlight;

import java.util.ArrayList;
import java.util.HashMap;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.android.AndroidUpnpServiceImpl;
import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.message.header.ServiceTypeHeader;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.types.ServiceType;
import org.teleal.cling.registry.DefaultRegistryListener;
import org.teleal.cling.registry.Registry;

public abstract class UpnpStZappingHelper extends ZappingHelper implements ServiceConnection {

	private static final String TAG = "UpnpStZappingHelper";

	/**
	 * deviceRemoved only acts on devices found here, and nothing in this class adds entries, so
	 * addDevice implementations decide what can later be removed.
	 */
	protected HashMap<RemoteDevice, ZappingDevice> mDevicesMap = new HashMap<RemoteDevice, ZappingDevice>();

	protected AndroidUpnpService mUpnpService;
	private DefaultRegistryListener mRegistryListener = new DefaultRegistryListener() {

		@Override
		public void deviceAdded(Registry registry, Device dev) {
			super.deviceAdded(registry, dev);
			Log.e(TAG, "deviceAdded("+registry+", "+dev+")");
			if (dev instanceof RemoteDevice) {
				Log.e(TAG,"name: "+ dev.getDetails().getFriendlyName());
				if (dev.getDetails().getFriendlyName().contains(HUMAX_NAME)){
					Log.e(TAG," FRANSAT BOX DETECTED ");
				addDevice((RemoteDevice) dev);
			}
		}
		}

		@Override
		public void deviceRemoved(Registry registry, Device dev) {
			super.deviceRemoved(registry, dev);
			Log.d(TAG, "deviceRemoved("+registry+", "+dev+")");
			TestFlight.log("Device removed: " + dev);

				ZappingDevice removedDevice = mDevicesMap.get(dev);
				if (removedDevice != null) {
					if (removedDevice.equals(getActiveDevice())) {
						setActiveDevice(null, null);
					}

					mDevicesMap.remove(dev);

					// A new list is built rather than editing the one getDevices returned, then
					// handed to setDevices.
					ArrayList<ZappingDevice> clonedDevices = new ArrayList<ZappingDevice>(getDevices());
					clonedDevices.remove(removedDevice);
					setDevices(clonedDevices);
				}
		}

	};

	private static final String HUMAX_NAME = "fransat-connect";

	public UpnpStZappingHelper(Context context) {
		super(context);
	
	}

	public abstract ZappingDevice addDevice(RemoteDevice device);
	
	@Override
	public void activate() {
		super.activate();
		// BIND_AUTO_CREATE starts the service if needed; onServiceConnected runs later, not inside
		// this call.
		getContext().bindService(new Intent(getContext(), AndroidUpnpServiceImpl.class), this, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void deactivate() {
		super.deactivate();

		if (mUpnpService != null) {
			mUpnpService.getRegistry().removeListener(mRegistryListener);
			mUpnpService = null;
		}
		// Android throws on unbinding a connection that was never bound, so deactivate must follow
		// activate.
		getContext().unbindService(this);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Log.w(TAG, "onServiceConnected ("+name+", "+service+"+(" + service.getClass().getCanonicalName()+"))");
		// The null check keeps a second connection from registering the listener twice.
		if (mUpnpService == null) {
			mUpnpService = (AndroidUpnpService) service;
			
			// Devices found before the listener exists would otherwise never reach addDevice.
			for (Device dev : mUpnpService.getRegistry().getDevices()) {
				mRegistryListener.deviceAdded(mUpnpService.getRegistry(), dev);
			}
			
			mUpnpService.getRegistry().addListener(mRegistryListener);
			// Search asynchronously for all devices, they will respond soon
	        mUpnpService.getControlPoint().search(new ServiceTypeHeader(
	                new ServiceType("dial-multiscreen-org", "dial", 1)
	        ));
		}

	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mUpnpService = null;
	}

	/**
	 * Valid only while the service is connected: mUpnpService is null before onServiceConnected
	 * and after deactivate or onServiceDisconnected.
	 */
	public void executeActionCallback(ActionCallback actionCallback) {
		mUpnpService.getControlPoint().execute(actionCallback);
	}
}
