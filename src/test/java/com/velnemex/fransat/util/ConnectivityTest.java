/*
 * Checks the app's reaction to losing the network through Robolectric's ConnectivityManager
 * shadow: after launch, the active network is set to null and a CONNECTIVITY_ACTION broadcast
 * sent, which must start ConnectivityLostPopup. Robolectric only records that start, so the test
 * builds the popup itself from the recorded intent; restoring the network and broadcasting again
 * starts the popup once more, and delivering that intent with newIntent must make it finish.
 */
package com.velnemex.fransat.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.velnemex.fransat.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The network watch that every screen starts: losing the network shows the popup, its return
 * closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {

    /**
     * getNextStartedActivity removes the intent it returns from the application's queue, so each
     * call yields the next start; the one-slot array lets the lambda store it.
     */
    private Intent started() throws InterruptedException {
        final Intent[] started = new Intent[1];
        AppRun.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void losingTheNetworkShowsThePopupUntilItIsBack() throws Exception {
        AppRun.startStandIns();
        AppRun.launch();
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original network info is kept so it can be set back below.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent lost = started();
        assertEquals(ConnectivityLostPopup.class.getName(), lost.getComponent().getClassName());
        ActivityController<ConnectivityLostPopup> popup = Robolectric.buildActivity(ConnectivityLostPopup.class, lost).setup();
        assertFalse(popup.get().isFinishing());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent back = started();
        popup.newIntent(back);
        assertTrue(popup.get().isFinishing());
    }
}
