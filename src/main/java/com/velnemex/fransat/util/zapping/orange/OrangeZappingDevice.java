/*
 * Wraps a UPnP device found through Cling as a zapping target and drives it with HTTP GET requests
 * to port 8080 on the host of its description URL. Every command, whether a remote-fragment tap, a
 * channel zap or the switch to live recording, ends in sendOrangeRemoteCode, which sends one key
 * code per request. Connection is only a local flag: connect sets it without network traffic,
 * disconnect clears it, and zapToChannel does nothing while it is false. Zapping and recording run
 * on new threads, but sendOrangeRemoteCode itself blocks, so callers on the UI thread must wrap it
 * the same way.
 */
package com.velnemex.fransat.util.zapping.orange;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVChannel;
import com.velnemex.fransat.util.zapping.RemoteActivity;
import com.velnemex.fransat.util.zapping.ZappingDevice;
import com.velnemex.fransat.util.zapping.ZappingHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.teleal.cling.model.meta.RemoteDevice;

public class OrangeZappingDevice extends ZappingDevice {

    private static final String TAG = "OrangeZappingDevice";
    private RemoteDevice mDevice;
    private String mBaseURL;
    /**
     * Index i holds the key code for digit i, and zapToChannel indexes it by each digit of the
     * channel's zap code.
     */
    private static final int[] sKeypadValues = { 512, 513, 514, 515, 516, 517, 518, 519, 520, 521 };
    private boolean mIsConnected;

    public OrangeZappingDevice(ZappingHelper helper, RemoteDevice device) {
        super(helper);
        mDevice = device;
        // Only the host of the descriptor URL is kept. Its port and path are dropped, and the
        // fixed port 8080 is used for every command.
        mBaseURL = String.format("http://%s:8080", mDevice.getIdentity().getDescriptorURL().getHost());
        Log.d(TAG, "mBaseURL: " + mBaseURL);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof OrangeZappingDevice))
            return false;
        OrangeZappingDevice device = (OrangeZappingDevice) o;
        // Two wrappers are equal when they wrap equal Cling RemoteDevice objects, whatever their
        // connection flag.
        return mDevice.equals(device.mDevice);
    }

    @Override
    public String getName() {
        String fixedName;
        try {
            // Encodes the friendly name's characters as ISO-8859-15 bytes, then decodes those
            // bytes as UTF-8. For example, the two characters "Ã©" become bytes C3 A9, which
            // decode to "é". If a charset is unsupported, the name is returned unchanged.
            fixedName = new String(mDevice.getDetails().getFriendlyName().getBytes("ISO-8859-15"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return mDevice.getDetails().getFriendlyName();
        }

        return fixedName;
    }

    @Override
    public boolean isConnected() {
        return mIsConnected;
    }

    @Override
    public boolean zapToChannel(final TVChannel channel) {
        // Returns true as soon as the thread starts, not when the digits are delivered, and
        // returns false only when the flag is not set.
        if (isConnected()) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // For zapCode 12 the string "12" is sent as 513 then 514. These are two
                    // requests in order, because both run on the same thread.
                    String chnl = String.valueOf(channel.zapCode);
                    Log.v(TAG, ">>> chnl =  " + chnl);
                    Log.v(TAG, ">>> chnl size=  " + chnl.length());

                    for (int i = 0; i < chnl.length(); i++) {
                        char c = chnl.charAt(i);
                        // Subtracting the character '0' turns a digit character into its index,
                        // so '7' sends 519. A minus sign in a negative zapCode would give a
                        // negative index and throw.
                        int val = sKeypadValues[c - '0'];
                        try {
                            sendOrangeRemoteCode(val);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();

            return true;
        }
        return false;
    }

    @Override
    public void connect(OnConnectListener connectListener) {
        // No need to establish connection.
        mIsConnected = true;
        // The listener is called synchronously before connect returns, and this device never
        // reports a failure.
        connectListener.onConnectionSuccess(this);
    }

    @Override
    public void disconnect() {
        mIsConnected = false;
    }

    @Override
    public int getIconDrawableId() {
        return R.drawable.pairing_box;
    }

    @Override
    public void showRemote(Activity currentActivity) {
        Intent intent = new Intent(getHelper().getContext(), RemoteActivity.class);
        intent.putExtra(RemoteActivity.EXTRA_FRAGMENT_CLASS, OrangeRemoteFragment.class);
        // Without an activity, the intent is started from the helper's context. That needs
        // FLAG_ACTIVITY_NEW_TASK, because a context that is not an Activity has no task to join.
        if (currentActivity == null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getHelper().getContext().startActivity(intent);
        } else {
            currentActivity.startActivity(intent);
        }
    }

    @Override
    public void putInLiveRecordingMode() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // This is the same code 167 that the remote fragment's REC button sends.
                    sendOrangeRemoteCode(167);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    public void sendOrangeRemoteCode(int code) throws IOException {
        // A new client is created for each call, and the call blocks until the response arrives.
        // The response is neither read nor checked, so only I/O failures surface as IOException,
        // and an HTTP error status does not.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet get = new HttpGet(String.format("%s/remoteControl/cmd?operation=01&key=%d&mode=0", mBaseURL, code));
        httpClient.execute(get);
    }

    @Override
    public boolean allowsLiveRecording() {
        return true;
    }

}
