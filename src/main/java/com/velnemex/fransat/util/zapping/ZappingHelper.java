/*
 * Tracks one process-wide active helper, the remote devices it found and the single device it is
 * connected to, and passes each change to a static set of listeners. activate() makes an instance
 * the active one and deactivates the previous holder. setDevices() and setRemoteAvailable() are
 * the hooks subclasses call to publish discovery results. setActiveDevice() disconnects the
 * current device before connecting a new one asynchronously. Toasts go through a Handler, and the
 * device list screens hand their outcome back through a ResultReceiver.
 */
package com.velnemex.fransat.util.zapping;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.velnemex.fransat.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ZappingHelper {

    /**
     * Callbacks shared by every helper instance; each one receives the helper that fired it, so a
     * listener can tell instances apart.
     */
    public interface ZappingHelperListener {
        void onDeviceConnected(ZappingHelper helper, ZappingDevice device);
        void onDeviceDisconnected(ZappingHelper helper, ZappingDevice device);
        void onDeviceListChanged(ZappingHelper helper, List<ZappingDevice> devices);
        void onRemoteAvailabilityChanged(ZappingHelper helper, boolean remoteAvailable);
    }

    /**
     * Passed to setActiveDevice(); success also fires when the requested device is already the
     * active one, and failure fires with null when asked to activate null.
     */
    public interface OnDeviceActivationListener {
        void onDeviceActivationSuccess(ZappingDevice device);
        void onDeviceActivationFailure(ZappingDevice device);
    }

    public interface OnDeviceSelectionListener {
        void onDeviceSelected(ZappingDevice device);
    }

    private static final String TAG = "ZappingHelper";

    private Context mContext;
    /**
     * Handler() binds to the Looper of the constructing thread, so the helper must be created on a
     * thread that has a Looper; every toast is posted through it.
     */
    private Handler mHandler = new Handler();

    /**
     * Static, so registrations span all instances and outlive any one helper; the HashSet drops
     * duplicate registrations and gives no delivery order.
     */
    private static Set<ZappingHelperListener> sListeners = new HashSet<>();

    /**
     * The helper last activated; null until activate() runs and again after deactivate().
     */
    private static ZappingHelper sActiveInstance = null;

    private boolean mRemoteAvailable;
    /**
     * Null until activate() installs an empty list; afterwards replaced wholesale by setDevices().
     */
    private List<ZappingDevice> mDevices;

    /**
     * Set only when a connection succeeds; cleared on connection failure, on disconnect or when
     * activating null.
     */
    private ZappingDevice mActiveDevice;

    public ZappingHelper(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public static void addListener(ZappingHelperListener listener) {
        sListeners.add(listener);
    }

    public static void removeListener(ZappingHelperListener listener) {
        sListeners.remove(listener);
    }

    private static void callListeners_onDeviceConnected(ZappingHelper helper, ZappingDevice device) {
        for (ZappingHelperListener listener : sListeners) {
            listener.onDeviceConnected(helper, device);
        }
    }

    private static void callListeners_onDeviceDisconnected(ZappingHelper helper, ZappingDevice device) {
        for (ZappingHelperListener listener : sListeners) {
            listener.onDeviceDisconnected(helper, device);
        }
    }

    private static void callListeners_onRemoteAvailabilityChanged(ZappingHelper helper, boolean available) {
        for (ZappingHelperListener listener : sListeners) {
            listener.onRemoteAvailabilityChanged(helper, available);
        }
    }

    private static void callListeners_onDeviceListChanged(ZappingHelper helper, List<ZappingDevice> devices) {
        for (ZappingHelperListener listener : sListeners) {
            listener.onDeviceListChanged(helper, devices);
        }
    }

    /**
     * Returns null while no helper is active, so callers must check before use.
     */
    public static ZappingHelper getInstance() {
        return sActiveInstance;
    }


    public boolean isRemoteAvailable() {
        return mRemoteAvailable;
    }

    /**
     * Notifies listeners on every call, even when the value has not changed.
     */
    protected void setRemoteAvailable(boolean remoteAvailable) {
        mRemoteAvailable = remoteAvailable;
        callListeners_onRemoteAvailabilityChanged(this, mRemoteAvailable);
    }

    /////////////////////////////////////////
    // DEVICES
    /////////////////////////////////////////

    public List<ZappingDevice> getDevices() {
        return mDevices;
    }

    /**
     * devices must be non-null because size() is read. For example, a list of 3 devices makes the
     * remote available (3 > 0), and listeners hear the availability change first, then the new
     * list; an empty list reports it unavailable. The list is stored by reference.
     */
    protected void setDevices(List<ZappingDevice> devices) {
        mDevices = devices;
        Log.d(TAG, "devices.size() : "+devices.size());
        setRemoteAvailable(devices.size() > 0);
        callListeners_onDeviceListChanged(this, mDevices);
    }

    /////////////////////////////////////////
    // ACTIVE DEVICE
    /////////////////////////////////////////

    public ZappingDevice getActiveDevice() {
        return mActiveDevice;
    }

    /**
     * Activating the device that is already active (by equals) reports success without
     * reconnecting. Otherwise the current device is disconnected first and the new one connects
     * asynchronously, so getActiveDevice() returns null until the connect callback arrives. A null
     * device leaves nothing active and reports failure with null.
     */
    public void setActiveDevice(final ZappingDevice device, final OnDeviceActivationListener listener) {
        if (mActiveDevice != null)
            Log.v(TAG, ">>>>>>>>>>>>>>>> setActiveDevice " + mActiveDevice.equals(device));
        if (mActiveDevice != null && mActiveDevice.equals(device)) {
            if (listener != null)
                listener.onDeviceActivationSuccess(device);
        }

       // Runs only when the requested device differs from the active one, so the early success
       // above is never followed by a reconnect.
       if ((mActiveDevice == null) || (mActiveDevice != null && !mActiveDevice.equals(device))) {
            disconnectActiveDevice();

            if (device != null) {
                // The toast is posted to mHandler's thread because a Toast must be shown from a
                // Looper thread; the device name fills the format string.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, String.format(mContext.getString(R.string.zapping_connection_progress), device.getName()), Toast.LENGTH_SHORT).show();
                    }
                });

                // Connect
                device.connect(new ZappingDevice.OnConnectListener() {
                    @Override
                    public void onConnectionSuccess(final ZappingDevice connectedDevice) {
                        Log.v(TAG, "onConnectionSuccess");
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, String.format(mContext.getString(R.string.zapping_connection_success), connectedDevice.getName()), Toast.LENGTH_SHORT).show();
                            }
                        });

                        // The device handed back by the callback is adopted, and it becomes what
                        // getActiveDevice() and the list-screen results report.
                        mActiveDevice = connectedDevice;

                        callListeners_onDeviceConnected(ZappingHelper.this, connectedDevice);

                        if (listener != null)
                            listener.onDeviceActivationSuccess(connectedDevice);
                    }

                    @Override
                    public void onConnectionFailure(final ZappingDevice failedDevice) {
                        Log.v(TAG, "onConnectionFailure");
                        // A failure leaves no active device, and only the activation listener
                        // hears of it; the static listeners get no callback.
                        mActiveDevice = null;

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, String.format(mContext.getString(R.string.zapping_connection_error), failedDevice.getName()), Toast.LENGTH_LONG).show();
                            }
                        });

                        if (listener != null)
                            listener.onDeviceActivationFailure(failedDevice);
                    }
                });
            } else {
                mActiveDevice = null;
                if (listener != null)
                    listener.onDeviceActivationFailure(device);
            }
        }
    }

    /////////////////////////////////////////
    // HELPER LIFECYCLE
    /////////////////////////////////////////

    public void cancelNetworkCheck() {
        // Override in subclasses if needed
    }

    /**
     * Calling this on the already active instance does nothing. Otherwise this helper drops its
     * own device and the previous holder is deactivated, which nulls sActiveInstance, so the
     * assignment must come after that call. The device list is then reset to empty without
     * notifying listeners.
     */
    public void activate() {
        if (sActiveInstance == this)
            return;

        disconnectActiveDevice();

        if (sActiveInstance != null)
            sActiveInstance.deactivate();

        sActiveInstance = this;

        // Init devices
        mDevices = new ArrayList<>();
    }

    /**
     * Listeners hear that the remote is unavailable before the device-disconnected callback; the
     * static slot is cleared last.
     */
    public void deactivate() {
        setRemoteAvailable(false);

        disconnectActiveDevice();

        sActiveInstance = null;
    }

    /////////////////////////////////////////
    // DEVICE LIST
    /////////////////////////////////////////

    public void showZappingDeviceListScreen(final Object source, final OnDeviceSelectionListener listener) {
        // The listener is told about mActiveDevice as it stands when the result arrives;
        // resultData is not read.
        Intent detailsIntent = new Intent(mContext, ZappingDeviceListActivity.class);
        // A null Handler makes the result arrive on an arbitrary thread. NO_ERROR
        // reports the helper's current active device, which may be null; any other code reports
        // null.
        detailsIntent.putExtra(ZappingDeviceListActivity.EXTRA_RESULT_RECEIVER, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                Log.d(TAG, " resultCode : "+resultCode);
                if (resultCode == ZappingDeviceListActivity.NO_ERROR) {
                    if (listener != null) {
                        listener.onDeviceSelected(mActiveDevice);
                    }
                } else {
                    if (listener != null) {
                        listener.onDeviceSelected(null);
                    }
                }
            }
        });
        // A source that is neither null, an Activity nor a support Fragment launches nothing, so
        // the listener is never called.
        if (source == null) {
            // No caller to start from: launch from the context in a new task
            detailsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(detailsIntent);
        } else if (source instanceof Activity) {
            ((Activity)source).startActivity(detailsIntent);
        } else if (source instanceof Fragment) {
            ((Fragment)source).startActivity(detailsIntent);
        }
    }

    /**
     * Same flow as showZappingDeviceListScreen, but it starts the screen for a result under
     * requestCode; with a null source the context starts it plainly and requestCode goes unused.
     */
    public void showZappingDeviceListScreenForResult(final Object source, final int requestCode, final OnDeviceSelectionListener listener) {
        Intent detailsIntent = new Intent(mContext, ZappingDeviceListActivity.class);
        detailsIntent.putExtra(ZappingDeviceListActivity.EXTRA_RESULT_RECEIVER, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (resultCode == ZappingDeviceListActivity.NO_ERROR) {
                    if (listener != null) {
                        listener.onDeviceSelected(mActiveDevice);
                    }
                } else {
                    if (listener != null) {
                        listener.onDeviceSelected(null);
                    }
                }
            }
        });
        if (source == null) {
            // No caller to start from: launch from the context in a new task
            detailsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(detailsIntent);
        } else if (source instanceof Activity) {
            ((Activity)source).startActivityForResult(detailsIntent, requestCode);
        } else if (source instanceof Fragment) {
            ((Fragment)source).startActivityForResult(detailsIntent, requestCode);
        }
    }

    ////////////////////////////////
    // HELPERS
    ////////////////////////////////

    private void disconnectActiveDevice() {
        // Does nothing when no device is active. The field is cleared before notifying, so a
        // listener that calls getActiveDevice() already sees null; the local copy keeps the device
        // for the callback.
        if (mActiveDevice != null) {
            // Deactivate current device
            ZappingDevice device = mActiveDevice;
            device.disconnect();
            mActiveDevice = null;
            callListeners_onDeviceDisconnected(this, device);
        }
    }

    ////////////////////////////////
    // REMOTE CAPABILITIES
    ////////////////////////////////

    public boolean allowsLiveRecording() {
        // The base helper reports no live recording support.
        return false;
    }
}
