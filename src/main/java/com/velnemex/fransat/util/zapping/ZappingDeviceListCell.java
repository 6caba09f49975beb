/*
 * Draws one square tile for a ZappingDevice in the device-selection list. The constructor inflates
 * the cell layout into this FrameLayout, sets the fonts and adds a foreground drawable. setDevice
 * then fills in the icon, name and status text, drawing all three at full opacity for a connected
 * device and at half opacity otherwise. The cell keeps no link to the device, so
 * ZappingDeviceListActivity creates new cells to show a changed state.
 */
package com.velnemex.fransat.util.zapping;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnemex.fransat.R;
import com.velnemex.fransat.ui.core.FontManager;

public class ZappingDeviceListCell extends FrameLayout {

    @SuppressWarnings("deprecation")
    public ZappingDeviceListCell(Context context) {
        super(context);

        View.inflate(context, R.layout.view_device_selection_cell, this);

        FontManager.getInstance().setFont(this, R.id.textViewDeviceName, FontManager.FONT_HELVETICA_NEUE_BOLD);
        FontManager.getInstance().setFont(this, R.id.textViewDeviceStatus, FontManager.FONT_HELVETICA_NEUE_REGULAR);

        // A foreground drawable paints over the inflated content, giving the whole tile one touch
        // highlight.
        setForeground(getResources().getDrawable(R.drawable.item_background_holo_dark));
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public void setDevice(ZappingDevice device) {

        ImageView imageViewDeviceIcon = (ImageView) findViewById(R.id.imageViewDevice);
        TextView textViewDeviceName = (TextView) findViewById(R.id.textViewDeviceName);
        TextView textViewDeviceStatus = (TextView) findViewById(R.id.textViewDeviceStatus);

        if (device.isConnected()) {

            // setImageAlpha needs API 16; older versions fall back to the deprecated
            // setAlpha(int), hence the suppressions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                imageViewDeviceIcon.setImageAlpha(255); // API Level 16
            else
                imageViewDeviceIcon.setAlpha(255);

            textViewDeviceName.setTextColor(Color.WHITE);
            textViewDeviceStatus.setTextColor(Color.WHITE);

        } else {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                imageViewDeviceIcon.setImageAlpha(128); // API Level 16
            else
                imageViewDeviceIcon.setAlpha(128);

            // The 0x80 alpha byte is 128 of 255, matching the half-transparent icon above.
            textViewDeviceName.setTextColor(0x80FFFFFF);
            textViewDeviceStatus.setTextColor(0x80FFFFFF);

        }

        imageViewDeviceIcon.setImageResource(device.getIconDrawableId());

        textViewDeviceName.setText(device.getName());

        // Status reads "connected" or "detected" depending on the state when the cell was built.
        if (device.isConnected()) {
            textViewDeviceStatus.setText(R.string.zapping_device_status_connected);
        } else {
            textViewDeviceStatus.setText(R.string.zapping_device_status_detected);
        }

    }

}
