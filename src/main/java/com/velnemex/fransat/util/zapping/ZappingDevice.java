package com.velnemex.fransat.util.zapping;

import android.app.Activity;

import com.velnemex.fransat.model.TVChannel;
import com.velnemex.fransat.model.TVProgramAiring;

/**
 * Represents a controllable device owned by the ZappingHelper that created it. Subclasses supply
 * its name, icon, connection handling, channel zapping and remote UI, while recording features
 * default to unsupported. equals is abstract because helpers and screens compare devices when
 * removing them from lists and checking the active device.
 */
public abstract class ZappingDevice {

    public static interface OnConnectListener {
        public void onConnectionSuccess(ZappingDevice device);

        public void onConnectionFailure(ZappingDevice device);
    }

    private ZappingHelper mHelper;

    public ZappingDevice(ZappingHelper helper) {
        mHelper = helper;
    }

    public ZappingHelper getHelper() {
        return mHelper;
    }

    public abstract String getName();

    public abstract void connect(OnConnectListener listener);

    public abstract boolean isConnected();

    public abstract void disconnect();

    public abstract boolean zapToChannel(TVChannel channel);

    public abstract int getIconDrawableId();

    public abstract void showRemote(Activity context);

    /**
     * Does nothing unless a subclass supports live recording.
     */
    public void putInLiveRecordingMode() {

    }

    public boolean programRecording(TVProgramAiring anAiringToRecord) {
        // False means the recording was not programmed; this is always the result unless
        // overridden.
        return false;
    }

    public boolean allowsLiveRecording() {
        return false;
    }

    @Override
    public String toString() {
        return String.format("%s {name: %s, isConnected: %b}", getClass().getSimpleName(),
                getName(), isConnected());
    }

    @Override
    public abstract boolean equals(Object o);

}
