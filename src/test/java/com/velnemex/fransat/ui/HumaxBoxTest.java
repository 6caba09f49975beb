package com.velnemex.fransat.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.jess.ui.TwoWayGridView;
import com.velnemex.fransat.AppRun;
import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVProgramAiring;
import com.velnemex.fransat.ui.popups.ProgramDetailsPopupActivity;
import com.velnemex.fransat.util.zapping.RemoteActivity;
import com.velnemex.fransat.util.zapping.ZappingDeviceListActivity;
import com.velnemex.fransat.util.zapping.ZappingHelper;
import com.velnemex.fransat.util.zapping.aston.HumaxZappingDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.AstonBoxServer;
import stubs.HumaxBoxServer;
import stubs.SsdpResponder;

/**
 * Two fransat boxes at home, an Aston and a Humax: the remote button lists both, the Humax chosen
 * gets the remote's keys, the zap from a program's details and its recordings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class HumaxBoxTest {

    private AstonBoxServer mAston;
    private SsdpResponder mSsdp;
    private HumaxBoxServer mHumax;

    @Before
    public void setUp() throws Exception {
        mAston = new AstonBoxServer();
        mSsdp = new SsdpResponder(AppRun.SSDP_PORT);
        // The Humax server takes the SSDP responder and a name, so discovery through the responder
        // can find it alongside the Aston.
        mHumax = new HumaxBoxServer(mSsdp, "Humax fransat-connect");
        AppRun.startStandIns();
    }

    @After
    public void tearDown() throws Exception {
        mAston.stop();
        mHumax.stop();
        mSsdp.stop();
    }

    /**
     * Waits until the Humax server has collected a call equal to the given string. The list is
     * read while holding its own lock, the same monitor as any other code that synchronizes on it.
     */
    private boolean received(final String call) throws InterruptedException {
        return AppRun.waitFor(() -> {
            synchronized (mHumax.calls) {
                return mHumax.calls.contains(call);
            }
        });
    }

    /**
     * Switches Now on TV to the given tab and waits for eight grid children. It then clicks the
     * given cell and returns the details popup that click started. The grid is looked up before
     * the click, and the same instance is then waited on.
     */
    private ProgramDetailsPopupActivity details(MainActivity main, int tab, int cell) throws Exception {
        final TwoWayGridView grid = (TwoWayGridView) main.findViewById(R.id.gridView);
        main.findViewById(tab).performClick();
        assertTrue(AppRun.waitFor(() -> grid.getChildCount() == 8));
        grid.getChildAt(cell).performClick();
        return (ProgramDetailsPopupActivity) AppRun.next(main).get();
    }

    @Test
    public void chosenHumaxGetsKeysZapAndRecordings() throws Exception {
        final MainActivity main = (MainActivity) AppRun.launch().get();
        // Discovery must have found both boxes before the remote button is used.
        assertTrue(AppRun.waitFor(() -> ZappingHelper.getInstance().getDevices().size() == 2));

        main.findViewById(R.id.buttonRemote).performClick();
        Activity list = AppRun.next(main).get();
        assertTrue(list instanceof ZappingDeviceListActivity);
        // The device order is not assumed, so the Humax row is chosen by checking which device
        // list entry is the Humax type. The rows are expected to follow the same order as
        // getDevices().
        int humax = ZappingHelper.getInstance().getDevices().get(0) instanceof HumaxZappingDevice ? 0 : 1;
        ((ViewGroup) list.findViewById(R.id.layoutDevices)).getChildAt(humax).performClick();
        // Choosing a device starts the remote only once the started activity shows up, so the test
        // waits for it before taking it.
        assertTrue(AppRun.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null));
        Activity remote = AppRun.next(list).get();
        assertTrue(remote instanceof RemoteActivity);
        remote.findViewById(R.id.buttonRemoteVolUp).performClick();
        assertTrue(received("fransat.connect/virtualremote/event button=VOL+&event=down"));

        ProgramDetailsPopupActivity now = details(main, R.id.buttonNow, 2);
        TVProgramAiring airing = (TVProgramAiring) now.getIntent().getSerializableExtra("extraProgramAiring");
        final View viewOnTV = now.findViewById(R.id.buttonViewOnTV);
        assertTrue(AppRun.waitFor(() -> viewOnTV.getVisibility() == View.VISIBLE));
        viewOnTV.performClick();
        // Viewing on TV must send the live-content call with the airing's zap code to the chosen
        // Humax.
        assertTrue(received("fransat.connect/live/content channel=" + airing.channel.zapCode));
        // The active device is the Humax chosen above, and zapping it directly must also report
        // success.
        assertTrue(ZappingHelper.getInstance().getActiveDevice().zapToChannel(airing.channel));
        now.findViewById(R.id.buttonRecord).performClick();
        // Record on an airing already running sends the REC key.
        assertTrue(received("fransat.connect/virtualremote/event button=REC&event=down"));

        ProgramDetailsPopupActivity next = details(main, R.id.buttonNext, 2);
        airing = (TVProgramAiring) next.getIntent().getSerializableExtra("extraProgramAiring");
        final View record = next.findViewById(R.id.buttonRecord);
        assertTrue(AppRun.waitFor(() -> record.getVisibility() == View.VISIBLE));
        // For a later airing, record must instead schedule a recording on the box.
        record.performClick();
        java.text.SimpleDateFormat utc = new java.text.SimpleDateFormat("yyyy/MM/dd+HH:mm:ss");
        utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        // Start and stop are written in UTC as yyyy/MM/dd+HH:mm:ss. Airing times are seconds,
        // hence * 1000L for Date. The stop time is start + runtime with no margin added.
        assertTrue(received("fransat.connect/pvr/scheduledrecords/create channel=" + airing.channel.zapCode
                + "&startTime=" + utc.format(new java.util.Date(airing.start * 1000L))
                + "&stopTime=" + utc.format(new java.util.Date((airing.start + airing.runtime) * 1000L))));
    }
}
