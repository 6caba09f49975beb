package com.velnemex.fransat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.jess.ui.TwoWayGridView;
import com.velnemex.fransat.AppRun;
import com.velnemex.fransat.R;
import com.velnemex.fransat.ui.screens.live.LiveActivity;
import com.velnemex.fransat.ui.screens.nowontv.NowOnTVScreenFragment;
import com.velnemex.fransat.util.ConnectivityLostPopup;
import com.velnemex.fransat.util.FavoritesHelper;
import com.velnemex.fransat.util.TimeHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;


/**
 * The start as a user sees it: the top bar, the menu and Now on TV from the stand-in, then the
 * program details, the live stream and the connectivity popup.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class StartTest {

    /**
     * Set only by launch, as mGrid is, so they stay null in a test that does not call it.
     */
    private MainActivity mMain;
    private TwoWayGridView mGrid;

    @Before
    public void setUp() throws Exception {
        AppRun.tonightAhead();
        AppRun.startStandIns();
    }

    private void launch(final int cells) throws Exception {
        mMain = (MainActivity) AppRun.launch().get();
        mGrid = (TwoWayGridView) mMain.findViewById(R.id.gridView);
        // launch(6), for example, waits for 8 child views: two leading views and then six channel
        // cells.
        assertTrue(AppRun.waitFor(() -> mGrid.getChildCount() == cells + 2 && mGrid.getVisibility() == View.VISIBLE));
    }

    private String cellText(int cell) {
        return AppRun.screenText(mGrid.getChildAt(cell + 2)).toLowerCase();
    }

    private TextView cellView(int cell, int id) {
        return (TextView) mGrid.getChildAt(cell + 2).findViewById(id);
    }

    private void showTab(int buttonId, final String tf1Title) throws Exception {
        mMain.findViewById(buttonId).performClick();
        // The 8 means six channels plus the two leading views, so showTab assumes the unfiltered
        // grid. It then waits until the first channel's text contains the title expected for the
        // tab.
        assertTrue(tf1Title, AppRun.waitFor(() -> mGrid.getChildCount() == 8 && cellText(0).contains(tf1Title.toLowerCase())));
    }

    @Test
    public void startShowsTopBarMenuAndNowOnTV() throws Exception {
        launch(6);
        assertEquals(View.VISIBLE, mMain.findViewById(R.id.buttonMenu).getVisibility());
        assertEquals(View.VISIBLE, mMain.findViewById(R.id.buttonLiveStream).getVisibility());
        assertNotNull(mMain.findViewById(R.id.buttonNowOnTV));
        // Tonight is preselected while it is ahead.
        assertTrue(cellText(0).contains(AppRun.primeOf(1).getString(5).toLowerCase()));
        assertTrue(cellText(5).contains(AppRun.primeOf(321).getString(5).toLowerCase()));
        assertEquals("14", cellView(5, R.id.textViewChannelZapCode).getText().toString());
    }

    @Test
    public void splashGoneEarlyStartsNothing() throws Exception {
        // The splash screen is set up and then paused, stopped and destroyed at once. Four seconds
        // are then passed, so any delayed start would have run, and no started activity may be
        // recorded.
        ActivityController<SplashScreenActivity> splash = org.robolectric.Robolectric.buildActivity(SplashScreenActivity.class).setup();
        splash.pause().stop().destroy();
        AppRun.pass(java.time.Duration.ofSeconds(4));
        assertEquals(null, shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void nowOnTVTabs() throws Exception {
        launch(6);
        long now = TimeHelper.now();
        long nextStart = now;
        while (AppRun.titleAt(1, nextStart).equals(AppRun.titleAt(1, now))) {
            nextStart += 60;
        }
        showTab(R.id.buttonNext, AppRun.titleAt(1, nextStart));
        showTab(R.id.buttonTonight, "Le Dernier Train");
        showTab(R.id.buttonLateNight, "Sept à huit");
        // Going back to Now last checks the first tab again after switching away from it.
        showTab(R.id.buttonNow, AppRun.titleAt(1, now));
    }

    @Test
    public void favouritesFilter() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Favourites are stored and enabled before launch so that the first load is already
        // filtered, leaving the grid with two channel cells.
        FavoritesHelper.refreshFavorite(context, "2");
        FavoritesHelper.refreshFavorite(context, "13");
        FavoritesHelper.enableFavorites(context);
        launch(2);
        assertEquals("2", cellView(0, R.id.textViewChannelZapCode).getText().toString());
        assertEquals("France 2", cellView(0, R.id.logo_title).getText().toString());
        assertEquals("6", cellView(1, R.id.textViewChannelZapCode).getText().toString());
        assertEquals("M6", cellView(1, R.id.logo_title).getText().toString());
    }

    @Test
    public void menuOpensClosesAndShowsNowOnTV() throws Exception {
        launch(6);
        DrawerLayout drawer = (DrawerLayout) mMain.findViewById(R.id.drawerLayout);
        mMain.findViewById(R.id.buttonMenu).performClick();
        // animate runs the drawer's pending animation so that isDrawerOpen reflects the click.
        // Each click on the menu button toggles the drawer.
        AppRun.animate(mMain.getWindow().getDecorView());
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        mMain.findViewById(R.id.buttonMenu).performClick();
        AppRun.animate(mMain.getWindow().getDecorView());
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        mMain.findViewById(R.id.buttonMenu).performClick();
        AppRun.animate(mMain.getWindow().getDecorView());
        Object before = mMain.getSupportFragmentManager().findFragmentById(R.id.frameScreen);
        mMain.findViewById(R.id.buttonNowOnTV).performClick();
        AppRun.animate(mMain.getWindow().getDecorView());
        Object after = mMain.getSupportFragmentManager().findFragmentById(R.id.frameScreen);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        assertTrue(after instanceof NowOnTVScreenFragment);
        // Compares instances by identity, so Now on TV must put a new fragment in the frame even
        // when it was already showing.
        assertTrue(after != before);
    }

    @Test
    public void liveButtonPlaysTheClip() throws Exception {
        launch(6);
        mMain.findViewById(R.id.buttonLiveStream).performClick();
        final LiveActivity live = (LiveActivity) AppRun.next(mMain).get();
        final VideoView video = (VideoView) live.findViewById(R.id.videoViewMedia);
        // The video URI is set only after LiveActivity starts. It must end with the raw resource's
        // id.
        assertTrue(AppRun.waitFor(() -> shadowOf(video).getVideoURIString() != null));
        assertTrue(shadowOf(video).getVideoURIString().endsWith("/" + R.raw.live));
        assertEquals(0x7f0c0001, R.raw.live);
        // read() returns -1 only at the end of the stream, so this checks that the raw clip has at
        // least one byte.
        assertTrue(live.getResources().openRawResource(R.raw.live).read() >= 0);
    }
}
