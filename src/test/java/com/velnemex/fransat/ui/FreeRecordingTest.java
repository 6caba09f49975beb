package com.velnemex.fransat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.jess.ui.TwoWayGridView;
import com.velnemex.fransat.AppRun;
import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVProgramAiring;
import com.velnemex.fransat.ui.popups.PVRLoginPopupActivity;
import com.velnemex.fransat.ui.popups.PVRRecordPopupActivity;
import com.velnemex.fransat.ui.popups.ProgramDetailsPopupActivity;
import com.velnemex.fransat.util.free.FreeHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubs.FreeBoxServer;

/**
 * Recording a later airing on the free bouquet's box: the margins chosen, the login asked first
 * (a wrong password refused), then the recording programmed on the box.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class FreeRecordingTest {

    /**
     * Stub box: it accepts only the login and password given to its constructor, and records each
     * recording request as a map.
     */
    private FreeBoxServer mBox;

    @Before
    public void setUp() throws Exception {
        mBox = new FreeBoxServer("abonne@free.fr", "secret");
        // Set before the app starts, so the app talks to this test's server and not to the default
        // port.
        FreeHelper.BOX_PORT = mBox.port();
        AppRun.startStandIns();
    }

    @After
    public void tearDown() {
        mBox.stop();
    }

    @Test
    public void loginThenRecordingWithMargins() throws Exception {
        final MainActivity main = (MainActivity) AppRun.launch().get();
        // The free bouquet must be chosen before Now on TV is shown, or the record flow would not
        // go through the free box.
        AppRun.chooseBouquet(main, "free");
        main.displayScreen(ApplicationActionResponder.ScreenType.NOWONTV);
        assertTrue(AppRun.waitFor(() -> main.findViewById(R.id.buttonNext) != null));
        main.findViewById(R.id.buttonNext).performClick();
        final TwoWayGridView grid = (TwoWayGridView) main.findViewById(R.id.gridView);
        assertTrue(AppRun.waitFor(() -> grid.getChildCount() == 4 + 2));
        grid.getChildAt(3).performClick();
        ProgramDetailsPopupActivity details = (ProgramDetailsPopupActivity) AppRun.next(main).get();
        TVProgramAiring airing = (TVProgramAiring) details.getIntent().getSerializableExtra("extraProgramAiring");
        final View record = details.findViewById(R.id.buttonRecord);
        assertTrue(AppRun.waitFor(() -> record.getVisibility() == View.VISIBLE));
        record.performClick();

        final Activity pvr = AppRun.next(details).get();
        assertTrue(pvr instanceof PVRRecordPopupActivity);
        // One click on start-less and two on end-more; the checks at the end expect the recording
        // to start 5 minutes early and end 10 minutes late.
        pvr.findViewById(R.id.buttonStartLess).performClick();
        pvr.findViewById(R.id.buttonEndMore).performClick();
        pvr.findViewById(R.id.buttonEndMore).performClick();
        pvr.findViewById(R.id.buttonConfirm).performClick();
        final Activity login = AppRun.next(pvr).get();
        assertTrue(login instanceof PVRLoginPopupActivity);
        AppRun.freeBoxLogin(login, "faux");
        // A wrong password must bring up an alert dialog, and the login popup must stay open so
        // the right password can be tried next.
        assertTrue(AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AppRun.freeBoxLogin(login, "secret");
        assertTrue(AppRun.waitFor(login::isFinishing));
        // Robolectric does not deliver activity results between activities by itself. The login's
        // result code is handed to the recording popup against the intent it started for a result,
        // which lets the recording go ahead.
        shadowOf(pvr).receiveResult(shadowOf(pvr).getNextStartedActivityForResult().intent,
                shadowOf(login).getResultCode(), null);

        assertTrue(AppRun.waitFor(pvr::isFinishing));
        assertEquals("Enregistrement programmé", ShadowToast.getTextOfLatestToast());
        // The first recording stored by the stub box.
        Map<String, String> recording = mBox.recordings.get(0);
        assertEquals(String.valueOf(airing.channel.channelId), recording.get("channel"));
        // Times are in seconds: 5 * 60 = 300 before the start, and 10 * 60 = 600 after start +
        // runtime. An airing at start S lasting R is thus recorded from S - 300 to S + R + 600.
        assertEquals(String.valueOf(airing.start - 5 * 60), recording.get("start"));
        assertEquals(String.valueOf(airing.start + airing.runtime + 10 * 60), recording.get("end"));
    }
}
