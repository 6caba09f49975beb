/*
 * Checks the time label a ProgramCellView shows for one airing on one channel, with the device set
 * so that midnight is hours after the current time; timeOf builds the airing at a given start,
 * shows it in a new cell with the footer option for channel and time, and returns the text of
 * textViewTime.
 */
package com.velnemex.fransat.ui.components;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.velnemex.fransat.AppRun;
import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVChannel;
import com.velnemex.fransat.model.TVProgramAiring;
import com.velnemex.fransat.util.TimeHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;

/** A cell's time label: today's airings up to the last minute of the day, then the next day. */
@RunWith(RobolectricTestRunner.class)
public class ProgramCellViewTest {

    private static String timeOf(long start) throws Exception {
        TVChannel channel = new TVChannel(new JSONObject("{\"id\":2,\"name\":\"France 2\"}"), null, 2);
        // The start is in epoch seconds, as the * 1000L used when formatting the date below shows.
        TVProgramAiring airing = new TVProgramAiring(channel, start, new JSONArray("[60,2008,5,9,0,\"Le Journal\",\"\",[]]"));
        ProgramCellView cell = ProgramCellView.createInstance(RuntimeEnvironment.getApplication(), false,
                EnumSet.of(ProgramCellView.Options.DISPLAY_FOOTER_CHANNEL_AND_TIME));
        cell.setProgramAiring(airing);
        return ((TextView) cell.findViewById(R.id.textViewTime)).getText().toString();
    }

    @Test
    public void nextMidnightReadsAsTheNextDay() throws Exception {
        // A device zone where tonight, and so midnight, is hours ahead.
        AppRun.tonightAhead();
        // endOfDay gives the next midnight in seconds, so midnight - 60 is 23:59 today, while
        // midnight itself is 00:00 of the next day, whose day and month are formatted in the
        // device's default zone.
        long midnight = TimeHelper.endOfDay(TimeHelper.now());
        assertEquals("Aujourd'hui à 23:59", timeOf(midnight - 60));
        assertEquals("Le " + new SimpleDateFormat("dd/MM").format(new Date(midnight * 1000L)) + " à 00:00", timeOf(midnight));
    }
}
