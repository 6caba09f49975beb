/*
 * Records from the details popup onto one AstonBoxServer, started before each test, and checks the
 * byte frames the box receives. The test first programs a later airing from the Next tab, matching
 * a frame that carries the channel's zap code and the start and end in local time, then the
 * on-screen toast. It then records the current airing from the Now tab and expects two shorter
 * frames in that order. The box must be the only zapping device the app knows about before
 * recording.
 */
package com.velnemex.fransat.ui;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.jess.ui.TwoWayGridView;
import com.velnemex.fransat.AppRun;
import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVProgramAiring;
import com.velnemex.fransat.ui.popups.ProgramDetailsPopupActivity;
import com.velnemex.fransat.util.zapping.ZappingHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import stubs.AstonBoxServer;

/**
 * Recording on the fransat bouquet's Aston box: the airing on now live, a later one programmed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class AstonRecordingTest {

    /**
     * Created anew for each test and stopped after it.
     */
    private AstonBoxServer mBox;

    @Before
    public void setUp() throws Exception {
        // Started before the app's other services and before launch, so the app can find the box;
        // the test waits for exactly one device.
        mBox = new AstonBoxServer();
        AppRun.startStandIns();
    }

    @After
    public void tearDown() throws Exception {
        mBox.stop();
    }

    private boolean received(final byte... frame) throws InterruptedException {
        // Polls mBox.received with the exact bytes given until it holds or AppRun.waitFor gives
        // up.
        return AppRun.waitFor(() -> mBox.received(frame));
    }

    /** Opens the details of the third cell of a Now on TV tab and taps record. */
    private TVProgramAiring record(MainActivity main, int tab) throws Exception {
        final TwoWayGridView grid = (TwoWayGridView) main.findViewById(R.id.gridView);
        // tab is the id of a Now on TV tab button, such as R.id.buttonNext or R.id.buttonNow.
        main.findViewById(tab).performClick();
        assertTrue(AppRun.waitFor(() -> grid.getChildCount() == 8));
        grid.getChildAt(2).performClick();
        ProgramDetailsPopupActivity details = (ProgramDetailsPopupActivity) AppRun.next(main).get();
        final View record = details.findViewById(R.id.buttonRecord);
        assertTrue(AppRun.waitFor(() -> record.getVisibility() == View.VISIBLE));
        record.performClick();
        // Returns the airing passed to the popup, whose channel and times the expected frames are
        // built from.
        return (TVProgramAiring) details.getIntent().getSerializableExtra("extraProgramAiring");
    }

    private static byte bcd(int value) {
        // Packs a two-digit number into one byte, the tens in the high four bits and the units in
        // the low four: 25 gives 2 * 16 + 5 = 37, which is 0x25. Only values 0 to 99 fit.
        return (byte) (value / 10 * 16 + value % 10);
    }

    @Test
    public void liveAndProgrammedRecordings() throws Exception {
        final MainActivity main = (MainActivity) AppRun.launch().get();
        assertTrue(AppRun.waitFor(() -> ZappingHelper.getInstance().getDevices().size() == 1));

        // Programmed first: the box is activated then, and answers on its own thread.
        TVProgramAiring airing = record(main, R.id.buttonNext);
        // Calendar.getInstance uses the default time zone, so the times in the frame are the
        // airing's local clock time.
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(airing.start * 1000L);
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis((airing.start + airing.runtime) * 1000L);
        // The year is split into its first and last two digits, each packed on its own: 2025 gives
        // 0x20 and 0x25. Calendar months start at 0, hence the + 1.
        assertTrue(received((byte) 0xFB, (byte) 1, (byte) 0, (byte) airing.channel.zapCode,
                bcd(start.get(Calendar.YEAR) / 100), bcd(start.get(Calendar.YEAR) % 100),
                bcd(start.get(Calendar.MONTH) + 1), bcd(start.get(Calendar.DAY_OF_MONTH)), (byte) 0,
                bcd(start.get(Calendar.HOUR_OF_DAY)), bcd(start.get(Calendar.MINUTE)), (byte) 0, (byte) 0,
                bcd(end.get(Calendar.HOUR_OF_DAY)), bcd(end.get(Calendar.MINUTE)), (byte) 0));
        // The toast must match exactly, including the zero-padded HH:MM start and the "\n\r"
        // before " a été programmé".
        final String confirmation = "Votre enregistrement de " + String.format("%02d:%02d",
                start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE)) + "\n\r a été programmé";
        assertTrue(AppRun.waitFor(() -> confirmation.equals(ShadowToast.getTextOfLatestToast())));

        airing = record(main, R.id.buttonNow);
        // The live recording is expected as two frames, the channel's zap code first and then a
        // second fixed frame.
        assertTrue(received((byte) 0xFD, (byte) 0, (byte) airing.channel.zapCode));
        assertTrue(received((byte) 0xFE, (byte) 26));
    }
}
