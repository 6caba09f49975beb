/*
 * Popup that lists the user's program alerts and holds a toggle for calendar sync. onCreate first
 * shows the no-alert message, then asks AlertsHelper for the alerts of the active channel lineup.
 * The callback posts to the UI thread to hide the progress bar, store the count in mNbAlerts and
 * add one AlertCellView per alert. Each cell's close button removes the alert from the view and
 * from AlertsHelper, lowers the count and calls refreshScreen, which picks the message from that
 * count.
 */
package com.velnemex.fransat.ui.screens.settings;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.Callbacks;
import com.velnemex.fransat.model.TVChannelLineup;
import com.velnemex.fransat.model.TVProgramAiring;
import com.velnemex.fransat.ui.core.FontManager;
import com.velnemex.fransat.util.AlertsHelper;
import com.velnemex.fransat.util.CalendarHelper;

import java.util.List;

public class AlertsPopupActivity extends Activity {

	/**
	 * Number of alert cells currently shown. refreshScreen reads it, so every change must be
	 * followed by a call to refreshScreen.
	 */
	private int mNbAlerts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_popup_alerts);

		FontManager fm = FontManager.getInstance();
		fm.setFont(this, R.id.textViewTitle, FontManager.FONT_HELVETICA_NEUE_BOLD);
		fm.setFont(this, R.id.textViewMessage, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
		fm.setFont(this, R.id.textViewAgenda, FontManager.FONT_HELVETICA_NEUE_MEDIUM);

		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 700, getResources().getDisplayMetrics());
		getWindow().setAttributes(params);

		// Shows the no-alert message while the alerts load, until the callback supplies the real
		// count.
		mNbAlerts = 0;
		refreshScreen();

		//@formatter:off
		AlertsHelper.getInstance().getAlerts(TVChannelLineup.activeInstance(), new Callbacks.ProgramAiringsCallback() {
			@Override
			public void run(final List<TVProgramAiring> aAlerts) {
				// Views may only be changed on the UI thread, so all view work in the callback is
				// posted there, whatever thread the callback runs on.
				AlertsPopupActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						findViewById(R.id.progressBar).setVisibility(View.GONE);

						AlertsPopupActivity.this.mNbAlerts = aAlerts.size();
						refreshScreen();

						for (final TVProgramAiring programAiring : aAlerts) {
							final AlertCellView acv = new AlertCellView(AlertsPopupActivity.this);

							acv.setProgramAiring(programAiring);
							// Each cell is 320 by 180 dp, converted to pixels; the third
							// LayoutParams argument is a layout weight of 16.
							int itw = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, getResources().getDisplayMetrics());
							int ith = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, getResources().getDisplayMetrics());
							final ViewGroup vg = (ViewGroup) findViewById( R.id.layoutAlerts );
							vg.addView(acv, new LinearLayout.LayoutParams(itw, ith, 16f));
							// acv and programAiring are final per-iteration captures, so each
							// listener removes exactly its own cell and its own alert.
							acv.setOnCloseClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Remove view
									mNbAlerts--;
									vg.removeView(acv);
									// Update data
									AlertsHelper.getInstance().removeAlert(programAiring);
									Toast.makeText(AlertsPopupActivity.this, R.string.alert_removed, Toast.LENGTH_LONG).show();
									refreshScreen();
								}
							});
						}
					}
				});
			}
		});
		//@formatter:on

		((ImageView) findViewById(R.id.btnClose)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		final ImageButton toggle = (ImageButton) findViewById(R.id.btnActive);
		final boolean calendarEnabled = CalendarHelper.isSyncCalendarEnabled(this);

		if (calendarEnabled) {
			toggle.setBackgroundResource(R.drawable.btn_on);
		} else {
			toggle.setBackgroundResource(R.drawable.btn_off);
		}

		toggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The on/off state is read only from the button's background: the current
				// drawable's constant state is compared with btn_off's. The click then flips the
				// drawable and the stored calendar setting. The calendar is synced only when at
				// least one alert exists, and the boolean passed matches the new setting.
				if (toggle.getBackground().getConstantState() == getResources().getDrawable(R.drawable.btn_off).getConstantState()) {
					toggle.setBackgroundResource(R.drawable.btn_on);
					CalendarHelper.enableSyncCalendar(AlertsPopupActivity.this);
					if (AlertsHelper.getInstance().getAlertsCount() > 0)
						CalendarHelper.syncWithCalendar(AlertsPopupActivity.this, true);
				} else {
					toggle.setBackgroundResource(R.drawable.btn_off);
					CalendarHelper.desableSyncCalendar(AlertsPopupActivity.this);
					if (AlertsHelper.getInstance().getAlertsCount() > 0)
						CalendarHelper.syncWithCalendar(AlertsPopupActivity.this, false);
				}

			}
		});

	}

	/**
	 * Picks the message by count: 0 and 1 have their own strings, and any other value, e.g. 3,
	 * goes through the formatted string with the count as its argument.
	 */
	private void refreshScreen() {
		//@formatter:off
		TextView messageView = (TextView) findViewById(R.id.textViewMessage);
		switch (mNbAlerts) {
			case 0: messageView.setText(getString(R.string.settings_popup_alerts_no_alert)); break;
			case 1: messageView.setText(getString(R.string.settings_popup_alerts_1_alert)); break;
			default: messageView.setText(getString(R.string.settings_popup_alerts_more_alerts, mNbAlerts)); break;
		}
		//@formatter:on
	}

}
