/*
 * Turns taps on the remote layout's buttons into numeric key codes and sends each code over HTTP
 * to the active zapping device. onCreate fills a map from button view id to key code and takes the
 * active device from the ZappingHelper singleton. onCreateView then attaches one shared click
 * listener to every direct child of the button container. The listener looks up the tapped
 * button's code and passes it to sendOrangeRemoteCode on a new thread, because that call does
 * blocking network I/O. onCreate must run before any tap, since both the map and the device are
 * set there.
 */
package com.velnemex.fransat.util.zapping.orange;

import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velnemex.fransat.R;
import com.velnemex.fransat.util.zapping.ZappingHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class OrangeRemoteFragment extends Fragment {

    private Map<Integer, Integer> mKeyCodesMap;
    private OrangeZappingDevice mDevice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keys are layout view ids and values are the codes passed unchanged as the key parameter
        // of the device's request. Every button under rootButtons needs an entry here, because a
        // missing id makes get return null and the unboxing to int in onClick throws.
        mKeyCodesMap = new HashMap<Integer, Integer>();
        // @formatter:off
        mKeyCodesMap.put(R.id.buttonRemotePower, 116);
        // The digit buttons use 512 to 521 in order, the same values as the device's keypad table,
        // so tapping 7 sends the same code that zapping to a channel digit 7 sends.
        mKeyCodesMap.put(R.id.buttonRemote0, 512);
        mKeyCodesMap.put(R.id.buttonRemote1, 513);
        mKeyCodesMap.put(R.id.buttonRemote2, 514);
        mKeyCodesMap.put(R.id.buttonRemote3, 515);
        mKeyCodesMap.put(R.id.buttonRemote4, 516);
        mKeyCodesMap.put(R.id.buttonRemote5, 517);
        mKeyCodesMap.put(R.id.buttonRemote6, 518);
        mKeyCodesMap.put(R.id.buttonRemote7, 519);
        mKeyCodesMap.put(R.id.buttonRemote8, 520);
        mKeyCodesMap.put(R.id.buttonRemote9, 521);
        mKeyCodesMap.put(R.id.buttonRemoteUp, 103);
        mKeyCodesMap.put(R.id.buttonRemoteDown, 108);
        mKeyCodesMap.put(R.id.buttonRemoteLeft, 105);
        mKeyCodesMap.put(R.id.buttonRemoteRight, 106);
        mKeyCodesMap.put(R.id.buttonRemoteOK, 352);
        mKeyCodesMap.put(R.id.buttonRemoteMenu, 139);
        mKeyCodesMap.put(R.id.buttonRemoteBack, 158);
        mKeyCodesMap.put(R.id.buttonRemoteVolUp, 115);
        mKeyCodesMap.put(R.id.buttonRemoteVolDown, 114);
        mKeyCodesMap.put(R.id.buttonRemoteProgUp, 402);
        mKeyCodesMap.put(R.id.buttonRemoteProgDown, 403);
        mKeyCodesMap.put(R.id.buttonRemoteStop, 166);
        mKeyCodesMap.put(R.id.buttonRemotePlay, 164);
        mKeyCodesMap.put(R.id.buttonRemoteRW, 168);
        mKeyCodesMap.put(R.id.buttonRemoteFW, 159);
        mKeyCodesMap.put(R.id.buttonRemoteREC, 167);
        // @formatter:on

        mDevice = (OrangeZappingDevice) ZappingHelper.getInstance().getActiveDevice();

    }

    View.OnClickListener mOnRemoteButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int buttonId = v.getId();
            int keyCode = mKeyCodesMap.get(buttonId);
            // Android does not allow network calls on the main thread, so each tap starts its own
            // thread. Because these threads are independent, codes from rapid taps can reach the
            // device in any order.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mDevice.sendOrangeRemoteCode(keyCode);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View containerView = inflater.inflate(R.layout.fragment_remote_orange, container, false);

        ViewGroup rootButtons = (ViewGroup) containerView.findViewById(R.id.rootButtons);
        // Each direct child is cast to Button, so the container must hold only Buttons, and
        // buttons nested deeper are not wired.
        for (int i = 0; i < rootButtons.getChildCount(); i++) {
            Button btn = (Button) rootButtons.getChildAt(i);
            btn.setOnClickListener(mOnRemoteButtonClickListener);
            // The drawable has only a pressed state, so it shows lueur_on while the button is held
            // and nothing otherwise.
            StateListDrawable listDrawable = new StateListDrawable();
            listDrawable.addState(new int[] { android.R.attr.state_pressed }, getResources().getDrawable(R.drawable.lueur_on));
            btn.setBackgroundDrawable(listDrawable);
        }

        return containerView;
    }

}
