/*
 * Full-screen notice shown while the network is lost. ConnectivityBroadcastReceiver starts it and
 * later sends it a "Close" extra when the connection returns.
 */
package com.velnemex.fransat.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velnemex.fransat.R;
import com.velnemex.fransat.ui.core.FontManager;

public class ConnectivityLostPopup extends Activity{

	private ConnectivityUtility connectivityUtility;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_popup_no_connectivity);

		connectivityUtility = new ConnectivityUtility(getApplicationContext());

		//Get extras from intent
		Bundle extras = getIntent().getExtras();

		//We get the boolean to know if stay or close the popup
		if(extras != null) {
			// A launch that already carries Close=true ends the activity at once.
			if(extras.getBoolean("Close")){
				finish();
				System.out.println(">>> onCreate() ConnectivityLostPopup : finish() Popup");
			}
		}

		FontManager.getInstance().setFont(this, R.id.textViewMessage, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the foreground always finishes the popup, so it never stays behind other
		// screens.
		finish();
		System.out.println(">>> onPause() ConnectivityLostPopup : finish() Popup");
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);

		// Defaults to true, so an intent without the extra also closes the popup; with SINGLE_TOP,
		// a broadcast that arrives while the popup is on top lands here instead of creating a
		// second one.
		if(intent.getBooleanExtra("Close", true)){
			finish();
			System.out.println(">>> onNewIntent() ConnectivityLostPopup : finish() Popup");

		}
	}

	@Override
	public void onBackPressed() {
		// Back sends the whole task to the background instead of dismissing the popup, which then
		// finishes through onPause.
		moveTaskToBack(true);
	}
}
