package com.velnemex.fransat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.jess.ui.TwoWayGridView;
import com.velnemex.fransat.AppRun;
import com.velnemex.fransat.R;
import com.velnemex.fransat.ui.screens.settings.SettingsPhoneAdapter;
import com.velnemex.fransat.util.zapping.CodePairingActivity;
import com.velnemex.fransat.util.zapping.RemoteActivity;
import com.velnemex.fransat.util.zapping.ZappingDevice;
import com.velnemex.fransat.util.zapping.ZappingDeviceListActivity;
import com.velnemex.fransat.util.zapping.ZappingHelper;
import com.velnemex.fransat.util.zapping.tnt.LGZappingDevice;
import com.velnemex.fransat.util.zapping.tnt.SamsungZappingDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import stubs.LgTvServer;
import stubs.SamsungTvServer;
import stubs.SsdpResponder;

/**
 * The tnt bouquet's TVs at home, an LG and a Samsung: found once tnt is chosen, the LG paired with
 * the code it shows (not with a wrong one), each remote's keys and a zap from a channel logo.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class TvRemotesTest {

    private SsdpResponder mSsdp;
    private LgTvServer mLg;
    /**
     * All three stubs are made in setUp and stopped in tearDown, the TV stubs before the responder
     * they were built with.
     */
    private SamsungTvServer mSamsung;

    @Before
    public void setUp() throws Exception {
        mSsdp = new SsdpResponder(AppRun.SSDP_PORT);
        mLg = new LgTvServer(mSsdp);
        mSamsung = new SamsungTvServer(mSsdp);
        SamsungZappingDevice.PORT = mSamsung.port();
        AppRun.startStandIns();
    }

    @After
    public void tearDown() throws Exception {
        mLg.stop();
        mSamsung.stop();
        mSsdp.stop();
    }

    /**
     * Scans the list under its own lock. String.matches requires the whole entry to match, so
     * patterns add .* wherever extra text may follow.
     */
    private static boolean received(final List<String> kept, final String regex) throws InterruptedException {
        return AppRun.waitFor(() -> {
            synchronized (kept) {
                return kept.stream().anyMatch(k -> k.matches(regex));
            }
        });
    }

    /** Taps the device of this kind in the device list and returns what that starts, if anything. */
    private static Activity choose(Activity list, Class<? extends ZappingDevice> kind) throws Exception {
        List<ZappingDevice> devices = ZappingHelper.getInstance().getDevices();
        // Assumes exactly two devices, in the same order as the rows of layoutDevices. If the
        // first device is not of the wanted kind, row 1 is tapped.
        int index = kind.isInstance(devices.get(0)) ? 0 : 1;
        ((ViewGroup) list.findViewById(R.id.layoutDevices)).getChildAt(index).performClick();
        // The tap either starts another activity, such as the pairing popup, or finishes the list.
        // choose returns null in the second case.
        assertTrue(AppRun.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null || list.isFinishing()));
        return list.isFinishing() ? null : AppRun.next(list).get();
    }

    private static void pair(Activity pairing, String code) {
        ((EditText) pairing.findViewById(R.id.editTextPairingCode)).setText(code);
        pairing.findViewById(R.id.buttonConfirm).performClick();
    }

    /** Opens the device list from the settings' remotes entry and taps a device of this kind. */
    private static Activity chooseInSettings(MainActivity main, Class<? extends ZappingDevice> kind) throws Exception {
        main.findViewById(R.id.buttonSettings).performClick();
        assertTrue(AppRun.waitFor(() -> main.findViewById(R.id.listViewSettings) != null));
        ((ExpandableListView) main.findViewById(R.id.listViewSettings)).performItemClick(null, SettingsPhoneAdapter.ITEM_REMOTES, 0);
        Activity list = AppRun.next(main).get();
        assertTrue(list instanceof ZappingDeviceListActivity);
        return choose(list, kind);
    }

    private static Activity remote(MainActivity main) throws Exception {
        main.findViewById(R.id.buttonRemote).performClick();
        Activity remote = AppRun.next(main).get();
        assertTrue(remote instanceof RemoteActivity);
        return remote;
    }

    private static View logo(MainActivity main) throws Exception {
        main.displayScreen(ApplicationActionResponder.ScreenType.NOWONTV);
        assertTrue(AppRun.waitFor(() -> main.findViewById(R.id.gridView) != null
                && ((TwoWayGridView) main.findViewById(R.id.gridView)).getChildCount() == 5 + 2));
        // Child 3 is the second channel cell, after the two leading child views. Its logo_button
        // is the one tapped to zap.
        return ((TwoWayGridView) main.findViewById(R.id.gridView)).getChildAt(3).findViewById(R.id.logo_button);
    }

    @Test
    public void pairingPopupRotatedSendsOnlyTheCode() {
        // The ResultReceiver is built with a null handler, so onReceiveResult runs directly on the
        // thread that sends the result, and codes is filled before the assertion.
        final List<Integer> codes = new java.util.ArrayList<>();
        android.content.Intent intent = new android.content.Intent(RuntimeEnvironment.getApplication(), CodePairingActivity.class)
                .putExtra(CodePairingActivity.EXTRA_LAYOUT_ID, R.layout.activity_popup_lg_pairing)
                .putExtra(CodePairingActivity.EXTRA_RESULT_RECEIVER, new android.os.ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, android.os.Bundle resultData) {
                        codes.add(resultCode);
                    }
                });
        org.robolectric.android.controller.ActivityController<CodePairingActivity> popup =
                org.robolectric.Robolectric.buildActivity(CodePairingActivity.class, intent).setup();
        // recreate stands in for a rotation. After it, a single confirm must send exactly one
        // NO_ERROR code through the receiver carried in the intent.
        popup.recreate();
        pair(popup.get(), "123456");
        assertEquals(java.util.Arrays.asList(CodePairingActivity.NO_ERROR), codes);
    }

    @Test
    public void tvsFoundPairedDrivenAndZapped() throws Exception {
        final MainActivity main = (MainActivity) AppRun.launch().get();
        // chooseBouquet returns the settings list, and its lineups group is collapsed before
        // chooseInSettings clicks the remotes entry by position.
        AppRun.chooseBouquet(main, "tnt").collapseGroup(SettingsPhoneAdapter.ITEM_LINEUPS);
        assertTrue(AppRun.waitFor(() -> ZappingHelper.getInstance().getDevices().size() == 2));

        Activity pairing = chooseInSettings(main, LGZappingDevice.class);
        // The stub sets shownKey when the app asks to pair, and the right code is read back from
        // it below.
        assertTrue(pairing instanceof CodePairingActivity && mLg.shownKey != null);
        pair(pairing, "wrong");
        // Two seconds are passed after the wrong code, and no device may have become active.
        AppRun.pass(java.time.Duration.ofSeconds(2));
        assertTrue(ZappingHelper.getInstance().getActiveDevice() == null);
        pairing = chooseInSettings(main, LGZappingDevice.class);
        pair(pairing, mLg.shownKey);
        assertTrue(AppRun.waitFor(() -> ZappingHelper.getInstance().getActiveDevice() instanceof LGZappingDevice));

        Activity remote = remote(main);
        remote.findViewById(R.id.buttonRemotePower).performClick();
        remote.findViewById(R.id.buttonRemoteVolUp).performClick();
        // The two keys are polled separately, so each command only has to arrive at some point.
        assertTrue(received(mLg.commands, "HandleKeyInput value=1"));
        assertTrue(received(mLg.commands, "HandleKeyInput value=24"));
        logo(main).performClick();
        // The pattern allows any text before major=2 and other attributes after it.
        assertTrue(received(mLg.commands, "HandleChannelChange.* major=2( .*)?"));

        chooseInSettings(main, SamsungZappingDevice.class);
        assertTrue(AppRun.waitFor(() -> ZappingHelper.getInstance().getActiveDevice() instanceof SamsungZappingDevice));
        remote = remote(main);
        // The Samsung remote's power button has the id ButtonRemotePower, which differs from the
        // one used for the LG remote.
        remote.findViewById(R.id.ButtonRemotePower).performClick();
        remote.findViewById(R.id.buttonRemoteVolUp).performClick();
        assertTrue(received(mSamsung.keys, "KEY_POWEROFF"));
        assertTrue(received(mSamsung.keys, "KEY_VOLUP"));
        logo(main).performClick();
        // The channel number is expected as digit keys followed by enter, at the end of the keys
        // received so far.
        assertTrue(AppRun.waitFor(() -> String.join(",", mSamsung.keys).endsWith("KEY_2,KEY_ENTER")));

        // The LG TV was reset: the key kept for it is refused once, then forgotten, so the next
        // choice pairs anew.
        mLg.shownKey = null;
        // Once the Samsung device is active, the LGZappingDevice is expected to report
        // disconnected, and a direct connect then tries the stored key against the stub, whose key
        // is now cleared.
        final LGZappingDevice lg = (LGZappingDevice) ZappingHelper.getInstance().getDevices().stream()
                .filter(LGZappingDevice.class::isInstance).findFirst().get();
        assertTrue(AppRun.waitFor(() -> !lg.isConnected()));
        // A one-slot array lets the anonymous listener set a flag that the polling lambda can
        // read.
        final boolean[] refused = new boolean[1];
        lg.connect(new ZappingDevice.OnConnectListener() {
            @Override
            public void onConnectionSuccess(ZappingDevice device) {
            }

            @Override
            public void onConnectionFailure(ZappingDevice device) {
                refused[0] = true;
            }
        });
        assertTrue(AppRun.waitFor(() -> refused[0]));
        // Once the stored key is refused, choosing the LG device again must open the pairing popup
        // rather than connect.
        assertTrue(chooseInSettings(main, LGZappingDevice.class) instanceof CodePairingActivity);
    }
}
