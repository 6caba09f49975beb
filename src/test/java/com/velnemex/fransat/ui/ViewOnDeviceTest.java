/*
 * Opens the details of a program airing now from the home grid and checks that the popup's
 * view-on-device button starts LiveActivity.
 */
package com.velnemex.fransat.ui;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.jess.ui.TwoWayGridView;
import com.velnemex.fransat.AppRun;
import com.velnemex.fransat.R;
import com.velnemex.fransat.ui.popups.ProgramDetailsPopupActivity;
import com.velnemex.fransat.ui.screens.live.LiveActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The details of a program on air now: "view on device" plays the live stream.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class ViewOnDeviceTest {

    @Test
    public void viewOnDeviceOpensTheLiveStream() throws Exception {
        AppRun.startStandIns();
        final MainActivity main = (MainActivity) AppRun.launch().get();
        final TwoWayGridView grid = (TwoWayGridView) main.findViewById(R.id.gridView);
        // buttonNow fills the grid with programs on air; once all eight cells are there, the
        // third, at index 2, opens ProgramDetailsPopupActivity.
        main.findViewById(R.id.buttonNow).performClick();
        assertTrue(AppRun.waitFor(() -> grid.getChildCount() == 8));
        grid.getChildAt(2).performClick();
        final ProgramDetailsPopupActivity popup = (ProgramDetailsPopupActivity) AppRun.next(main).get();
        final View viewOnDevice = popup.findViewById(R.id.buttonViewOnDevice);
        assertTrue(AppRun.waitFor(() -> viewOnDevice.getVisibility() == View.VISIBLE));
        viewOnDevice.performClick();
        // The activity started next from the popup, not from MainActivity, must be LiveActivity.
        assertTrue(AppRun.next(popup).get() instanceof LiveActivity);
    }
}
