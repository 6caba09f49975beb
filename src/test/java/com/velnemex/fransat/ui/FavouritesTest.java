/*
 * Robolectric test of the favourite channels as seen through the settings screen and Now on TV. It
 * opens the favourites popup from the lineups group of the settings list and picks two channels,
 * which the popup title counts. Now on TV must then hold fewer cells. A second visit to the popup
 * turns the favourites switch off, and Now on TV must then grow back. The steps share one launched
 * main activity, so their order matters: the second check depends on the favourites saved in the
 * first.
 */
package com.velnemex.fransat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.jess.ui.TwoWayGridView;
import com.velnemex.fransat.AppRun;
import com.velnemex.fransat.R;
import com.velnemex.fransat.ui.screens.settings.SettingsPhoneAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The favourite channels, chosen in their popup from the settings: Now on TV shows them only until
 * the favourites switch is turned off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class FavouritesTest {

    @Test
    public void favouriteChannelsOnlyInNowOnTV() throws Exception {
        AppRun.startStandIns();
        final MainActivity main = (MainActivity) AppRun.launch().get();
        main.findViewById(R.id.buttonSettings).performClick();
        assertTrue(AppRun.waitFor(() -> main.findViewById(R.id.listViewSettings) != null));
        ((ExpandableListView) main.findViewById(R.id.listViewSettings)).expandGroup(SettingsPhoneAdapter.ITEM_LINEUPS);
        assertTrue(AppRun.waitFor(() -> main.findViewById(R.id.buttonManageFavorites) != null));
        main.findViewById(R.id.buttonManageFavorites).performClick();
        Activity popup = AppRun.next(main).get();
        final TwoWayGridView channels = (TwoWayGridView) popup.findViewById(R.id.gridView);
        // The wait returns only when the popup's grid has the expected number of children, so the
        // item clicks below find their views.
        assertTrue(AppRun.waitFor(() -> channels.getChildCount() == 6 + 1));
        // Positions 1 and 4 are clicked with their own child views. The title then counts the two
        // picks, proving each click added one favourite.
        channels.performItemClick(channels.getChildAt(1), 1, 0);
        channels.performItemClick(channels.getChildAt(4), 4, 0);
        assertEquals("2 chaînes favorites", ((TextView) popup.findViewById(R.id.textViewTitle)).getText().toString());
        // Closing the popup before switching screens lets Now on TV read the favourites just
        // chosen.
        popup.findViewById(R.id.imageButtonClose).performClick();

        main.displayScreen(ApplicationActionResponder.ScreenType.NOWONTV);
        // With two favourites the grid is expected to hold 2 + 2 children.
        assertTrue(AppRun.waitFor(() -> main.findViewById(R.id.gridView) != null
                && ((TwoWayGridView) main.findViewById(R.id.gridView)).getChildCount() == 2 + 2));

        main.findViewById(R.id.buttonSettings).performClick();
        assertTrue(AppRun.waitFor(() -> main.findViewById(R.id.listViewSettings) != null));
        ((ExpandableListView) main.findViewById(R.id.listViewSettings)).expandGroup(SettingsPhoneAdapter.ITEM_LINEUPS);
        assertTrue(AppRun.waitFor(() -> main.findViewById(R.id.buttonManageFavorites) != null));
        main.findViewById(R.id.buttonManageFavorites).performClick();
        // btnActive toggles favourites-only display; it is clicked once here, after the first pass
        // left it on.
        AppRun.next(main).get().findViewById(R.id.btnActive).performClick();
        main.displayScreen(ApplicationActionResponder.ScreenType.NOWONTV);
        // With favourites off, the grid is expected to be four children larger than in the
        // filtered check.
        assertTrue(AppRun.waitFor(() -> main.findViewById(R.id.gridView) != null
                && ((TwoWayGridView) main.findViewById(R.id.gridView)).getChildCount() == 6 + 2));
    }
}
