/*
 * Tests the app's link to a box run by AstonBoxServer: the remote button appears once the box is
 * found, a remote key and a tap on a channel logo each send a frame the server records, and a logo
 * with no channel sends none. Each test gets its own server in setUp, created before
 * AppRun.startStandIns, and stops it in tearDown.
 */
package com.velnemex.fransat.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.jess.ui.TwoWayGridView;
import com.velnemex.fransat.AppRun;
import com.velnemex.fransat.R;
import com.velnemex.fransat.ui.components.LogoView;
import com.velnemex.fransat.util.zapping.RemoteActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.AstonBoxServer;

/**
 * The fransat bouquet's Aston box on the home network: found, driven by the remote, zapped from a
 * channel logo.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class ZappingTest {

    /**
     * Created anew for each test and stopped after it, so no recorded frames or open server carry
     * over between tests.
     */
    private AstonBoxServer mBox;

    @Before
    public void setUp() throws Exception {
        mBox = new AstonBoxServer();
        AppRun.startStandIns();
    }

    @After
    public void tearDown() throws Exception {
        mBox.stop();
    }

    /**
     * True once the server has recorded a frame with exactly these bytes, within the time
     * AppRun.waitFor allows.
     */
    private boolean received(final byte... frame) throws InterruptedException {
        return AppRun.waitFor(() -> mBox.received(frame));
    }

    @Test
    public void boxFoundRemoteKeysAndZapFromALogo() throws Exception {
        final MainActivity main = (MainActivity) AppRun.launch().get();
        final View remoteButton = main.findViewById(R.id.buttonRemote);
        // The remote button turning visible is how the test knows the app has found the box.
        assertTrue(AppRun.waitFor(() -> remoteButton.getVisibility() == View.VISIBLE));

        remoteButton.performClick();
        final Activity[] remote = new Activity[1];
        assertTrue(AppRun.waitFor(() -> org.robolectric.Shadows.shadowOf(main).peekNextStartedActivity() != null));
        remote[0] = AppRun.next(main).get();
        assertTrue(remote[0] instanceof RemoteActivity);
        remote[0].findViewById(R.id.buttonRemote5).performClick();
        // Key 5 of the remote must send this exact two-byte frame.
        assertTrue(received((byte) 0xFE, (byte) 39));

        final TwoWayGridView grid = (TwoWayGridView) main.findViewById(R.id.gridView);
        assertTrue(AppRun.waitFor(() -> grid.getChildCount() == 8));
        // The logo button of the fourth cell zaps to that cell's channel, sending the three-byte
        // frame checked next.
        final View zap = grid.getChildAt(3).findViewById(R.id.logo_button);
        zap.performClick();
        assertTrue(received((byte) 0xFD, (byte) 0, (byte) 2));

        // The same logo set to no channel, as an empty cell, zaps nothing.
        View logo = zap;
        // Walks up from the button to the LogoView that holds it, whose channel is then cleared.
        while (!(logo instanceof LogoView)) {
            logo = (View) logo.getParent();
        }
        ((LogoView) logo).setChannel(null);
        final int frames = mBox.frames.size();
        zap.performClick();
        // No frame is expected, so there is no condition to wait for; the sleep gives any frame
        // time to arrive, and an unchanged frame count shows none did.
        Thread.sleep(500);
        assertEquals(frames, mBox.frames.size());
    }
}
