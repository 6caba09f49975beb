/*
 * Reacts to connectivity broadcasts by opening ConnectivityLostPopup when no network is connected,
 * and by sending it a close request once the network returns.
 */
package com.velnemex.fransat.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityBroadcastReceiver extends BroadcastReceiver{
	@SuppressWarnings("unused")
	private static final String TAG = "ConnectivityActionReceiver";

	/**
	 * Whether the previous broadcast found no connection; static, so it lasts for the life of the
	 * process.
	 */
	private static boolean sLost;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		boolean connected = network != null && network.isConnected();
		// The popup is told to close only when it was opened for a loss.
		if (!connected || sLost) {
			// Set before the intent is sent, so after a close the next connected broadcast starts
			// nothing.
			sLost = !connected;
			Intent popup = new Intent(context, ConnectivityLostPopup.class);
			popup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			popup.putExtra("Close", connected);
			context.startActivity(popup);
		}
	}
}
