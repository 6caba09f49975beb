package com.velnemex.fransat.util;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

/**
 * Watches the network for the whole application: the receiver is registered once, on the
 * application context, by the first screen that makes one of these.
 */
public class ConnectivityUtility {

	private static ConnectivityBroadcastReceiver sReceiver;

	public ConnectivityUtility(Context context) {
		// The class lock keeps two first constructions from both registering a receiver.
		synchronized (ConnectivityUtility.class) {
			if (sReceiver == null) {
				sReceiver = new ConnectivityBroadcastReceiver();
				// The application context lets the receiver outlive the screen that made it;
				// nothing here unregisters it.
				context.getApplicationContext().registerReceiver(sReceiver,
						new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			}
		}
	}
}
