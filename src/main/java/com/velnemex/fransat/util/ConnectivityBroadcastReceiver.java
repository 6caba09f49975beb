package com.velnemex.fransat.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectivityBroadcastReceiver extends BroadcastReceiver{
	@SuppressWarnings("unused")
	private static final String TAG = "ConnectivityActionReceiver";

	@Override
	public void onReceive(final Context context, final Intent intent) {
	}
}
