/*
 * Exercises FreeHelper, a singleton, against a FreeBoxServer with a fixed login and password.
 * setUp points FreeHelper.BOX_PORT at the server's port, sets the gateway in the Wi-Fi DHCP info,
 * and marks the helper disconnected so no state carries over from another test. The helper reports
 * through callbacks, here mResults::add, and each result is taken from the queue with a ten-second
 * poll, so the test reads them in the order the calls were made.
 */
package com.velnemex.fransat.util.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.velnemex.fransat.model.TVChannel;
import com.velnemex.fransat.model.TVProgramAiring;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.FreeBoxServer;

/**
 * FreeHelper as the PVR popups call it, against the stand-in box on the loopback gateway.
 */
@RunWith(RobolectricTestRunner.class)
public class FreeHelperTest {

    private FreeBoxServer mBox;
    /**
     * Collects every callback value; poll on this queue waits, up to its timeout, for the next
     * value to arrive.
     */
    private final BlockingQueue<Object> mResults = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        mBox = new FreeBoxServer("abonne@free.fr", "secret");
        FreeHelper.BOX_PORT = mBox.port();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007F;
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        FreeHelper.getInstance().setConnected(false);
    }

    @After
    public void tearDown() {
        mBox.stop();
    }

    private int connect(String login, String password) throws Exception {
        FreeHelper.getInstance().doConnectWithLogin(login, password, mResults::add);
        // The connect result is an int code: 0 for success and -1 for a wrong password, as the two
        // tests show.
        return (Integer) mResults.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void loginRecordAndDisconnect() throws Exception {
        FreeHelper helper = FreeHelper.getInstance();
        assertEquals(0, connect("abonne@free.fr", "secret"));
        assertTrue(helper.isConnected());
        assertEquals("abonne@free.fr", helper.getLogin());
        assertEquals("secret", helper.getPassword());
        // This box reports no support for recurring recordings.
        assertFalse(helper.supportsRecurrence());

        TVChannel channel = new TVChannel(new JSONObject("{\"id\":2,\"name\":\"France 2\"}"), null, 2);
        JSONArray packed = new JSONArray("[120,2008,5,9,0,\"Les Grands Voyages\",\"\",[\"prime\"]]");
        TVProgramAiring airing = new TVProgramAiring(channel, 1800000000L, packed);
        // The two margins are added to the airing's bounds: start 1800000000 - 600, end 1800000000
        // + 7200 + 900, where 7200 is the 120 minutes in the packed array; the callback gives true
        // once recorded.
        helper.registerProgramAiring(airing, -600, 900, mResults::add);
        assertEquals(true, mResults.poll(10, TimeUnit.SECONDS));
        Map<String, String> recording = mBox.recordings.get(0);
        // The box stores each field as a string, the channel as its id 2.
        assertEquals("2", recording.get("channel"));
        assertEquals(String.valueOf(1800000000L - 600), recording.get("start"));
        assertEquals(String.valueOf(1800000000L + 7200 + 900), recording.get("end"));
        assertEquals("Les Grands Voyages", recording.get("title"));

        helper.doDisconnect(mResults::add);
        assertEquals(0, mResults.poll(10, TimeUnit.SECONDS));
        assertFalse(helper.isConnected());
        // Once disconnected, a registration is refused with false and reaches no box, which still
        // holds only the first recording.
        helper.registerProgramAiring(airing, 0, 0, mResults::add);
        assertEquals(false, mResults.poll(10, TimeUnit.SECONDS));
        assertEquals(1, mBox.recordings.size());
    }

    @Test
    public void wrongPasswordIsAnError() throws Exception {
        assertEquals(-1, connect("abonne@free.fr", "faux"));
        assertFalse(FreeHelper.getInstance().isConnected());
    }
}
