package com.velnemex.fransat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.jess.ui.TwoWayGridView;
import com.velnemex.fransat.AppRun;
import com.velnemex.fransat.R;
import com.velnemex.fransat.ui.screens.settings.SettingsPhoneAdapter;
import com.velnemex.fransat.util.SettingsHelper;
import com.velnemex.fransat.util.zapping.ZappingHelper;
import com.velnemex.fransat.util.zapping.tnt.TNTZappingHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The settings list on the phone: choosing another bouquet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class SettingsTest {

    @Test
    public void choosingTntKeepsItAndShowsItsChannels() throws Exception {
        AppRun.startStandIns();
        final MainActivity main = (MainActivity) AppRun.launch().get();
        main.findViewById(R.id.buttonSettings).performClick();
        assertTrue(AppRun.waitFor(() -> main.findViewById(R.id.listViewSettings) != null));
        ExpandableListView settings = (ExpandableListView) main.findViewById(R.id.listViewSettings);
        settings.expandGroup(SettingsPhoneAdapter.ITEM_LINEUPS);
        final View[] tnt = new View[1];
        assertTrue(AppRun.waitFor(() -> {
            ViewGroup lineups = (ViewGroup) main.findViewById(R.id.layoutLineups);
            for (int i = 0; lineups != null && i < lineups.getChildCount(); i++) {
                if ("tnt".equals(((TextView) lineups.getChildAt(i).findViewById(R.id.textViewName)).getText().toString())) {
                    tnt[0] = lineups.getChildAt(i);
                }
            }
            return tnt[0] != null;
        }));
        tnt[0].performClick();
        AppRun.pass(java.time.Duration.ofSeconds(2));
        assertEquals("tnt", SettingsHelper.getInstance().getBouquetID());
        assertTrue(ZappingHelper.getInstance() instanceof TNTZappingHelper);

        main.displayScreen(ApplicationActionResponder.ScreenType.NOWONTV);
        assertTrue(AppRun.waitFor(() -> main.findViewById(R.id.gridView) != null
                && ((TwoWayGridView) main.findViewById(R.id.gridView)).getChildCount() == 5 + 2));
    }
}
