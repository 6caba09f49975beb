package com.velnemex.fransat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jess.ui.TwoWayGridView;
import com.velnemex.fransat.AppRun;
import com.velnemex.fransat.R;
import com.velnemex.fransat.ui.popups.ActorsDirectorsPopupActivity;
import com.velnemex.fransat.ui.popups.ProgramDetailsPopupActivity;
import com.velnemex.fransat.ui.screens.search.SearchScreenFragment;
import com.velnemex.fransat.ui.screens.tvshow.EpisodeDetailsPopupActivity;
import com.velnemex.fransat.ui.screens.tvshow.TVShowDetailsPopupActivity;
import com.velnemex.fransat.ui.screens.tvshow.TVShowEpisodesPopupActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Search from the menu and from the casting, and the TV shows screen down to an episode's
 * broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class SearchAndTVShowsTest {

    /**
     * Launched anew in setUp for every test; each helper reads its views from this activity.
     */
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        AppRun.startStandIns();
        mMain = (MainActivity) AppRun.launch().get();
    }

    private TwoWayGridView grid(Activity activity, int id) {
        return (TwoWayGridView) activity.findViewById(id);
    }

    private void searchFromMenu(String query) throws Exception {
        EditText field = (EditText) mMain.findViewById(R.id.editTextSearch);
        field.setText(query);
        // IME_ACTION_SEARCH fires the field's editor-action listener the same way the keyboard's
        // search key would. The waitFor that follows gets a condition that holds at once, so
        // results are not awaited here; waitForResults does that.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppRun.waitFor(() -> true);
    }

    /** Waits until each section shows its results, or its no-result label for 0. */
    private void waitForResults(final int channels, final int airings, final int series) throws Exception {
        // All four conditions are checked together in one poll, so a section still showing the
        // previous query's count keeps it waiting. For example, (1, 3, 0) waits for one channel
        // cell, three airing cells and the series no-result label.
        assertTrue(AppRun.waitFor(() -> mMain.getSupportFragmentManager().findFragmentById(R.id.frameScreen) instanceof SearchScreenFragment
                && shows(R.id.channelsGridView, R.id.channelsNoResult, channels)
                && shows(R.id.airingsGridView, R.id.airingsNoResult, airings)
                && shows(R.id.seriesGridView, R.id.seriesNoResult, series)));
    }

    /**
     * For a count of 0, only the label's visibility is checked and the grid is ignored. Otherwise
     * the grid must be visible and hold exactly count child views.
     */
    private boolean shows(int gridId, int noResultId, int count) {
        if (count == 0) {
            return mMain.findViewById(noResultId).getVisibility() == View.VISIBLE;
        }
        return grid(mMain, gridId).getVisibility() == View.VISIBLE && grid(mMain, gridId).getChildCount() == count;
    }

    @Test
    public void menuSearchFindsChannelsAiringsAndSeriesOnce() throws Exception {
        searchFromMenu("En");
        // A two-letter query is expected to leave the frame on something other than
        // SearchScreenFragment.
        assertTrue(!(mMain.getSupportFragmentManager().findFragmentById(R.id.frameScreen) instanceof SearchScreenFragment));
        searchFromMenu("enquêtes");
        waitForResults(0, 6, 1);
        searchFromMenu("France 2");
        waitForResults(1, 3, 0);
        // The first query is repeated after a different one, so the series grid must still hold
        // exactly one cell. That shows results are replaced, not appended. The sleep and the extra
        // waitFor then check the count again after any late delivery.
        searchFromMenu("enquêtes");
        waitForResults(0, 6, 1);
        Thread.sleep(500);
        AppRun.waitFor(() -> true);
        assertEquals(1, grid(mMain, R.id.seriesGridView).getChildCount());

        // An airing cell opens ProgramDetailsPopupActivity, and a series cell opens
        // TVShowDetailsPopupActivity showing the series title.
        grid(mMain, R.id.airingsGridView).getChildAt(0).performClick();
        AppRun.waitFor(() -> true);
        Activity details = AppRun.next(mMain).get();
        assertTrue(details instanceof ProgramDetailsPopupActivity);
        grid(mMain, R.id.seriesGridView).getChildAt(0).performClick();
        Activity series = AppRun.next(mMain).get();
        assertTrue(series instanceof TVShowDetailsPopupActivity);
        assertEquals("LES ENQUÊTES DU MIDI", ((TextView) series.findViewById(R.id.textViewTitle)).getText().toString());
    }

    @Test
    public void castingNameStartsItsSearch() throws Exception {
        // Builds the intent the casting popup expects: an extraActors list with two names and an
        // extraTitle. setup() then runs the popup through create, start and resume.
        Intent intent = new Intent(mMain, ActorsDirectorsPopupActivity.class);
        intent.putStringArrayListExtra("extraActors", new ArrayList<>(Arrays.asList("Jean Dupont", "Paul Lefèvre")));
        intent.putExtra("extraTitle", "Le Dernier Train");
        Activity cast = Robolectric.buildActivity(ActorsDirectorsPopupActivity.class, intent).setup().get();
        ListView list = (ListView) cast.findViewById(R.id.actorsList);
        assertEquals(2, list.getCount());
        // Clicks row 0 using a freshly made row view. Robolectric only records the MainActivity
        // start, so the test delivers that intent to the running main activity by hand through
        // onNewIntent.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent started = org.robolectric.Shadows.shadowOf(cast).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        mMain.onNewIntent(started);
        // The airing count is written as the sum 3 + 6, so nine cells are expected, with no
        // channels and no series.
        waitForResults(0, 3 + 6, 0);
    }

    @Test
    public void tvShowsDownToAnEpisodesBroadcast() throws Exception {
        // displayScreen swaps the frame to the TV shows screen, whose grid is expected to fill
        // with two shows.
        mMain.displayScreen(ApplicationActionResponder.ScreenType.TVSHOWS);
        assertTrue(AppRun.waitFor(() -> grid(mMain, R.id.gridView) != null && grid(mMain, R.id.gridView).getChildCount() == 2));
        grid(mMain, R.id.gridView).getChildAt(0).performClick();
        final Activity series = AppRun.next(mMain).get();
        // The next airing date, photos and videos views become visible only after their data
        // arrives, so they are polled rather than asserted once.
        assertTrue(AppRun.waitFor(() -> series.findViewById(R.id.layoutNextAiringDate).getVisibility() == View.VISIBLE
                && series.findViewById(R.id.buttonPhotos).getVisibility() == View.VISIBLE
                && series.findViewById(R.id.buttonVideos).getVisibility() == View.VISIBLE));
        // screenText gathers the text of the popup's whole view tree. Passing it as the assertion
        // message shows what was on screen if the check fails.
        String text = AppRun.screenText(series.getWindow().getDecorView());
        assertTrue(text, text.contains("Le commissaire Morel enquête à Marseille."));
        assertTrue(text, text.contains("13:00"));

        series.findViewById(R.id.buttonEpisodes).performClick();
        final Activity episodes = AppRun.next(series).get();
        assertTrue(episodes instanceof TVShowEpisodesPopupActivity);
        // A lambda may capture only effectively final locals, so a two-slot array lets the poll
        // hand out the grids it finds. Each season is a child of root with its own saisonGridView:
        // the first season has two episodes and the second has one.
        final TwoWayGridView[] seasons = new TwoWayGridView[2];
        assertTrue(AppRun.waitFor(() -> {
            View root = episodes.findViewById(R.id.root);
            seasons[0] = (TwoWayGridView) ((android.view.ViewGroup) root).getChildAt(0).findViewById(R.id.saisonGridView);
            seasons[1] = (TwoWayGridView) ((android.view.ViewGroup) root).getChildAt(1).findViewById(R.id.saisonGridView);
            return seasons[0].getChildCount() == 2 && seasons[1].getChildCount() == 1;
        }));
        // Opens the first season's second episode, whose subtitle is checked below.
        seasons[0].getChildAt(1).performClick();
        final Activity episode = AppRun.next(episodes).get();
        assertTrue(episode instanceof EpisodeDetailsPopupActivity);
        assertEquals("Le port", ((TextView) episode.findViewById(R.id.textViewEpisodeSubtitle)).getText().toString());
        // The next-diffusion row appears only once a broadcast is found; clicking it opens the
        // program details popup.
        assertTrue(AppRun.waitFor(() -> episode.findViewById(R.id.relativeLayoutNextDiffusion).getVisibility() == View.VISIBLE));
        episode.findViewById(R.id.relativeLayoutNextDiffusion).performClick();
        assertTrue(AppRun.next(episode).get() instanceof ProgramDetailsPopupActivity);
    }
}
