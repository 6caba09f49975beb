/*
 * Presents one mDNS service event as a zapping device that sends remote key codes through the
 * native foils_hid library. connect stops the helper's search and starts a thread whose run calls
 * nativeMainLoop with the service's first host address and port. The native loop reports status
 * codes to NativeFoilsHIDListener, which updates mIsConnected and calls the connect listener when
 * the state changes from disconnected to connected. zapToChannel, putInLiveRecordingMode and the
 * remote fragment send keys with nativeSendRemoteCode. disconnect calls nativeClose and restarts
 * the search.
 */
package com.velnemex.fransat.util.zapping.free;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVChannel;
import com.velnemex.fransat.util.zapping.RemoteActivity;
import com.velnemex.fransat.util.zapping.ZappingDevice;
import com.velnemex.fransat.util.zapping.ZappingHelper;

import javax.jmdns.ServiceEvent;

public class FreeboxZappingDevice extends ZappingDevice implements Runnable {
  private static final String TAG = "FreeboxZappingDevice";

  /**
   * These are the status values passed to onStatusChanged. They count up from 0, so CONNECTING is
   * 1, CONNECTED 2, RESOLVE_FAILED 3 and DROPPED 4. The native side has to report these same
   * numbers for the switch to match.
   */
  private static final int FOILS_HID_IDLE = 0;
  private static final int FOILS_HID_CONNECTING = FOILS_HID_IDLE + 1;
  private static final int FOILS_HID_CONNECTED = FOILS_HID_CONNECTING + 1;
  private static final int FOILS_HID_RESOLVE_FAILED = FOILS_HID_CONNECTED + 1;
  private static final int FOILS_HID_DROPPED = FOILS_HID_RESOLVE_FAILED + 1;

  static {
    // Runs once, when the class is initialised. If the library cannot be found, initialisation
    // fails with UnsatisfiedLinkError.
    System.loadLibrary("foils_hid");
  }

  private ServiceEvent mServiceInfo;
  private OnConnectListener mOnConnectListener;

  public FreeboxZappingDevice(ZappingHelper helper, ServiceEvent event ) {
    super(helper);
    mServiceInfo = event;
  }

  @Override
  public String getName() {
    return String.format("%s", mServiceInfo.getName());
  }

  @Override
  public boolean isConnected() {
    return mIsConnected;
  }

  @Override
  public int hashCode() {
    // Hashes only the first host address string of the resolved service.
    return mServiceInfo.getInfo().getHostAddresses()[0].hashCode();
  }

  // Receives FOILS_HID_* status updates from the native main loop.
  private class NativeFoilsHIDListener {

    /**
     * Called from native code. CONNECTING and any unknown value are only logged.
     */
    void onStatusChanged(int status) {
      Log.d(TAG, ">>>> Status changed : " + status);
      switch (status) {
        case FOILS_HID_DROPPED:
          mIsConnected = false;
          break;
        case FOILS_HID_CONNECTED:
          // Because of this check, the listener fires once per connection even if CONNECTED is
          // reported more than once.
          if (!mIsConnected) {
            mIsConnected = true;
            if (mOnConnectListener != null) {
              mOnConnectListener.onConnectionSuccess(FreeboxZappingDevice.this);
            }
          }
          break;
        case FOILS_HID_RESOLVE_FAILED:
          mIsConnected = false;
          break;
      }
    }
  }

  /**
   * Indexed by digit value: digit 0 maps to 0x62, and digits 1 through 9 map to 0x59 through 0x61.
   */
  private static final byte[] sKeypadValues = {
      0x62, 0x59, 0x5A, 0x5B, 0x5C, 0x5D, 0x5E, 0x5F, 0x60, 0x61
  };

  @Override
  public boolean zapToChannel(TVChannel channel) {
    // When the device is not connected, nothing is sent and the method returns false.
    if (mIsConnected) {
      String zapCode = channel.zapCode + "";
      for (int i = 0; i < zapCode.length(); i++) {
        char c = zapCode.charAt(i);
        // Every character must be a digit, because c - '0' indexes sKeypadValues. For example,
        // zapCode 12 becomes "12" and sends 0x59 and then 0x5A, both on page 2.
        nativeSendRemoteCode(sKeypadValues[c - '0'], 2);
      }
      return true;
    }
    return false;
  }

  @Override
  public void connect(OnConnectListener listener) {
    // Discovery is stopped before the native connection is opened. Calling connect again while
    // connected only reports success to the new listener at once.
    if (!mIsConnected) {
      FreeboxZappingHelper helper = (FreeboxZappingHelper) getHelper();
      helper.stopSearch();
      mOnConnectListener = listener;
      // Each call creates a new thread and replaces any earlier mThreadLoop reference.
      mThreadLoop = new Thread(this);
      mThreadLoop.start();
    } else {
      if (listener != null) {
        listener.onConnectionSuccess(FreeboxZappingDevice.this);
      }
    }
  }

  @Override
  public void disconnect() {
    nativeClose();
    FreeboxZappingHelper helper = (FreeboxZappingHelper) getHelper();
    // Discovery is restarted so the device list can fill again once the connection has been
    // closed.
    helper.startSearch();
    mThreadLoop = null;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof FreeboxZappingDevice)) {
      return false;
    }
    FreeboxZappingDevice d = (FreeboxZappingDevice) o;
    // Two devices are equal when their ServiceEvents are equal. This lets serviceRemoved find the
    // listed device by comparing it with a new one built from the removal event.
    return mServiceInfo.equals(d.mServiceInfo);
  }

  @Override
  public void showRemote(Activity from) {
    Intent intent = new Intent(getHelper().getContext(), RemoteActivity.class);
    intent.putExtra(RemoteActivity.EXTRA_FRAGMENT_CLASS, FreeRemoteFragment.class);

    if (from == null) {
      // The helper's Context may not be an Activity, and starting an activity from a non-Activity
      // context requires FLAG_ACTIVITY_NEW_TASK.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getHelper().getContext().startActivity(intent);
    } else {
      from.startActivity(intent);
    }
  }

  @Override
  public void putInLiveRecordingMode() {
    // Sends the same page 3 code as the REC button in FreeRemoteFragment.
    nativeSendRemoteCode(0xB2, 3);
  }

  @Override
  public int getIconDrawableId() {
    return R.drawable.pairing_box;
  }

  @Override
  public boolean allowsLiveRecording() {
    return true;
  }

  public native boolean nativeSendRemoteCode(int code, int pageId);
  public native void nativeMainLoop(String host, int port, NativeFoilsHIDListener listener);
  public native void nativeClose();

  private boolean mIsConnected;
  private Thread mThreadLoop;
  private NativeFoilsHIDListener mNativeListener = new NativeFoilsHIDListener();

  @Override
  public void run() {
    // Resetting the flag before the loop makes the first CONNECTED report call the connect
    // listener.
    mIsConnected = false;
    Log.d(TAG, ">>> run");
    nativeMainLoop(mServiceInfo.getInfo().getHostAddresses()[0],
        mServiceInfo.getInfo().getPort(),
        mNativeListener);
    Log.d(TAG, "<<< run");
  }
}
