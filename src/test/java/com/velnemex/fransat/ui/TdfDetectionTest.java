package com.velnemex.fransat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.midevik.synchroscreenlib.server.XMLParser;
import com.velnemex.fransat.AppRun;
import com.velnemex.fransat.R;
import com.velnemex.fransat.util.TimeHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.SynchroScreenServer;

/**
 * With the config's TDF flag on, Now on TV listens to the TV and opens the details panel of the
 * channel it hears.
 */
@RunWith(RobolectricTestRunner.class)
public class TdfDetectionTest {

    @Test
    public void heardChannelOpensItsDetailsPanel() throws Exception {
        AppRun.startStandIns();
        AppRun.sData.data.getJSONObject("config").getJSONObject("fingerprint").getJSONObject("tdf").put("enabled", true);
        SynchroScreenServer server = new SynchroScreenServer();
        JSONArray channels = AppRun.sData.data.getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            JSONObject channel = channels.getJSONObject(i);
            int zap = channel.getJSONObject("lineups").getInt("fransat");
            // Each channel's audio is built from its zap number and 12. The play call below passes
            // the same pair for zap 2, so the played audio matches channel 2's entry.
            server.addChannel(zap, channel.getString("name"), SynchroScreenServer.audio(zap, 12));
        }
        XMLParser.URL_CONFIG = server.configBase();
        // Declares the microphone feature in Robolectric's package manager before the app checks
        // for it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        SynchroScreenServer.play(SynchroScreenServer.audio(2, 12));

        org.robolectric.android.controller.ActivityController<?> controller = AppRun.launch();
        final MainActivity main = (MainActivity) controller.get();
        // Left and come back while listening: the detection goes on.
        assertTrue(AppRun.waitFor(() -> server.compares.size() >= 1));
        controller.pause().stop().restart().start().resume();
        final View panel = main.findViewById(R.id.layoutTDFDetails);
        assertTrue(AppRun.waitFor(() -> panel.getVisibility() == View.VISIBLE));
        assertEquals(AppRun.titleAt(2, TimeHelper.now()), ((TextView) panel.findViewById(R.id.programme_title)).getText().toString());
        server.stop();
    }
}
