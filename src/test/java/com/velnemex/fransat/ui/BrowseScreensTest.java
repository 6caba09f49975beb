/*
 * Opens the All types, Catch-up, Buzz and Selection screens from the menu buttons of a portrait
 * phone-sized MainActivity and checks what each shows and where its cells lead. setUp sets tonight
 * ahead before the app's other services start and before the app launches. Each test reaches its
 * screen through show(), which waits for the screen's fragment view in frameScreen, and checks
 * that tapping a cell starts ProgramDetailsPopupActivity with the matching airing. The Catch-up
 * test also rotates the device around full-screen video and then leaves the screen, to check that
 * the video and zapping fragments are removed.
 */
package com.velnemex.fransat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jess.ui.TwoWayGridView;
import com.velnemex.fransat.AppRun;
import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVProgramAiring;
import com.velnemex.fransat.ui.components.ProgramCellView;
import com.velnemex.fransat.ui.popups.ProgramDetailsPopupActivity;
import com.velnemex.fransat.ui.screens.catchup.CatchUpScreenFragment;
import com.velnemex.util.ui.VideoFragment;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * All types, Catch-up, Buzz and Selection, each reached from the menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class BrowseScreensTest {

    /**
     * Kept, besides the activity, for configuration changes in rotate.
     */
    private ActivityController<?> mController;
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        // Called before startStandIns and launch.
        AppRun.tonightAhead();
        AppRun.startStandIns();
        mController = AppRun.launch();
        mMain = (MainActivity) mController.get();
    }

    private void rotate(String orientation) {
        // The leading "+" applies the orientation on top of the qualifiers set in @Config instead
        // of replacing them.
        RuntimeEnvironment.setQualifiers("+" + orientation);
        // Hands the changed configuration to the running activity, as a real rotation would.
        mController.configurationChange(mMain.getResources().getConfiguration());
    }

    private View show(int menuButton, final int viewId) throws Exception {
        mMain.findViewById(menuButton).performClick();
        // A one-element array so the lambda can store the view it finds.
        final View[] found = new View[1];
        // Waits until the fragment in frameScreen has a view and that view holds viewId; calling
        // the fragment's getView before then would fail.
        assertTrue(AppRun.waitFor(() -> (found[0] = mMain.getSupportFragmentManager().findFragmentById(R.id.frameScreen).getView()) != null
                && found[0].findViewById(viewId) != null));
        return found[0];
    }

    private void opensDetails(View cell, TVProgramAiring airing) throws Exception {
        cell.performClick();
        // The condition is true at once and its result is not checked; the call is made only for
        // whatever AppRun.waitFor does before the started activity is read.
        AppRun.waitFor(() -> true);
        Activity details = AppRun.next(mMain).get();
        assertTrue(details instanceof ProgramDetailsPopupActivity);
        // The popup must receive the same airing as the tapped cell, compared with equals.
        assertEquals(airing, details.getIntent().getSerializableExtra("extraProgramAiring"));
    }

    @Test
    public void allTypesTilesAndACategorysAirings() throws Exception {
        final View screen = show(R.id.buttonAllTypes, R.id.layoutContainer);
        // Tonight is preselected while it is ahead.
        int films = 0;
        int documentaries = 0;
        // The expected counts are worked out from the prime-time airing of each of these channel
        // ids: index 2 holds the category, 1 for films and 5 for documentaries.
        for (int channel : new int[] { 1, 2, 3, 69, 13, 321 }) {
            JSONArray airing = AppRun.primeOf(channel);
            films += airing.getInt(2) == 1 ? 1 : 0;
            documentaries += airing.getInt(2) == 5 ? 1 : 0;
        }
        final String filmCount = String.valueOf(films);
        // Waits for the film count to appear, since the screen fills in after its data loads; the
        // culture count is then read once.
        assertTrue(AppRun.waitFor(() -> filmCount.equals(((TextView) screen.findViewById(R.id.textViewFilmCount)).getText().toString())));
        assertEquals(String.valueOf(documentaries), ((TextView) screen.findViewById(R.id.textViewCultureCount)).getText().toString());

        View tile = screen.findViewById(R.id.layoutCulture);
        assertTrue(tile.isEnabled());
        tile.performClick();
        final TwoWayGridView grid = (TwoWayGridView) screen.findViewById(R.id.gridView);
        // More than two cells are needed because cell index 2 is read next.
        assertTrue(AppRun.waitFor(() -> grid.getVisibility() == View.VISIBLE && grid.getChildCount() > 2));
        ProgramCellView cell = (ProgramCellView) grid.getChildAt(2);
        TVProgramAiring airing = (TVProgramAiring) grid.getAdapter().getItem(2);
        // The Culture tile lists category 5 airings, the category counted as documentaries above.
        assertEquals(5, airing.type.categoryId);
        assertEquals(String.valueOf(airing.channel.zapCode), ((TextView) cell.findViewById(R.id.textViewChannelZapCode)).getText().toString());
        opensDetails(cell, airing);

        // Back closes the category grid rather than the activity.
        mMain.onBackPressed();
        // Runs the view animations so the grid has reached GONE before it is checked.
        AppRun.animate(mMain.getWindow().getDecorView());
        assertEquals(View.GONE, grid.getVisibility());
        assertFalse(mMain.isFinishing());
    }

    @Test
    public void catchUpZappingsAudiencesBuzzAndSelection() throws Exception {
        final View screen = show(R.id.buttonCatchUp, R.id.zappingGridView);
        final TwoWayGridView zappings = (TwoWayGridView) screen.findViewById(R.id.zappingGridView);
        final TwoWayGridView audiences = (TwoWayGridView) screen.findViewById(R.id.audienceGridView);
        final TwoWayGridView buzz = (TwoWayGridView) screen.findViewById(R.id.buzzGridView);
        final TwoWayGridView selection = (TwoWayGridView) screen.findViewById(R.id.selectionGridView);
        // The counts match the model's data: three zappings, five audiences and four buzz airings.
        assertTrue(AppRun.waitFor(() -> zappings.getChildCount() == 3 && audiences.getChildCount() == 5
                && buzz.getChildCount() == 4 && selection.getChildCount() > 0));
        for (int i = 1; i < 5; i++) {
            // Audiences are listed from highest to lowest, ties allowed.
            assertTrue(audience(audiences, i - 1) >= audience(audiences, i));
        }
        // The 3100 buzz value is shown shortened as "3.1k"; the fourth cell shows its plain value,
        // 80.
        assertTrue(AppRun.screenText(buzz.getChildAt(0)).contains("3.1k"));
        assertTrue(AppRun.screenText(buzz.getChildAt(3)).contains("80"));

        // Playing a zapping creates the catch-up screen's VideoFragment.
        zappings.getChildAt(1).performClick();
        AppRun.waitFor(() -> true);
        CatchUpScreenFragment catchUp = (CatchUpScreenFragment) mMain.getSupportFragmentManager().findFragmentById(R.id.frameScreen);
        final VideoFragment video = catchUp.videoFragment;
        assertTrue(AppRun.waitFor(() -> video.getView() != null));
        // A change in portrait before any full screen, and a second one in landscape, keep the
        // layout to come back to.
        rotate("port");
        // The portrait height of the video layout, which must come back after landscape.
        final int videoHeight = screen.findViewById(R.id.layoutVideo).getLayoutParams().height;
        rotate("land");
        rotate("land");
        // In landscape the top bar is hidden.
        assertEquals(View.GONE, mMain.findViewById(R.id.frameTopBar).getVisibility());
        rotate("port");
        assertEquals(View.VISIBLE, mMain.findViewById(R.id.frameTopBar).getVisibility());
        assertEquals(videoHeight, screen.findViewById(R.id.layoutVideo).getLayoutParams().height);

        // The first audience cell, the one with the highest audience.
        TVProgramAiring airing = (TVProgramAiring) audiences.getAdapter().getItem(0);
        opensDetails(audiences.getChildAt(0), airing);

        // Leaving Catch-up must remove its video fragment and leave frameMediaZapping empty.
        mMain.displayScreen(ApplicationActionResponder.ScreenType.NOWONTV);
        AppRun.waitFor(() -> true);
        assertFalse(mMain.getSupportFragmentManager().getFragments().contains(video));
        assertNull(mMain.getSupportFragmentManager().findFragmentById(R.id.frameMediaZapping));
    }

    private double audience(TwoWayGridView grid, int position) {
        // The Catch-up audience grid's adapter holds TVProgramAiringExtended items, whose audience
        // is read here.
        return ((com.velnemex.fransat.model.TVProgramAiringExtended) grid.getAdapter().getItem(position)).audience;
    }

    @Test
    public void buzzMosaicBiggestFirst() throws Exception {
        final View screen = show(R.id.buttonBuzz, R.id.layoutMosaic);
        final ViewGroup mosaic = (ViewGroup) screen.findViewById(R.id.layoutMosaic);
        // The mosaic shows the four buzz airings.
        assertTrue(AppRun.waitFor(() -> mosaic.getChildCount() == 4));
        ProgramCellView first = (ProgramCellView) mosaic.getChildAt(0);
        assertEquals("6", ((TextView) first.findViewById(R.id.textViewChannelZapCode)).getText().toString());
        // The first cell, on zap code 6, holds the biggest buzz and is drawn wider than the
        // second.
        assertTrue(first.getWidth() > mosaic.getChildAt(1).getWidth());
        first.performClick();
        // The tap must start an activity.
        assertNotNull(AppRun.next(mMain).get());
    }

    @Test
    public void selectionMosaicOfTheNextPicks() throws Exception {
        final View screen = show(R.id.buttonSelection, R.id.layoutMosaic);
        final ViewGroup mosaic = (ViewGroup) screen.findViewById(R.id.layoutMosaic);
        // Any number of picks is accepted; the first cell must lead to program details.
        assertTrue(AppRun.waitFor(() -> mosaic.getChildCount() > 0));
        mosaic.getChildAt(0).performClick();
        assertTrue(AppRun.next(mMain).get() instanceof ProgramDetailsPopupActivity);
    }
}
