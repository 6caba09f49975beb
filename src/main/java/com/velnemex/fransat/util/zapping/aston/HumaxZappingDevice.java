/*
 * Drives a Humax box through plain HTTP POSTs under a base URL: live/content to change channel,
 * virtualremote/event for remote keys and pvr/scheduledrecords/create for timed recordings. Every
 * request builds a new DefaultHttpClient and blocks the calling thread until the box replies. The
 * status code is only logged, and failure is reported only when the request throws. Connection
 * state is a flag that connect and disconnect set without any network traffic. showRemote opens
 * RemoteActivity with HumaxRemoteFragment, whose taps come back to sendHumaxRemoteCode, and
 * equality compares base URLs only.
 */
package com.velnemex.fransat.util.zapping.aston;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVChannel;
import com.velnemex.fransat.model.TVProgramAiring;
import com.velnemex.fransat.util.TimeHelper;
import com.velnemex.fransat.util.zapping.RemoteActivity;
import com.velnemex.fransat.util.zapping.ZappingDevice;
import com.velnemex.fransat.util.zapping.ZappingHelper;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.Timer;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class HumaxZappingDevice extends ZappingDevice {

	OutputStream out;
	DataOutputStream dos;
	
	private boolean mIsConnected;
	/**
	 * Prefix joined straight onto paths such as fransat.connect/live/content with no separator
	 * added, so it has to end with its own slash.
	 */
	private String mBase;
	private static final String TAG = "HumaxZappingDevice";
	
	private static final int HUMAX_TCP_REMOTE_PORT = 9010;
	private BufferedWriter writer;
	private int attempt = 0;
	private Timer myTimer;
	private Socket socket;
	private InputStreamReader reader;

	public HumaxZappingDevice(ZappingHelper helper, String base, boolean isOnAir) {
		super(helper);
		mBase = base;
		
		Log.d(TAG, "HumaxZappingDevice new instance !!! "+mIsConnected);
	}

	
	@Override
	public boolean isConnected() {
		return mIsConnected;
	}

	@Override
	public int getIconDrawableId() {
		return R.drawable.pairing_box;
	}

	@Override
	public boolean zapToChannel(TVChannel channel) {

		String code = Integer.toString(channel.zapCode);
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(this.mBase + "fransat.connect/live/content");

		try {

			// The zap code becomes the whole form body; for example, zapCode 42 posts channel=42.
			StringEntity stringEntity = new StringEntity("channel=" + code);
			httpPost.setEntity(stringEntity);

			// Execute HTTP Post Request
			HttpResponse response = httpClient.execute(httpPost);

			final String responseCode = Integer.toString(response
					.getStatusLine().getStatusCode());
			Log.e("zapToChannel :: url post :: ", this.mBase
					+ "fransat.connect/live/content");
			Log.e("zapToChannel :: code_response request :: ", responseCode);
			// True means only that the POST completed without an exception, as for recordings;
			// the response status is only logged.
			return true;

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "erreur envoi Humax zapToChannel");

		}

		return false;
	}

	public static String convertingStreamToString(InputStream is) {

		// The \A delimiter matches only at the start of input, so the first token is the whole
		// stream; an empty stream has no token and yields an empty string.
		Scanner s = new Scanner(is).useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}

	public void sendHumaxRemoteCode(String pressedButton) {
		Log.e(TAG, "start sendHumaxRemoteCode " + pressedButton);
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(this.mBase + "fransat.connect/virtualremote/event");
		
		try {
			
			// Only a down event is posted per key; for OK the body is button=OK&event=down. Errors
			// are printed and swallowed, so callers cannot tell that a key failed.
			StringEntity stringEntity = new StringEntity("button=" + pressedButton + "&event=down","UTF-8");
			httpPost.setEntity(stringEntity);

			// Execute HTTP Post Request
			HttpResponse response = httpClient.execute(httpPost);

			 String responseCode = Integer.toString(response.getStatusLine().getStatusCode());
			 Log.e("HumaxZapping :: url post :: ",this.mBase+ "fransat.connect/virtualremote/event");
			 Log.e("HumaxZapping Device code_response request :: ",responseCode);
			
		} catch (Exception e) {
			e.printStackTrace();

		}


	}



	@Override
	public void putInLiveRecordingMode() {
		Log.v(TAG, " launch putInLiveRecordingMode ");
		// Live recording is the same REC key press the remote sends, so this blocks on the network
		// in the caller's thread.
		sendHumaxRemoteCode("REC");
	}

	
	@Override
	public void connect(OnConnectListener connectListener) {
		Log.v(TAG, ">>>>>>>>>>>>>>>> Connect HumaxZappingDevice " + mIsConnected);
		// Succeeds at once and synchronously, without contacting the box; a null listener is
		// allowed.
		mIsConnected = true;
		if (connectListener != null) {
			connectListener.onConnectionSuccess(this);
		}
		
	}
	

	@Override
	public void disconnect() {
		Log.d(TAG, "HumaxZappingDevice:disconnect()");
		
		mIsConnected = false;
		
	}

	@Override
	public boolean programRecording(final TVProgramAiring airing) {

		Log.e(TAG, "HumaxZappingDevice : programRecording()");
		
				  SimpleDateFormat formatTime = new SimpleDateFormat ("HH':'mm':'ss");
					SimpleDateFormat sdf= new SimpleDateFormat ("yyyy'/'MM'/'dd");
					long startTime = airing.start;
					long stopTime = airing.start + airing.runtime;
					Date now = new Date(TimeHelper.now() * 1000L);
					// Offset in seconds of the default zone at the current time, not at the
					// airing's start.
					int offsetFromUtc = TimeZone.getDefault().getOffset(now.getTime()) / 1000;
					Log.e(TAG,
							"HumaxZappingDevice : programRecording() offsetFromUtc :: "
									+ offsetFromUtc);
					final String channel = Integer.toString(airing.channel.zapCode);
					// Subtracting the offset before formatting in the default zone prints UTC
					// wall-clock time. With an offset of 7200, an airing starting at 20:00:00
					// local gives yyyy/MM/dd+18:00:00. Stop is start plus runtime, both in
					// seconds.
					final String startTimeFormated = sdf.format(new Date(
							(startTime - offsetFromUtc) * 1000L))
							+ "+"
							+ formatTime.format(new Date((startTime - offsetFromUtc) * 1000L));
					final String stopTimeFormated = sdf.format(new Date(
							(stopTime - offsetFromUtc) * 1000L))
							+ "+"
							+ formatTime.format(new Date((stopTime - offsetFromUtc) * 1000L));

					Log.e(TAG,
							"HumaxZappingDevice : programRecording  channel : " + channel
									+ " -- startTime :: " + startTimeFormated
									+ " -- stopTime :: " + stopTimeFormated);
		
					HttpClient httpClient = new DefaultHttpClient();
					HttpPost httpPost = new HttpPost(this.mBase
							+ "fransat.connect/pvr/scheduledrecords/create");

					try {

						StringEntity stringEntity = new StringEntity(
								"channel=" + channel + "&startTime="
										+ startTimeFormated + "&stopTime="
										+ stopTimeFormated, "UTF-8");
						httpPost.setEntity(stringEntity);

						// Execute HTTP Post Request
						HttpResponse response = httpClient.execute(httpPost);

						final String responseCode = Integer
								.toString(response.getStatusLine().getStatusCode());
						Log.e("HumaxZappingDevice code_response request :: ",
								responseCode);

					} catch (Exception e) {
						e.printStackTrace();
						Log.e(TAG, "erreur envoi Humax recording");
						// false only when building or sending the request throws; any HTTP status,
						// error codes included, leads to true.
						return false;
					}

				
		return true;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof HumaxZappingDevice)) {
			return false;
		}
		HumaxZappingDevice other = (HumaxZappingDevice)o;
		
		// Two devices are equal when their base URLs match; the helper's deviceRemoved relies on
		// this to tell whether the removed box is the active one.
		return mBase.equals(other.mBase);
	}

	@Override
	public void showRemote(Activity currentActivity) {
		Intent intent = new Intent(getHelper().getContext(), RemoteActivity.class);
		intent.putExtra(RemoteActivity.EXTRA_FRAGMENT_CLASS, HumaxRemoteFragment.class);
		
		// Without an Activity, starting from the helper's context needs FLAG_ACTIVITY_NEW_TASK,
		// which Android requires for launches from a non-Activity context.
		if (currentActivity == null) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getHelper().getContext().startActivity(intent);
		} else {
			currentActivity.startActivity(intent);
		}
	}

	@Override
	public boolean allowsLiveRecording() {
		return true;
	}

	@Override
	public String getName() {
		return "fransat HUMAX";
	}
}
