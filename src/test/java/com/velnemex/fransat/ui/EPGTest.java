package com.velnemex.fransat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnemex.fransat.AppRun;
import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVProgramAiring;
import com.velnemex.fransat.ui.popups.ProgramDetailsPopupActivity;
import com.velnemex.fransat.ui.screens.epg.EPGEmptyProgramInfo;
import com.velnemex.fransat.util.FavoritesHelper;
import com.velnemex.fransat.util.TimeHelper;
import com.velnemex.util.ui.epg.EPGView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The program grid: today with the now line, the Now, Tonight and day buttons, the channel and
 * hour lists following the grid, a tap on a program.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class EPGTest {

    private MainActivity mMain;
    /**
     * Null until open() finds the grid; titles() and the tests read it after that.
     */
    private EPGView mGrid;

    @Before
    public void setUp() throws Exception {
        AppRun.startStandIns();
    }

    private void open() throws Exception {
        mMain = (MainActivity) AppRun.launch().get();
        mMain.findViewById(R.id.buttonEPG).performClick();
        // The grid is looked up and stored inside the wait condition. Because of the &&
        // short-circuit, titles() only runs once the lookup is non-null, and the wait succeeds
        // only when at least one visible title is on screen.
        assertTrue(AppRun.waitFor(() -> (mGrid = (EPGView) mMain.findViewById(R.id.epgView)) != null && !titles().isEmpty()));
    }

    /** The titles of the program cells on screen. */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < mGrid.getChildCount(); i++) {
            View title = mGrid.getChildAt(i).findViewById(R.id.textViewTitle);
            // Children without a title view are skipped, and a cell whose layoutCell is not
            // VISIBLE is left out, so the list holds only cells a user would see.
            if (title != null && mGrid.getChildAt(i).findViewById(R.id.layoutCell).getVisibility() == View.VISIBLE) {
                titles.add(((TextView) title).getText().toString());
            }
        }
        return titles;
    }

    private String firstTimeLabel() {
        ViewGroup times = (ViewGroup) mMain.findViewById(R.id.listTimes);
        // Reads the first row of the hour list, which tells how far the hour list has scrolled
        // along with the grid.
        return ((TextView) times.getChildAt(0).findViewById(R.id.textViewTimeMajor)).getText().toString();
    }

    private String firstChannelZap() {
        ViewGroup channels = (ViewGroup) mMain.findViewById(R.id.listChannels);
        return ((TextView) channels.getChildAt(0).findViewById(R.id.textViewChannelZapCode)).getText().toString();
    }

    @Test
    public void todayWithTheNowLineAndButtons() throws Exception {
        open();
        long now = TimeHelper.now();
        // The list of titles is passed as the failure message, so a failing run shows what the
        // grid held.
        assertTrue(titles().toString(), titles().contains(AppRun.titleAt(1, now)));
        ViewGroup times = (ViewGroup) mMain.findViewById(R.id.listTimes);
        boolean nowLine = false;
        for (int i = 0; i < times.getChildCount(); i++) {
            // The flags are ORed, so the check passes if the now line is visible on any one row of
            // the hour list.
            nowLine |= times.getChildAt(i).findViewById(R.id.viewTimeLine).getVisibility() == View.VISIBLE;
        }
        assertTrue(nowLine);

        // Tonight is clicked first and Now second, so the last wait proves Now scrolls the grid
        // back from the evening to the current time.
        mMain.findViewById(R.id.buttonTonight).performClick();
        final String tonight = AppRun.titleAt(1, TimeHelper.tonight());
        assertTrue(AppRun.waitFor(() -> titles().contains(tonight)));
        mMain.findViewById(R.id.buttonNow).performClick();
        final String current = AppRun.titleAt(1, now);
        assertTrue(AppRun.waitFor(() -> titles().contains(current)));
    }

    @Test
    public void aDayThreeDaysAheadLoadsItsPrograms() throws Exception {
        open();
        // Times are in seconds: 3 * 86400 = 259200 seconds, three days after the current time.
        final long day = TimeHelper.now() + 3 * 86400L;
        ViewGroup days = (ViewGroup) mMain.findViewById(R.id.layoutDayButtons);
        // Clicks the fifth day button, the one the test expects to match the day three days ahead.
        days.getChildAt(4).performClick();
        final String title = AppRun.titleAt(1, day);
        assertTrue(AppRun.waitFor(() -> titles().contains(title)));
        String hour = new SimpleDateFormat("HH").format(new Date(day * 1000L));
        // The first hour label may start at the target hour or one hour earlier; (h + 23) % 24
        // gives the previous hour and wraps at midnight, e.g. "00" gives 23 and "14" gives 13.
        assertTrue(AppRun.waitFor(() -> firstTimeLabel().startsWith(hour) || firstTimeLabel().startsWith(String.format("%02d", (Integer.parseInt(hour) + 23) % 24))));
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xhdpi")
    public void listsFollowTheGridAndACellOpensItsDetails() throws Exception {
        open();
        String firstHour = firstTimeLabel();
        // A vertical scroll must move the channel list, so its first row no longer shows zap code
        // "1".
        mGrid.scrollBy(0, 300);
        // The condition is always true and the result is ignored, so this call adds no check of
        // its own; it only gives the lists a turn to follow the scroll before they are read.
        AppRun.waitFor(() -> true);
        assertTrue(!firstChannelZap().equals("1"));
        // A horizontal scroll must move the hour list, so its first label differs from the one
        // read before any scrolling.
        mGrid.scrollBy(2 * 400 * 2, 0);
        AppRun.waitFor(() -> true);
        assertTrue(!firstTimeLabel().equals(firstHour));

        View cell = mGrid.getChildAt(0);
        // The tap lands at the centre of the first child, as a DOWN followed 50 ms later by an UP
        // at the same point, so the grid's own touch handling decides that it was a tap.
        float x = cell.getLeft() + cell.getWidth() / 2f;
        float y = cell.getTop() + cell.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        mGrid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        mGrid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppRun.waitFor(() -> true);
        ProgramDetailsPopupActivity details = (ProgramDetailsPopupActivity) AppRun.next(mMain).get();
        TVProgramAiring airing = (TVProgramAiring) details.getIntent().getSerializableExtra("extraProgramAiring");
        // The airing sent to the details popup must be one of the titles on screen, so the tap
        // opened the cell it hit.
        assertTrue(titles().contains(airing.title));

        // The private listener field is read by reflection so an empty slot can be clicked
        // directly, with a null view, which is not reachable by touch.
        java.lang.reflect.Field listener = EPGView.class.getDeclaredField("mOnItemClickListener");
        listener.setAccessible(true);
        ((EPGView.OnItemClickListener) listener.get(mGrid)).onItemClick(mGrid, null, new EPGEmptyProgramInfo());
        // Clicking an empty program slot must start no activity.
        assertNull(Shadows.shadowOf(mMain).getNextStartedActivity());
    }

    @Test
    public void favouritesOnly() throws Exception {
        // Three ids are marked as favourites before the activity starts, and favourites-only
        // display is turned on, so the grid opens already filtered.
        FavoritesHelper.refreshFavorite(RuntimeEnvironment.getApplication(), "13");
        FavoritesHelper.refreshFavorite(RuntimeEnvironment.getApplication(), "321");
        FavoritesHelper.refreshFavorite(RuntimeEnvironment.getApplication(), "9999");
        FavoritesHelper.enableFavorites(RuntimeEnvironment.getApplication());
        open();
        ViewGroup channels = (ViewGroup) mMain.findViewById(R.id.listChannels);
        // Only two channel rows are expected, and the first one shows zap code "6".
        assertEquals(2, channels.getChildCount());
        assertEquals("6", firstChannelZap());
        assertTrue(titles().contains(AppRun.titleAt(321, TimeHelper.now())));
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-land-mdpi")
    public void tabletForm() throws Exception {
        open();
        // At mdpi one dp is one pixel, so 140 here is both the pixel and the dp width of the
        // channel list on this tablet layout.
        assertEquals(140, mMain.findViewById(R.id.listChannels).getWidth());
        assertEquals(6, ((ViewGroup) mMain.findViewById(R.id.listChannels)).getChildCount());
        assertTrue(titles().contains(AppRun.titleAt(13, TimeHelper.now())));
    }
}
