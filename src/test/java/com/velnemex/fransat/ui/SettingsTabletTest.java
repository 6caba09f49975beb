package com.velnemex.fransat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnemex.fransat.AppRun;
import com.velnemex.fransat.R;
import com.velnemex.fransat.ui.popups.PVRLoginPopupActivity;
import com.velnemex.fransat.ui.screens.settings.AboutPopupActivity;
import com.velnemex.fransat.util.free.FreeHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.FreeBoxServer;

/**
 * The settings' tablet form: the Free box login (a wrong password refused, the right one kept)
 * and the about popup with its TDF part, which the config turns on here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class SettingsTabletTest {

    /**
     * A new stub is made for every test and stopped in tearDown, which releases its port.
     */
    private FreeBoxServer mBox;

    @Before
    public void setUp() throws Exception {
        mBox = new FreeBoxServer("abonne@free.fr", "secret");
        // BOX_PORT is a static field, so it has to be set before launch for the app to reach the
        // stub.
        FreeHelper.BOX_PORT = mBox.port();
        AppRun.startStandIns();
        AppRun.sData.data.getJSONObject("config").getJSONObject("fingerprint").getJSONObject("tdf").put("enabled", true);
    }

    @After
    public void tearDown() {
        mBox.stop();
    }

    @Test
    public void freeBoxLoginAndAbout() throws Exception {
        final MainActivity main = (MainActivity) AppRun.launch().get();
        main.findViewById(R.id.buttonSettings).performClick();
        assertTrue(AppRun.waitFor(() -> main.findViewById(R.id.frameStb) != null));
        main.findViewById(R.id.frameStb).performClick();
        final Activity popup = AppRun.next(main).get();
        assertTrue(popup instanceof PVRLoginPopupActivity);
        // A wrong password keeps the popup open and raises an alert dialog, whose message is
        // compared below.
        AppRun.freeBoxLogin(popup, "faux");
        assertTrue(AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals("Connexion impossible : vérifiez vos identifiants.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        AppRun.freeBoxLogin(popup, "secret");
        // The popup finishes only once the right password is accepted.
        assertTrue(AppRun.waitFor(popup::isFinishing));
        assertTrue(FreeHelper.getInstance().isConnected());
        // Robolectric does not deliver activity results by itself. The test therefore returns
        // RESULT_LOGGED_IN for the intent main started for a result, and the tile's icon then
        // switches to the connected drawable.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                PVRLoginPopupActivity.RESULT_LOGGED_IN, new Intent());
        ImageView stb = (ImageView) main.findViewById(R.id.frameStb).findViewById(R.id.imageView);
        assertEquals(R.drawable.tablet_settings_icone_decodeur_on, shadowOf(stb.getDrawable()).getCreatedFromResId());

        main.findViewById(R.id.frameAbout).performClick();
        Activity about = AppRun.next(main).get();
        assertTrue(about instanceof AboutPopupActivity);
        assertEquals("vers. 1.2.1", ((TextView) about.findViewById(R.id.textViewVersion)).getText().toString());
        // textViewTDF is visible only because setUp switched the tdf flag on.
        assertEquals(View.VISIBLE, about.findViewById(R.id.textViewTDF).getVisibility());
    }
}
