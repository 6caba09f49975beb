/*
 * Shows an on-screen remote control in which each button sends one integer key code to the box
 * over the shared WebSocketManager connection. onCreate builds the table from button view id to
 * key code. onCreateView gives every button in the rootButtons group one shared click listener and
 * a glow background that shows while pressed. The listener then looks up the clicked view's id in
 * that table. The table is filled in onCreate, so it exists before any view is inflated or
 * clicked.
 */
package com.velnemex.fransat.util.zapping.nc;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.velnemex.fransat.R;
import com.velnemex.fransat.util.zapping.ZappingHelper;
import com.velnemex.fransat.util.zapping.nc.autobahn.WebSocketException;
import com.velnemex.fransat.util.zapping.nc.autobahn.WebSocketManager;

import java.util.LinkedHashMap;
import java.util.Map;

public class LaBoxRemoteFragment extends Fragment {
	
    private static final String TAG = "LaBoxRemoteFragment";
    private LaBoxZappingDevice mDevice;
    private Map<Integer, Integer> mKeyCodesMap;
    
    /**
     * This listener is shared by every button. Each inflated button needs an entry in
     * mKeyCodesMap, because the Integer looked up here is unboxed into an int.
     */
    View.OnClickListener mOnRemoteButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            final int code = mKeyCodesMap.get(id);
            // The keyboard code toggles the phone's soft keyboard, and is then still sent to the
            // box like any other code.
            if (code == 222) {
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
            // The send runs on a new thread, so onClick returns without waiting on sendToNcBox. A
            // WebSocketException is only printed, and the user sees nothing.
            new Thread() {
                @Override
                public void run() {
                	try {
    					WebSocketManager.sendToNcBox(code);
    				} catch (WebSocketException e) {
    					e.printStackTrace();
    				}
                }
            }.start();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Each entry pairs a button id from fragment_remote_nc with the integer that is passed
        // unchanged to sendToNcBox when that button is pressed.
        mKeyCodesMap = new LinkedHashMap<Integer, Integer>();
        mKeyCodesMap.put(R.id.buttonRemoteUp, 38); // up
        mKeyCodesMap.put(R.id.buttonRemoteDown, 40); // down
        mKeyCodesMap.put(R.id.buttonRemoteRight, 39); // right
        mKeyCodesMap.put(R.id.buttonRemoteLeft, 37); // left
        mKeyCodesMap.put(R.id.buttonRemoteOK, 13); // ok
        mKeyCodesMap.put(R.id.buttonRemoteHome, 63270); // home
        mKeyCodesMap.put(R.id.buttonRemoteKeyBoard, 222); // keyboard
        mKeyCodesMap.put(R.id.buttonRemoteRW, 63243);
        mKeyCodesMap.put(R.id.buttonRemoteFW, 63244);
        mKeyCodesMap.put(R.id.buttonRemotePlay, 63241);
        mKeyCodesMap.put(R.id.buttonRemoteStop, 63238);
        mKeyCodesMap.put(R.id.buttonRemoteOption, 63273);
        mKeyCodesMap.put(R.id.buttonRemoteREC, 63242);
        mKeyCodesMap.put(R.id.buttonRemotePower, 63232);
        mKeyCodesMap.put(R.id.buttonRemoteProgDown, 63236);
        mKeyCodesMap.put(R.id.buttonRemoteProgUp, 63237);
        mKeyCodesMap.put(R.id.buttonRemoteVolDown, 63235);
        mKeyCodesMap.put(R.id.buttonRemoteVolUp, 63234);
        mKeyCodesMap.put(R.id.buttonRemoteBack, 63271);
        mKeyCodesMap.put(R.id.buttonRemoteMute, 63233);
        mKeyCodesMap.put(R.id.buttonRemoteVOD, 63281);
        mKeyCodesMap.put(R.id.buttonRemote0, 48);
        mKeyCodesMap.put(R.id.buttonRemote1, 49);
        mKeyCodesMap.put(R.id.buttonRemote2, 50);
        mKeyCodesMap.put(R.id.buttonRemote3, 51);
        mKeyCodesMap.put(R.id.buttonRemote4, 52);
        mKeyCodesMap.put(R.id.buttonRemote5, 53);
        mKeyCodesMap.put(R.id.buttonRemote6, 54);
        mKeyCodesMap.put(R.id.buttonRemote7, 55);
        mKeyCodesMap.put(R.id.buttonRemote8, 56);
        mKeyCodesMap.put(R.id.buttonRemote9, 57);
        
        // The cast requires the helper's active device to be a LaBoxZappingDevice when this
        // fragment is created; otherwise it throws ClassCastException.
        mDevice = (LaBoxZappingDevice) ZappingHelper.getInstance().getActiveDevice();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View container1 = inflater.inflate(R.layout.fragment_remote_nc, container, false);
        ViewGroup buttonGroup = (ViewGroup)container1.findViewById(R.id.rootButtons);
        // Every child of rootButtons is cast to Button, so the group must hold only buttons.
        for (int i = 0; i < buttonGroup.getChildCount(); i++) {
            Button b = (Button)buttonGroup.getChildAt(i);
            b.setOnClickListener(mOnRemoteButtonClickListener);
            // Each button gets its own StateListDrawable with only a pressed state. The lueur_on
            // image therefore shows while a finger is down, and nothing is drawn otherwise,
            // replacing the layout background.
            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(
                    new int[]{ android.R.attr.state_pressed},
                    getResources().getDrawable(R.drawable.lueur_on));
            b.setBackgroundDrawable(stateListDrawable);
        }
        return container1;
    }
}
