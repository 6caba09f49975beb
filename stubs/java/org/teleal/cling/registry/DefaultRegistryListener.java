/*
 * Small replacement for the Cling UPnP library (not served): a listener that does nothing unless overridden.
 */
package org.teleal.cling.registry;

import org.teleal.cling.model.meta.Device;

public class DefaultRegistryListener implements RegistryListener {

    @Override
    public void deviceAdded(Registry registry, Device device) {
    }

    @Override
    public void deviceRemoved(Registry registry, Device device) {
    }
}
