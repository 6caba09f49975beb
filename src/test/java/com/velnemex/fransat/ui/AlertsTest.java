/*
 * Drives the alert feature through the UI of a portrait phone-sized MainActivity, with a
 * CalendarProvider registered under the "com.android.calendar" authority. The test sets a time
 * zone in which it is about noon, turns on the sync in the settings' alert group, and then sets
 * alerts from the details popup of tonight's airings. It then checks, in order, the toasts, the
 * AlarmManager schedule, the calendar event rows, the alert list in the settings and its removal
 * button, and finally the notification raised when the remaining alarm fires.
 */
package com.velnemex.fransat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.jess.ui.TwoWayGridView;
import com.velnemex.fransat.AppRun;
import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVProgramAiring;
import com.velnemex.fransat.ui.popups.ProgramDetailsPopupActivity;
import com.velnemex.fransat.ui.screens.settings.SettingsPhoneAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import stubs.CalendarProvider;

/**
 * Alerts: set from a program's details (once only), written to the calendar when its sync is on,
 * listed and removed in the settings, and the alarm's notification opening the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class AlertsTest {

    /**
     * Set up in the test once the app's other services have started; events() counts its rows.
     */
    private CalendarProvider mCalendar;

    /**
     * Opens the settings from the top button, expands the alerts group and returns only once
     * btnActive exists, so callers can tap it or read the alert list.
     */
    private static ExpandableListView alertsInSettings(MainActivity main) throws Exception {
        main.findViewById(R.id.buttonSettings).performClick();
        assertTrue(AppRun.waitFor(() -> main.findViewById(R.id.listViewSettings) != null));
        ExpandableListView settings = (ExpandableListView) main.findViewById(R.id.listViewSettings);
        settings.expandGroup(SettingsPhoneAdapter.ITEM_ALERTS);
        assertTrue(AppRun.waitFor(() -> main.findViewById(R.id.btnActive) != null));
        return settings;
    }

    /** Taps the alert button of tonight's airing in a cell of Now on TV. */
    private static TVProgramAiring alert(MainActivity main, int cell, int taps) throws Exception {
        // Shows Now on TV first, so the Tonight button and the grid can be found from any screen.
        main.displayScreen(ApplicationActionResponder.ScreenType.NOWONTV);
        assertTrue(AppRun.waitFor(() -> main.findViewById(R.id.buttonTonight) != null));
        final TwoWayGridView grid = (TwoWayGridView) main.findViewById(R.id.gridView);
        main.findViewById(R.id.buttonTonight).performClick();
        // The Tonight tab is expected to show eight cells; cell must be below eight.
        assertTrue(AppRun.waitFor(() -> grid.getChildCount() == 8));
        grid.getChildAt(cell).performClick();
        // The tap on the cell starts the details popup as the next activity.
        ProgramDetailsPopupActivity details = (ProgramDetailsPopupActivity) AppRun.next(main).get();
        final View alert = details.findViewById(R.id.buttonAlert);
        assertTrue(AppRun.waitFor(() -> alert.getVisibility() == View.VISIBLE));
        // A second tap on the same airing is expected to be refused with a toast.
        for (int i = 0; i < taps; i++) {
            alert.performClick();
        }
        // The popup is closed before returning so that the next action starts from MainActivity
        // again.
        details.finish();
        return (TVProgramAiring) details.getIntent().getSerializableExtra("extraProgramAiring");
    }

    /**
     * Returns 0 while the provider has no "events" table yet.
     */
    private int events() {
        return mCalendar.tables.getOrDefault("events", java.util.Collections.emptyList()).size();
    }

    @Test
    public void alertsSetListedRemovedAndNotified() throws Exception {
        // A device zone where it is about noon: tonight's airings start hours ahead, never in the
        // five minutes before their alert is due, as the next airings can.
        int offset = (int) (12 - (System.currentTimeMillis() / 3600000L) % 24);
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
        AppRun.startStandIns();
        // Registered before launch, so the app's calendar writes go to this provider.
        mCalendar = Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        final MainActivity main = (MainActivity) AppRun.launch().get();
        alertsInSettings(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.textViewNoAlert).getVisibility());
        // Turns on the calendar sync, so the alerts set after this are written as events.
        main.findViewById(R.id.btnActive).performClick();

        TVProgramAiring first = alert(main, 2, 2);
        // The second tap of the two was refused.
        assertEquals("Impossible de programmer l’alerte", ShadowToast.getTextOfLatestToast());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The alarm is due five minutes before the airing starts, in milliseconds: a start of
        // 1000000 s gives (1000000 - 300) * 1000.
        assertEquals((first.start - 5 * 60) * 1000L, alarms.peekNextScheduledAlarm().triggerAtTime);
        TVProgramAiring second = alert(main, 3, 1);
        assertEquals("Alerte programmée", ShadowToast.getTextOfLatestToast());
        // One calendar event for each of the two alerts.
        assertEquals(2, events());

        alertsInSettings(main);
        final ViewGroup list = (ViewGroup) main.findViewById(R.id.layoutAlerts);
        assertTrue(AppRun.waitFor(() -> list.getChildCount() == 2));
        // The settings show the alert count, which is 2.
        assertEquals("2", ((TextView) main.findViewById(R.id.textViewNumber)).getText().toString());
        list.getChildAt(0).findViewById(R.id.buttonClose).performClick();
        // Lets a second pass before checking that one alarm and one calendar event have gone with
        // the removed alert.
        AppRun.pass(java.time.Duration.ofSeconds(1));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(1, events());

        // Fires the remaining alarm's PendingIntent as AlarmManager would.
        alarms.peekNextScheduledAlarm().operation.send();
        AppRun.pass(java.time.Duration.ofSeconds(1));
        Notification notification = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        String data = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getDataString();
        String left = (data.startsWith("telestar://airing:" + first.channel.channelId + ":") ? first : second).title;
        assertEquals(left + " commence bientôt", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(SplashScreenActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
