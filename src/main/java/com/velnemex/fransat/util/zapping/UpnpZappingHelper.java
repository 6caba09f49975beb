/*
 * Serves as the base for zapping helpers that find controllable devices over UPnP through the
 * Cling Android service. activate binds to AndroidUpnpServiceImpl. When the service connects,
 * devices already in its registry are replayed through mRegistryListener, the listener is
 * subscribed for later changes, and a network search starts. For each remote device, the listener
 * asks the subclass's addDevice for a ZappingDevice wrapper. It records the pair in mDevicesMap
 * and publishes a new device list through setDevices. Removal reverses this and clears the active
 * device if it is the one removed. deactivate unsubscribes, forgets all devices and unbinds.
 */
package com.velnemex.fransat.util.zapping;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.testflightapp.lib.TestFlight;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.android.AndroidUpnpServiceImpl;
import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.registry.DefaultRegistryListener;
import org.teleal.cling.registry.Registry;

public abstract class UpnpZappingHelper extends ZappingHelper implements ServiceConnection {

    private static final String TAG = "UpnpZappingHelper";

    protected AndroidUpnpService mUpnpService;
    /**
     * Maps each UPnP device to its wrapper; removal uses it to find the wrapper, and its keys stop
     * a device from being added twice.
     */
    protected HashMap<RemoteDevice, ZappingDevice> mDevicesMap = new HashMap<RemoteDevice, ZappingDevice>();

    public UpnpZappingHelper(Context context) {
        super(context);
    }

    @Override
    public void activate() {

        super.activate();

        // BIND_AUTO_CREATE starts the service if needed; onServiceConnected is delivered later,
        // not during this call.
        getContext().bindService(new Intent(getContext(), AndroidUpnpServiceImpl.class), this,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void deactivate() {
        super.deactivate();

        if (mUpnpService != null) {
            mUpnpService.getRegistry().removeListener(mRegistryListener);
            mUpnpService = null;
        }
        // The next activate lists the devices again from the registry.
        mDevicesMap.clear();

        // Called even if the connection never came up.
        getContext().unbindService(this);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

        Log.w(TAG, "onServiceConnected(" + name + ", " + service + "+("
                + service.getClass().getCanonicalName() + "))");
        // A connection that arrives while a service is already held is ignored.
        if (mUpnpService == null) {

            mUpnpService = (AndroidUpnpService) service;

            // Devices found before this helper subscribed are fed through the listener by hand,
            // since the listener only hears changes made after addListener.
            for (Device<?, ?, ?> device : mUpnpService.getRegistry().getDevices()) {
                mRegistryListener.deviceAdded(mUpnpService.getRegistry(), device);
            }

            // Listen for new devices
            mUpnpService.getRegistry().addListener(mRegistryListener);

            // Search asynchronously for devices
            mUpnpService.getControlPoint().search();
        }

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The registry listener is not removed here; executeActionCallback requires a fresh
        // connection after this.
        mUpnpService = null;
    }

    /**
     * Subclasses return a wrapper for devices they can drive, or null to skip one; this runs on
     * every announcement, even for devices already mapped.
     */
    public abstract ZappingDevice addDevice(RemoteDevice device);

    /**
     * Needs a connected service, meaning a call after onServiceConnected and before deactivate or
     * disconnection.
     */
    public void executeActionCallback(ActionCallback actionCallback) {
        mUpnpService.getControlPoint().execute(actionCallback);
    }

    private DefaultRegistryListener mRegistryListener = new DefaultRegistryListener() {

        @Override
        public void deviceAdded(Registry registry, Device d) {
            super.deviceAdded(registry, d);

            Log.d(TAG, "deviceAdded(" + registry + ", " + d + ")");
            TestFlight.log("Device detected: " + d);

            // Devices hosted locally by the service are not offered as zapping targets.
            if (!(d instanceof RemoteDevice))
                return;

            RemoteDevice device = (RemoteDevice) d;

            Log.v(TAG,
                    String.format("[%s] %s : \"%s\" %s [%s]",
                            device.getIdentity().getDescriptorURL().getHost(), device.getDetails()
                                    .getManufacturerDetails().getManufacturer(), device
                                    .getDetails().getFriendlyName(), d.getType().toString(),
                            d.getIdentity().getUdn().toString()));

            ZappingDevice addedDevice = addDevice(device);
            // A repeated announcement of a known device does not add a second entry.
            if (addedDevice != null && !mDevicesMap.containsKey(device)) {
                mDevicesMap.put(device, addedDevice);

                // A new list is built and handed to setDevices, rather than the helper's current
                // list being changed in place.
                List<ZappingDevice> newDevices = new ArrayList<ZappingDevice>(getDevices());
                newDevices.add(addedDevice);
                setDevices(newDevices);
            }

        }

        @Override
        public void deviceRemoved(Registry registry, Device d) {
            super.deviceRemoved(registry, d);

            Log.d(TAG, "deviceRemoved(" + registry + ", " + d + ")");
            TestFlight.log("Device removed: " + d);

            // Devices that addDevice rejected were never mapped and are ignored here.
            ZappingDevice removedDevice = mDevicesMap.get(d);
            if (removedDevice != null) {

                // The active device is cleared before the list update, so it never refers to a
                // device that is no longer listed.
                if (removedDevice.equals(getActiveDevice())) {
                    // If removed device was active, reset active device.
                    setActiveDevice(null, null);
                }

                mDevicesMap.remove(d);
                List<ZappingDevice> newDevices = new ArrayList<ZappingDevice>(getDevices());
                newDevices.remove(removedDevice);
                setDevices(newDevices);

            }

        }
    };

}
