/*
 * Small replacement for the Cling UPnP library (not served): the bound Android service that keeps the registry and the control point.
 */
package org.teleal.cling.android;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.registry.Registry;

public class AndroidUpnpServiceImpl extends Service {

    private final Registry mRegistry = new Registry();
    private final ControlPoint mControlPoint = new ControlPoint(mRegistry);

    private class LocalBinder extends Binder implements AndroidUpnpService {
        @Override
        public Registry getRegistry() {
            return mRegistry;
        }

        @Override
        public ControlPoint getControlPoint() {
            return mControlPoint;
        }
    }

    private final LocalBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
