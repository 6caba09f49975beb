/*
 * Small replacement for the Cling UPnP library (not served): the devices found, and who listens for them.
 */
package org.teleal.cling.registry;

import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.RemoteDevice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps devices and calls listeners synchronously on the caller's thread, whereas Cling runs its
 * listener callbacks on its registry listener executor.
 */
public class Registry {

    private final List<Device> mDevices = new ArrayList<Device>();
    private final List<RegistryListener> mListeners = new CopyOnWriteArrayList<RegistryListener>();

    public synchronized Collection<Device> getDevices() {
        return new ArrayList<Device>(mDevices);
    }

    public void addListener(RegistryListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(RegistryListener listener) {
        mListeners.remove(listener);
    }

    /** Adds a device once; its listeners hear of it. */
    public void addDevice(RemoteDevice device) {
        synchronized (this) {
            if (mDevices.contains(device)) {
                return;
            }
            mDevices.add(device);
        }
        for (RegistryListener listener : mListeners) {
            listener.deviceAdded(this, device);
        }
    }

    public void removeDevice(RemoteDevice device) {
        synchronized (this) {
            if (!mDevices.remove(device)) {
                return;
            }
        }
        for (RegistryListener listener : mListeners) {
            listener.deviceRemoved(this, device);
        }
    }
}
