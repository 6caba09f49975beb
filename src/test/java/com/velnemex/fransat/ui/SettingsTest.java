/*
 * Checks, on the phone layout, that choosing the tnt bouquet through AppRun.chooseBouquet takes
 * effect. The choice must be stored in SettingsHelper, turn the ZappingHelper singleton into a
 * TNTZappingHelper, and make Now on TV list that bouquet's channels.
 */
package com.velnemex.fransat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jess.ui.TwoWayGridView;
import com.velnemex.fransat.AppRun;
import com.velnemex.fransat.R;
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
        AppRun.chooseBouquet(main, "tnt");
        assertEquals("tnt", SettingsHelper.getInstance().getBouquetID());
        assertTrue(ZappingHelper.getInstance() instanceof TNTZappingHelper);

        main.displayScreen(ApplicationActionResponder.ScreenType.NOWONTV);
        // Expects five channel cells plus the two child views the grid holds before the first
        // channel. The same offset of 2 appears in StartTest's cell helpers.
        assertTrue(AppRun.waitFor(() -> main.findViewById(R.id.gridView) != null
                && ((TwoWayGridView) main.findViewById(R.id.gridView)).getChildCount() == 5 + 2));
    }
}
