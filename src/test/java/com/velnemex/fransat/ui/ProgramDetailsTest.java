package com.velnemex.fransat.ui;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jess.ui.TwoWayGridView;
import com.velnemex.fransat.AppRun;
import com.velnemex.fransat.R;
import com.velnemex.fransat.ui.popups.ProgramDetailsPopupActivity;
import com.velnemex.fransat.ui.popups.RediffusionsPopupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * A program of Now on TV opened in its details popup, then closed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class ProgramDetailsTest {

    @Test
    public void programDetailsOpenAndClose() throws Exception {
        AppRun.tonightAhead();
        AppRun.startStandIns();
        final MainActivity mMain = (MainActivity) AppRun.launch().get();
        final TwoWayGridView mGrid = (TwoWayGridView) mMain.findViewById(R.id.gridView);
        // Tonight is preselected while it is ahead.
        assertTrue(AppRun.waitFor(() -> mGrid.getChildCount() == 8
                && AppRun.screenText(mGrid.getChildAt(2)).toLowerCase().contains("le dernier train")));
        mGrid.getChildAt(2).performClick();
        AppRun.waitFor(() -> true);
        ActivityController<?> details = AppRun.next(mMain);
        final ProgramDetailsPopupActivity popup = (ProgramDetailsPopupActivity) details.get();
        final TextView summary = (TextView) popup.findViewById(R.id.textViewSummary);
        assertTrue(AppRun.waitFor(() -> summary.getText().toString().startsWith("Un inspecteur")));
        assertTrue(AppRun.waitFor(() -> popup.findViewById(R.id.buttonNextAirings).getVisibility() == View.VISIBLE));
        String text = AppRun.screenText(popup.getWindow().getDecorView());
        assertTrue(text, text.contains("LE DERNIER TRAIN"));
        assertTrue(text, text.contains("21:00") || text.contains("17:00"));
        assertTrue(text, text.contains("Jean Dupont (L'inspecteur)"));
        assertTrue(text, text.contains("Réalisation : Paul Lefèvre"));

        popup.findViewById(R.id.buttonNextAirings).performClick();
        ActivityController<?> reruns = AppRun.next(popup);
        assertTrue(reruns.get() instanceof RediffusionsPopupActivity);
        assertTrue(((ListView) reruns.get().findViewById(R.id.listViewAirings)).getCount() >= 6);

        popup.findViewById(R.id.imageButtonClose).performClick();
        assertTrue(popup.isFinishing());
    }
}
