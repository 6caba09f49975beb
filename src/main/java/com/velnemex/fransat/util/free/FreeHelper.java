/*
 * Talks plain HTTP to the home gateway for login, logout and recording requests, and keeps the
 * session token in memory. doConnectWithLogin blocks the calling thread, stores the token from a
 * 200 answer and saves the credentials. doDisconnect, registerProgramAiring and
 * cancelProgramAiring each send their request on a new thread and call the listener from that
 * thread. Every request goes through post, which finds the box as the Wi-Fi DHCP gateway.
 */
package com.velnemex.fransat.util.free;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.velnemex.fransat.FransatApplication;
import com.velnemex.fransat.model.TVProgramAiring;
import com.velnemex.fransat.util.AccountConnectorHelper;
import com.velnemex.fransat.util.PVRHelper;
import com.velnemex.fransat.util.SecuredSettingsHelper;
import com.velnemex.util.Singleton;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Account and recordings of the Free box, which is the home gateway. It speaks plain HTTP to the
 * box: POST /pvr/login with the login and password gives a session, then /pvr/record and
 * /pvr/cancel program or drop the recording of a channel between two times, and /pvr/logout ends
 * the session. The box answers 403 to wrong credentials or an expired session, and 404 when it has
 * no recorder.
 */
public class FreeHelper implements PVRHelper, AccountConnectorHelper, Singleton {

	private static final String TAG = "FreeHelper";

	/**
	 * The port of the box's HTTP server.
	 */
	public static int BOX_PORT = 80;

	private static FreeHelper _sTHIS;

	/**
	 * Null means not connected; it is volatile because worker threads read it while other threads
	 * set or clear it.
	 */
	private volatile String mSession;

	private FreeHelper() {
	}

	public static FreeHelper getInstance() {
		if (_sTHIS == null) {
			_sTHIS = new FreeHelper();
		}
		return _sTHIS;
	}

	@Override
	public boolean isConnected() {
		return mSession != null;
	}

	@Override
	public String getLogin() {
		return SecuredSettingsHelper.getInstance().getFreeLogin();
	}

	@Override
	public String getPassword() {
		return SecuredSettingsHelper.getInstance().getFreePassword();
	}

	@Override
	public void setConnected(boolean isConnected) {
		if (!isConnected) {
			mSession = null;
		}
	}

	/**
	 * Blocks while the box answers: callers run it on a worker thread.
	 */
	@Override
	public void doConnectWithLogin(String login, String password, AccountConnectorHelperListener listener) {
		int status;
		try {
			// Both values are URL-encoded so an ampersand or equals sign in a password cannot
			// split the form body.
			HttpURLConnection connection = post("/pvr/login", "login=" + encode(login) + "&password=" + encode(password));
			int code = connection.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				// The whole response body, trimmed of surrounding whitespace, becomes the session
				// token; the credentials are saved only after this success.
				mSession = read(connection).trim();
				SecuredSettingsHelper.getInstance().setFreeLogin(login);
				SecuredSettingsHelper.getInstance().setFreePassword(password);
				status = COMPLETION_NO_ERROR;
			} else if (code == HttpURLConnection.HTTP_NOT_FOUND) {
				status = COMPLETION_ERROR_FAILURE;
			} else {
				status = COMPLETION_ERROR_DEFAULT;
			}
		} catch (IOException e) {
			Log.w(TAG, "login failed", e);
			status = COMPLETION_ERROR_DEFAULT;
		}
		// Runs on the calling thread once the request has ended or failed.
		listener.onCompletion(status);
	}

	@Override
	public void doDisconnect(final AccountConnectorHelperListener listener) {
		// The token is taken and cleared before the thread starts, so isConnected is false at
		// once; the listener gets COMPLETION_NO_ERROR even when the logout fails.
		final String session = mSession;
		mSession = null;
		new Thread() {
			@Override
			public void run() {
				try {
					if (session != null) {
						post("/pvr/logout", "session=" + encode(session)).getResponseCode();
					}
				} catch (IOException e) {
					Log.w(TAG, "logout failed", e);
				}
				listener.onCompletion(COMPLETION_NO_ERROR);
			}
		}.start();
	}

	/**
	 * Offsets are in seconds from the airing's start and end: a negative head starts earlier, a
	 * positive tail ends later.
	 */
	@Override
	public void registerProgramAiring(TVProgramAiring airing, long marginHead, long marginTail, PVRHelperListener listener) {
		sendRecording("/pvr/record", airing, marginHead, marginTail, listener);
	}

	@Override
	public void cancelProgramAiring(TVProgramAiring airing, PVRHelperListener listener) {
		sendRecording("/pvr/cancel", airing, 0, 0, listener);
	}

	@Override
	public boolean supportsRecurrence() {
		return false;
	}

	@Override
	public List<String> getRecurrenceOptions() {
		return new ArrayList<String>();
	}

	private void sendRecording(final String path, TVProgramAiring airing, long marginHead, long marginTail, final PVRHelperListener listener) {
		final String session = mSession;
		// Built on the calling thread. Example: start 1000, runtime 3600, head -300 and tail 600
		// give start=700 and end=5200.
		final String body = "session=" + encode(session == null ? "" : session)
				+ "&channel=" + airing.channel.zapCode
				+ "&start=" + (airing.start + marginHead)
				+ "&end=" + (airing.start + airing.runtime + marginTail)
				+ "&title=" + encode(airing.title == null ? "" : airing.title);
		new Thread() {
			@Override
			public void run() {
				boolean success = false;
				try {
					// Without a session no request is sent and the listener gets false; only a 200
					// answer counts as success.
					success = session != null && post(path, body).getResponseCode() == HttpURLConnection.HTTP_OK;
				} catch (IOException e) {
					Log.w(TAG, path + " failed", e);
				}
				listener.onCompletion(success);
			}
		}.start();
	}

	private HttpURLConnection post(String path, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://" + getBoxAddress() + ":" + BOX_PORT + path).openConnection();
		// A box that does not answer fails the connect after 5 s, and a stalled reply fails after
		// 10 s; both surface as IOException.
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(10000);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// Writing the body sends the request; callers read the response code afterwards.
		OutputStream out = connection.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		return connection;
	}

	/**
	 * The box is the DHCP gateway.
	 */
	private String getBoxAddress() {
		WifiManager wifiManager = (WifiManager) FransatApplication.getAppContext().getSystemService(Context.WIFI_SERVICE);
		DhcpInfo d = wifiManager.getDhcpInfo();
		// The lowest byte is taken as the first octet, so a gateway of 0x0101A8C0 gives
		// 192.168.1.1.
		return (d.gateway & 0xff) + "." + ((d.gateway >> 8) & 0xff) + "." + ((d.gateway >> 16) & 0xff) + "." + ((d.gateway >> 24) & 0xff);
	}

	private static String read(HttpURLConnection connection) throws IOException {
		InputStream in = connection.getInputStream();
		StringBuilder text = new StringBuilder();
		byte[] buffer = new byte[1024];
		int n;
		while ((n = in.read(buffer)) != -1) {
			text.append(new String(buffer, 0, n, "UTF-8"));
		}
		in.close();
		return text.toString();
	}

	private static String encode(String value) {
		try {
			// UnsupportedEncodingException is an IOException; Java guarantees UTF-8, so in
			// practice the raw value is never returned.
			return URLEncoder.encode(value, "UTF-8");
		} catch (IOException e) {
			return value;
		}
	}
}
