/*
 * Maps each button of the remote layout to a key code and sends that code through the active
 * LGZappingDevice when the button is tapped. onCreate builds the id-to-code map and takes the
 * active device from the ZappingHelper singleton. onCreateView then puts one shared listener and a
 * pressed-state background on every direct child of rootButtons. Clicks call sendLGRemoteCode
 * directly on the UI thread, so whether a tap blocks depends on that method. Both fields are set
 * in onCreate and must exist before the first tap.
 */
package com.velnemex.fransat.util.zapping.tnt;

import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velnemex.fransat.R;
import com.velnemex.fransat.util.zapping.ZappingHelper;

import java.util.HashMap;
import java.util.Map;

public class LGRemoteFragment extends Fragment {

    private Map<Integer, Integer> mKeyCodesMap;
    private LGZappingDevice mDevice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keys are layout view ids and values are the codes passed to sendLGRemoteCode. Here the
        // digit buttons 0 to 9 map to 2 to 11 in order, a numbering separate from the other remote
        // fragment's.
        mKeyCodesMap = new HashMap<Integer, Integer>();
        mKeyCodesMap.put(R.id.buttonRemotePower, 1);
        mKeyCodesMap.put(R.id.buttonRemote0, 2);
        mKeyCodesMap.put(R.id.buttonRemote1, 3);
        mKeyCodesMap.put(R.id.buttonRemote2, 4);
        mKeyCodesMap.put(R.id.buttonRemote3, 5);
        mKeyCodesMap.put(R.id.buttonRemote4, 6);
        mKeyCodesMap.put(R.id.buttonRemote5, 7);
        mKeyCodesMap.put(R.id.buttonRemote6, 8);
        mKeyCodesMap.put(R.id.buttonRemote7, 9);
        mKeyCodesMap.put(R.id.buttonRemote8, 10);
        mKeyCodesMap.put(R.id.buttonRemote9, 11);
        mKeyCodesMap.put(R.id.buttonRemoteUp, 12);
        mKeyCodesMap.put(R.id.buttonRemoteDown, 13);
        mKeyCodesMap.put(R.id.buttonRemoteLeft, 14);
        mKeyCodesMap.put(R.id.buttonRemoteRight, 15);
        mKeyCodesMap.put(R.id.buttonRemoteOK, 20);
        mKeyCodesMap.put(R.id.buttonRemoteHome, 21);
        mKeyCodesMap.put(R.id.buttonRemoteSettings, 22);
        mKeyCodesMap.put(R.id.buttonRemoteBack, 23);
        mKeyCodesMap.put(R.id.buttonRemoteVolUp, 24);
        mKeyCodesMap.put(R.id.buttonRemoteVolDown, 25);
        mKeyCodesMap.put(R.id.buttonRemoteMute, 26);
        mKeyCodesMap.put(R.id.buttonRemoteProgUp, 27);
        mKeyCodesMap.put(R.id.buttonRemoteProgDown, 28);
        mKeyCodesMap.put(R.id.buttonRemoteList, 50);
        mKeyCodesMap.put(R.id.buttonRemoteFav, 404);
        mKeyCodesMap.put(R.id.buttonRemoteQview, 405);
        mKeyCodesMap.put(R.id.buttonRemote3D, 400);
        mKeyCodesMap.put(R.id.buttonRemoteLive, 43);
        mKeyCodesMap.put(R.id.buttonRemoteGuide, 44);
        mKeyCodesMap.put(R.id.buttonRemoteRatio, 46);
        mKeyCodesMap.put(R.id.buttonRemoteInput, 47);
        mKeyCodesMap.put(R.id.buttonRemoteRed, 31);
        mKeyCodesMap.put(R.id.buttonRemoteGreen, 30);
        mKeyCodesMap.put(R.id.buttonRemoteYellow, 32);
        mKeyCodesMap.put(R.id.buttonRemoteBlue, 29);
        mKeyCodesMap.put(R.id.buttonRemoteStop, 35);
        mKeyCodesMap.put(R.id.buttonRemotePlay, 33);
        mKeyCodesMap.put(R.id.buttonRemotePause, 34);
        mKeyCodesMap.put(R.id.buttonRemoteRW, 37);
        mKeyCodesMap.put(R.id.buttonRemoteFW, 36);
        mKeyCodesMap.put(R.id.buttonRemoteREC, 40);
        mKeyCodesMap.put(R.id.buttonRemoteText, 51);
        mKeyCodesMap.put(R.id.buttonRemoteTextOption, 406);
        mKeyCodesMap.put(R.id.buttonRemoteQmenu, 408);
        mKeyCodesMap.put(R.id.buttonRemoteInfo, 45);
        mKeyCodesMap.put(R.id.buttonRemoteAD, 407);
        // buttonRemoteInternet and buttonRemoteMyApps both map to 417, so those two buttons send
        // the same code.
        mKeyCodesMap.put(R.id.buttonRemoteInternet, 417);
        mKeyCodesMap.put(R.id.buttonRemoteExit, 412);
        mKeyCodesMap.put(R.id.buttonRemoteMyApps, 417);
        
        
        // The cast only succeeds when the active device is an LGZappingDevice; any other kind
        // throws ClassCastException here.
        mDevice = (LGZappingDevice) ZappingHelper.getInstance().getActiveDevice();
    }

    View.OnClickListener mOnRemoteButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int buttonId = v.getId();
            // A button id missing from the map makes get return null, and the unboxing to int then
            // throws, so every button in the layout needs an entry.
            int keyCode = mKeyCodesMap.get(buttonId);
            // There is no try block around this call, so sendLGRemoteCode declares no checked
            // exception. It runs on the UI thread that delivered the click.
            mDevice.sendLGRemoteCode(keyCode);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View containerView = inflater.inflate(R.layout.fragment_remote_lg, container, false);

        ViewGroup rootButtons = (ViewGroup) containerView.findViewById(R.id.rootButtons);
        // Each direct child is cast to Button, so rootButtons must hold only Buttons, and buttons
        // nested deeper are not wired.
        for (int i = 0; i < rootButtons.getChildCount(); i++) {
            Button btn = (Button) rootButtons.getChildAt(i);
            btn.setOnClickListener(mOnRemoteButtonClickListener);
            // With only a pressed state, the drawable shows lueur_on while the button is held and
            // nothing otherwise.
            StateListDrawable listDrawable = new StateListDrawable();
            listDrawable.addState(new int[] { android.R.attr.state_pressed }, getResources().getDrawable(R.drawable.lueur_on));
            btn.setBackgroundDrawable(listDrawable);
        }

        return containerView;
    }

}
