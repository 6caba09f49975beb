/*
 * Decides, for each UPnP device passed to addDevice by the UpnpZappingHelper base, whether it
 * becomes an OrangeZappingDevice. A device qualifies only when the app configuration has this
 * remote enabled and one of its services has an id containing X_OrangeSTBRemoteControl. Otherwise
 * addDevice returns null.
 */
package com.velnemex.fransat.util.zapping.orange;

import android.content.Context;
import android.content.ServiceConnection;
import android.util.Log;

import com.velnemex.fransat.model.TVAppConfig;
import com.velnemex.fransat.util.zapping.UpnpZappingHelper;
import com.velnemex.fransat.util.zapping.ZappingDevice;

import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.RemoteService;

public class OrangeZappingHelper extends UpnpZappingHelper implements ServiceConnection {

    private static final String TAG = "OrangeZappingHelper";

    public OrangeZappingHelper(Context context) {
        super(context);
    }

    @Override
    public ZappingDevice addDevice(RemoteDevice device) {

        RemoteService[] services = device.getServices();
        if (services != null && TVAppConfig.getInstance().isOrangeRemoteActive()) {
            for (RemoteService svc : services) {
                Log.d(TAG, "service found: " + svc.toString());
                // This is a substring match on the service id. The first matching service creates
                // the device, and the remaining services are not examined.
                if (svc.getServiceId().getId().contains("X_OrangeSTBRemoteControl")) {
                    Log.d(TAG, "device found!!");
                    return new OrangeZappingDevice(this, device);
                }
            }

        }
        return null;
    }

    @Override
    public boolean allowsLiveRecording() {
        return true;
    }
}
