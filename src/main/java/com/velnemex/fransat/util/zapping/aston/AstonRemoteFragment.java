/*
 * Shows the on-screen remote for an Aston device and turns each button press into a numeric key
 * code sent to the active device. onCreate builds the map from button ids to codes and captures
 * the device from the active helper. onCreateView attaches one shared click listener to every
 * child of the button container, and each click sends its code on a new background thread.
 */
package com.velnemex.fransat.util.zapping.aston;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velnemex.fransat.R;
import com.velnemex.fransat.util.zapping.ZappingHelper;

import java.util.HashMap;
import java.util.Map;

public class AstonRemoteFragment extends Fragment {

    private static final String TAG = "AstonRemoteFragment";


    /**
     * Maps a button view id to the code passed to sendAstonRemoteCode; filled once in onCreate and
     * only read afterwards.
     */
    private Map<Integer, Integer> mKeyCodesMap;
    /**
     * Captured once in onCreate, so a device activated later is not picked up while this fragment
     * lives.
     */
    private AstonZappingDevice mDevice;

    View.OnClickListener mOnRemoteButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int id = v.getId();
            Log.d("zapping", "mOnRemoteButtonClickListener "+id);
            // One new thread per click keeps the send off the main thread; rapid clicks can run
            // sends concurrently, with no ordering between them.
            new Thread() {
                @Override
                public void run() {
                    // get() returns an Integer that is unboxed to int, so every clickable id must
                    // have an entry in the map.
                    final int keyCode = mKeyCodesMap.get(id);
                    mDevice.sendAstonRemoteCode(keyCode);
                }
            }.start();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mKeyCodesMap = new HashMap<>();

        mKeyCodesMap.put(R.id.buttonRemoteSource, 30);
        mKeyCodesMap.put(R.id.buttonRemotePower, 29);
        mKeyCodesMap.put(R.id.buttonRemoteFormat, 112);
        mKeyCodesMap.put(R.id.buttonRemoteRadio, 24);
        mKeyCodesMap.put(R.id.buttonRemoteMute, 31);
        mKeyCodesMap.put(R.id.buttonRemoteREC, 26);
        mKeyCodesMap.put(R.id.buttonRemoteStop, 15);
        mKeyCodesMap.put(R.id.buttonRemotePrevious, 20);
        mKeyCodesMap.put(R.id.buttonRemotePlay, 14);
        mKeyCodesMap.put(R.id.buttonRemoteNext, 23);
        mKeyCodesMap.put(R.id.buttonRemoteRW, 16);
        mKeyCodesMap.put(R.id.buttonRemoteFW, 28);

        mKeyCodesMap.put(R.id.buttonRemoteList, 21);
        mKeyCodesMap.put(R.id.buttonRemoteMulticolor, 32);

        mKeyCodesMap.put(R.id.buttonRemoteExit, 3);
        mKeyCodesMap.put(R.id.buttonRemoteUp, 5);
        mKeyCodesMap.put(R.id.buttonRemoteDown, 6);
        mKeyCodesMap.put(R.id.buttonRemoteLeft, 7);
        mKeyCodesMap.put(R.id.buttonRemoteRight, 8);
        mKeyCodesMap.put(R.id.buttonRemoteOK, 1);

        mKeyCodesMap.put(R.id.buttonRemoteInfo, 22);
        mKeyCodesMap.put(R.id.buttonRemoteBack, 2);

        mKeyCodesMap.put(R.id.buttonRemoteRed, 25);
        mKeyCodesMap.put(R.id.buttonRemoteGreen, 4);
        mKeyCodesMap.put(R.id.buttonRemoteYellow, 18);
        mKeyCodesMap.put(R.id.buttonRemoteBlue, 33);

        mKeyCodesMap.put(R.id.buttonRemoteVolUp, 11);
        mKeyCodesMap.put(R.id.buttonRemoteVolDown, 12);
        mKeyCodesMap.put(R.id.buttonRemoteMedia, 27);
        mKeyCodesMap.put(R.id.buttonRemoteGuide, 19);
        mKeyCodesMap.put(R.id.buttonRemoteProgUp, 9);
        mKeyCodesMap.put(R.id.buttonRemoteProgDown, 10);

        mKeyCodesMap.put(R.id.buttonRemote0, 34);
        mKeyCodesMap.put(R.id.buttonRemote1, 35);
        mKeyCodesMap.put(R.id.buttonRemote2, 36);
        mKeyCodesMap.put(R.id.buttonRemote3, 37);
        mKeyCodesMap.put(R.id.buttonRemote4, 38);
        mKeyCodesMap.put(R.id.buttonRemote5, 39);
        mKeyCodesMap.put(R.id.buttonRemote6, 40);
        mKeyCodesMap.put(R.id.buttonRemote7, 41);
        mKeyCodesMap.put(R.id.buttonRemote8, 42);
        mKeyCodesMap.put(R.id.buttonRemote9, 43);

        mKeyCodesMap.put(R.id.buttonRemoteMenu, 13);
        mKeyCodesMap.put(R.id.buttonRemoteTimer, 17);

        // Requires an active helper whose active device is an AstonZappingDevice; a null device
        // passes the cast and only fails when a key is sent.
        mDevice = (AstonZappingDevice) ZappingHelper.getInstance().getActiveDevice();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_remote_aston, container, false);

        // Every direct child of rootButtons is cast to Button, so that container must hold only
        // Buttons; nested views are not walked.
        ViewGroup rootButtons = (ViewGroup)view.findViewById(R.id.rootButtons);
        for (int i = 0; i < rootButtons.getChildCount(); i++) {
            Button button = (Button)rootButtons.getChildAt(i);
            button.setOnClickListener(mOnRemoteButtonClickListener);
        }

        return view;
    }
}
