/*
 * Hosts a remote-control fragment and turns numeric key presses into a channel number that is
 * handed on after a pause. The fragment class comes from the intent and is instantiated
 * reflectively; if that fails, the pop-up finishes. The activity registers with ZappingHelper in
 * onCreate and unregisters in onDestroy, and it closes itself when the device captured in onResume
 * disconnects. Digits typed through onNumericKeyPressed accumulate into mCurrentZapCode and are
 * shown on screen. One second after the last digit, mShouldZapRunnable passes the number to the
 * OnNumericZappingListener and starts over at zero.
 */
package com.velnemex.fransat.util.zapping;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVChannelLineup;
import com.velnemex.fransat.ui.core.FontManager;
import com.velnemex.fransat.ui.core.PopupActivity;

import java.util.List;

public class RemoteActivity extends PopupActivity implements ZappingHelper.ZappingHelperListener {

    public static final String EXTRA_FRAGMENT_CLASS = "EXTRA_FRAGMENT_CLASS";

    private TextView mTextViewChannelNumber;

    /**
     * Milliseconds of quiet after the last digit before the number is submitted.
     */
    private static final int REMOTE_ZAPPING_DELAY = 1000;

    private int mCurrentZapCode;
    /**
     * Exclusive upper bound for the typed number; digits beyond it roll off the left.
     */
    private int mMaxZapCode;
    private OnNumericZappingListener mOnNumericZappingListener;
    private Handler mHandler = new Handler();

    /**
     * Device this remote controls, compared against disconnect notifications.
     */
    private ZappingDevice mDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote);

        // The class must be a Fragment with a public no-argument constructor; otherwise one of the
        // catches below finishes the pop-up.
        @SuppressWarnings("unchecked")
        Class<Fragment> fragmentClass = (Class<Fragment>) getIntent().getSerializableExtra(
                EXTRA_FRAGMENT_CLASS);
        Fragment fragment;
        try {
            fragment = fragmentClass.newInstance();
            FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.frameRemoteContent, fragment);
            ft.commit();
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
            finish();
            return;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            finish();
            return;
        }

        // Registered only after the fragment is in place; onDestroy removes the listener again.
        ZappingHelper.addListener(this);

        mTextViewChannelNumber = (TextView) findViewById(R.id.textViewChannelNumber);
        mTextViewChannelNumber.setVisibility(View.GONE);

        FontManager.getInstance().setFont(mTextViewChannelNumber, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
        mCurrentZapCode = 0;
        // Allows three digits by default; setMaxZapCodeDigitCount changes this.
        mMaxZapCode = 1000;

    }

    @Override
    public void onResume() {
        super.onResume();
        
        // Re-read on every resume so that a device activated while the pop-up was paused becomes
        // the one watched for disconnection.
        mDevice = ZappingHelper.getInstance().getActiveDevice();
        if (mDevice != null ){
            Log.d("zapping", ",mDevice.getName() : "+ mDevice.getName());
            Log.d("zapping", "    TVChannelLineup.activeInstance().name : "+ TVChannelLineup.activeInstance().name);
            
        
        } else {
            Log.d("remote activity zapping", "onResume device null ");
            mDevice = ZappingHelper.getInstance().getActiveDevice();
            if (mDevice != null) {
                Log.d("zapping", ",mDevice.getName() : "+ mDevice.getName());
            }
        }
        
    }
    
    @Override
    protected void onDestroy() {
        
        Log.d("remote activity zapping", " onDestroy ");
        ZappingHelper.removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onDeviceConnected(ZappingHelper helper, ZappingDevice device) {

    }

    @Override
    public void onDeviceListChanged(ZappingHelper helper, List<ZappingDevice> devices) {
    }

    @Override
    public void onDeviceDisconnected(ZappingHelper helper, ZappingDevice device) {
        Log.d("zapping", "remote activity onDestroy ");
        // Disconnects of other devices are ignored; only the controlled device closes the remote.
        if (device.equals(mDevice)) {
            finish();
        }
    }

    @Override
    public void onRemoteAvailabilityChanged(ZappingHelper helper, boolean remoteEnabled) {
    }

    public void setOnNumericZappingListener(OnNumericZappingListener listener) {
        mOnNumericZappingListener = listener;
    }

    public void setMaxZapCodeDigitCount(int digitCount) {
        // For example, 2 digits gives 100, so only the last two typed digits are kept.
        mMaxZapCode = (int) Math.pow(10, digitCount);
    }

    public void onNumericKeyPressed(int number) {

        // With the default bound of 1000, pressing 1, 2, 3, 4 shows 1, 12, 123 and then 1234 %
        // 1000 = 234.
        mCurrentZapCode = (mCurrentZapCode * 10 + number) % mMaxZapCode;
        mTextViewChannelNumber.setVisibility(View.VISIBLE);
        mTextViewChannelNumber.setText(mCurrentZapCode + "");
        // Each press restarts the delay, so the number is submitted only after a full second with
        // no new digit.
        mHandler.removeCallbacks(mShouldZapRunnable);
        mHandler.postDelayed(mShouldZapRunnable, REMOTE_ZAPPING_DELAY);
    }

    public static interface OnNumericZappingListener {
        void onNumericZapping(int channelNumber);
    }

    private Runnable mShouldZapRunnable = new Runnable() {

        @Override
        public void run() {
            mHandler.removeCallbacks(mShouldZapRunnable);

            // Hides the number overlay and then hands the number on.
            mTextViewChannelNumber.setVisibility(View.GONE);
            if (mOnNumericZappingListener != null) {
                mOnNumericZappingListener.onNumericZapping(mCurrentZapCode);
            }
            // Reset so the next digit starts a new number.
            mCurrentZapCode = 0;

        }

    };

}
