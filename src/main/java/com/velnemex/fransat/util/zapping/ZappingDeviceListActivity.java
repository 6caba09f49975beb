/*
 * Shows a pop-up that lists the devices known to the ZappingHelper singleton as square cells;
 * tapping a cell asks the helper to activate that device. The list is rebuilt from scratch
 * whenever the helper reports a connection, a disconnection or a list change, and after each
 * activation attempt. If a ResultReceiver came with the intent, a successful activation sends
 * NO_ERROR and closes the pop-up, and back sends ERROR_BACK_PRESSED. Without a receiver,
 * activation opens the device's remote and the list stays open. The close button only finishes and
 * reports nothing.
 */
package com.velnemex.fransat.util.zapping;

import android.app.Activity;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velnemex.fransat.R;
import com.velnemex.fransat.ui.core.FontManager;

import java.util.List;

public class ZappingDeviceListActivity extends Activity implements ZappingHelper.ZappingHelperListener {

    public static final int NO_ERROR = 0;
    /**
     * Note that this value is -1, unlike CodePairingActivity's ERROR_BACK_PRESSED of -2.
     */
    public static final int ERROR_BACK_PRESSED = -1;
    public static final String EXTRA_RESULT_RECEIVER = "EXTRA_RESULT_RECEIVER";
    /**
     * When null, the pop-up works standalone and opens the remote itself.
     */
    private ResultReceiver mReceiver;

    private boolean mIsTablet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup_device_selection);

        // Registered before the early-exit check, so the removeListener in onDestroy always pairs
        // with this call.
        ZappingHelper.addListener(this);
        mReceiver = (ResultReceiver) getIntent().getParcelableExtra(EXTRA_RESULT_RECEIVER);

        if (ZappingHelper.getInstance() == null) {
            // If zapping helper is not active at activity start, finish activity immediately
            finish();
            return;
        }

        ((ImageView) findViewById(R.id.btnClose)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        FontManager.getInstance().setFont(this, R.id.textViewTitle, FontManager.FONT_HELVETICA_NEUE_BOLD);
        FontManager.getInstance().setFont(this, R.id.textViewTitle2, FontManager.FONT_HELVETICA_NEUE_REGULAR);
        FontManager.getInstance().setFont(this, R.id.textViewMessage, FontManager.FONT_HELVETICA_NEUE_REGULAR);

        // Resource-qualified flag that selects the tablet window width and cell size.
        mIsTablet = getResources().getBoolean(R.bool.is_tablet);

        if (mIsTablet) {
            // On tablets, give the window a fixed width of 700dp
            WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
            // 700dp is converted to pixels, so a screen with density 2.0 gets a 1400px-wide
            // window.
            layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 700F,
                    getResources().getDisplayMetrics());
            getWindow().setAttributes(layoutParams);
        }

        buildDeviceList();

    }

    /**
     * Rebuilds every cell from the helper's current list; it touches views, so the helper
     * callbacks post it with runOnUiThread.
     */
    private void buildDeviceList() {
        // A helper deactivated while the list is shown leaves nothing to list.
        if (ZappingHelper.getInstance() == null) {
            finish();
            return;
        }
        LinearLayout layoutDevices = (LinearLayout) findViewById(R.id.layoutDevices);

        List<ZappingDevice> deviceList = ZappingHelper.getInstance().getDevices();
        // Clearing first keeps repeated rebuilds from stacking duplicate cells; an empty device
        // list leaves the area blank.
        layoutDevices.removeAllViews();

        for (final ZappingDevice device : deviceList) {

            ZappingDeviceListCell cell = new ZappingDeviceListCell(this);
            cell.setDevice(device);

            // Square cell: 200dp on tablets, 108dp otherwise
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            mIsTablet ? 200F : 108F,
                            this.getResources().getDisplayMetrics()),
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            mIsTablet ? 200F : 108F,
                            this.getResources().getDisplayMetrics()));

            layoutDevices.addView(cell, layoutParams);

            cell.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.d("zapping", " device choice onClick ");
                    // The outcome arrives through the listener, and each branch moves back to the
                    // UI thread before it changes views.
                    ZappingHelper.getInstance().setActiveDevice(device,
                                new ZappingHelper.OnDeviceActivationListener() {

                                    @Override
                                    public void onDeviceActivationSuccess(
                                            final ZappingDevice activatedDevice) {
                                        Log.d("zapping", " device choice onClick onDeviceActivationSuccess");
                                            runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    // The device chosen goes back to whoever
                                                    // waits for it; with no one waiting, its
                                                    // remote opens here.
                                                    if (mReceiver != null) {
                                                        mReceiver.send(NO_ERROR, null);
                                                        finish();
                                                        return;
                                                    }
                                                    
                                                    activatedDevice.showRemote(ZappingDeviceListActivity.this);
                                                    
                                                    
                                                    // Refreshes the cells so the newly connected device
                                                    // shows its new state.
                                                    buildDeviceList();
                
                                                }
                                            });
                                        
                                    }

                                    @Override
                                    public void onDeviceActivationFailure(ZappingDevice activatedDevice) {
                                        runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                // Rebuilds so the cells reflect the state the helper
                                                // holds after the failed attempt.
                                                buildDeviceList();
                                            }
                                        });

                                    }

                                });

                }
            });
        }

    }

    @Override
    protected void onDestroy() {
        ZappingHelper.removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (mReceiver != null) {
            // Notify receiver of cancel event
            mReceiver.send(ERROR_BACK_PRESSED, null);
        }
        super.onBackPressed();
    }

    @Override
    public void onDeviceConnected(ZappingHelper helper, ZappingDevice device) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                buildDeviceList();

            }
        });

    }

    @Override
    public void onDeviceDisconnected(ZappingHelper helper, ZappingDevice device) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                buildDeviceList();

            }
        });

    }

    @Override
    public void onDeviceListChanged(ZappingHelper helper, List<ZappingDevice> devices) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                buildDeviceList();

            }
        });

    }

    @Override
    public void onRemoteAvailabilityChanged(ZappingHelper helper, boolean remoteEnabled) {

    }
}
