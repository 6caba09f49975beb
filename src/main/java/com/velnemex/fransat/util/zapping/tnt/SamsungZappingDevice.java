/*
 * Drives a TV's network remote over one TCP socket. open connects to the descriptor host on PORT
 * and sends an authentication packet built from the local address and REMOTE_NAME. It keeps the
 * socket only if the answer passes the byte check. connect runs open on a new thread and reports
 * to its listener. zapToChannel, also on a new thread, sends one key packet per digit of the
 * channel's zapCode and then KEY_ENTER, each through the key sender, which reopens the socket if
 * it has closed. Socket state is guarded by the instance lock; disconnect drops it, so the next
 * send authenticates again.
 */
package com.velnemex.fransat.util.zapping.tnt;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVChannel;
import com.velnemex.fransat.util.zapping.RemoteActivity;
import com.velnemex.fransat.util.zapping.ZappingDevice;
import com.velnemex.fransat.util.zapping.ZappingHelper;

import org.teleal.cling.model.meta.RemoteDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Zapping device for a TV driven by its network remote protocol: a TCP connection to the host of
 * the UPnP descriptor, an authentication packet that the TV approves on screen, then one packet
 * per key.
 */
public class SamsungZappingDevice extends ZappingDevice {
	private static final String TAG = "SamsungZappingDevice";
	private static final String APP_NAME = "iphone..iapp.samsung";
	private static final String REMOTE_NAME = "Guide TV";

	/**
	 * The TV's remote control port.
	 */
	public static int PORT = 55000;

	private RemoteDevice mDevice;
	/**
	 * Set only once authentication has passed; disconnect closes and clears it.
	 */
	private Socket mSocket;

	public SamsungZappingDevice(ZappingHelper zappingHelper, RemoteDevice device) {
		super(zappingHelper);
		mDevice = device;
	}

	@Override public String getName() {
		return mDevice.getDetails().getFriendlyName();
	}

	@Override public synchronized boolean isConnected() {
		return mSocket != null && !mSocket.isClosed();
	}

	/**
	 * Authenticates on a worker thread; the TV answers once its user has allowed the remote.
	 */
	@Override public void connect(final OnConnectListener connectListener) {
		new Thread() {
			public void run() {
				try {
					open();
					connectListener.onConnectionSuccess(SamsungZappingDevice.this);
				} catch (IOException e) {
					Log.w(TAG, "connection refused", e);
					// Clears any stored socket before the listener hears of the failure, so
					// isConnected then reads false.
					disconnect();
					connectListener.onConnectionFailure(SamsungZappingDevice.this);
				}
			}
		}.start();
	}

	private synchronized void open() throws IOException {
		// Makes open a no-op while connected: every key send calls it, and only the first call, or
		// the first after the socket closes, does the handshake.
		if (isConnected()) {
			return;
		}
		Socket socket = new Socket();
		// A 5 s connect timeout. The 30 s read timeout below bounds the wait for the user to
		// approve on screen; past it, readPacket throws and the connection fails.
		socket.connect(new InetSocketAddress(mDevice.getIdentity().getDescriptorURL().getHost(), PORT), 5000);
		socket.setSoTimeout(30000);
		String address = socket.getLocalAddress().getHostAddress();
		ByteArrayOutputStream auth = new ByteArrayOutputStream();
		auth.write(0x64);
		auth.write(0x00);
		writeString(auth, base64(address));
		writeString(auth, base64(address));
		writeString(auth, base64(REMOTE_NAME));
		send(socket, auth.toByteArray());
		// The answer's payload ends with 0x64 0x00 0x01 0x00 once the remote is allowed.
		byte[] answer = readPacket(socket.getInputStream());
		// readPacket returns only the payload. For 0x64 0x00 0x01 0x00, index 0 is 0x64 and index
		// 2 is 0x01, so it passes. Indexes 1 and 3 are not checked, and an answer shorter than 4
		// bytes is refused.
		if (answer.length < 4 || answer[0] != 0x64 || answer[2] != 0x01) {
			socket.close();
			throw new IOException("remote not allowed");
		}
		mSocket = socket;
	}

	@Override public synchronized void disconnect() {
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				Log.w(TAG, "close", e);
			}
			mSocket = null;
		}
	}

	/**
	 * Sends a key; an unmapped (null) key sends nothing.
	 */
	public void sendSamsungRemoteCode(Key key) throws IOException {
		if (key == null) {
			return;
		}
		// Reconnects and re-authenticates when the socket is closed or was never opened, so a send
		// can block for up to the connect and read timeouts.
		open();
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		payload.write(0x00);
		payload.write(0x00);
		payload.write(0x00);
		writeString(payload, base64(key.name()));
		// The payload is built outside the lock and only the write holds it, so concurrent sends
		// cannot interleave their bytes and disconnect cannot clear mSocket mid-write.
		synchronized (this) {
			send(mSocket, payload.toByteArray());
		}
	}

	/**
	 * Types the channel's number, then confirms it.
	 */
	@Override public boolean zapToChannel(final TVChannel channel) {
		// Returns false and sends no key when not connected. Once it returns true, the keys go out
		// on a thread whose failures are only logged.
		if (!isConnected()) {
			return false;
		}
		new Thread() {
			public void run() {
				try {
					// Example: zapCode 12 gives the characters '1' and '2', so KEY_1, KEY_2 and
					// then KEY_ENTER are sent.
					for (char digit : String.valueOf(channel.zapCode).toCharArray()) {
						sendSamsungRemoteCode(Key.valueOf("KEY_" + digit));
					}
					sendSamsungRemoteCode(Key.KEY_ENTER);
				} catch (IOException e) {
					Log.w(TAG, "zap failed", e);
				}
			}
		}.start();
		return true;
	}

	@Override public int getIconDrawableId() {
		return R.drawable.pairing_box;
	}

	@Override public void showRemote(Activity currentActivity) {
		Intent intent = new Intent(this.getHelper().getContext(), RemoteActivity.class);
		intent.putExtra(RemoteActivity.EXTRA_FRAGMENT_CLASS, SamsungRemoteFragment.class);
		// Without an activity, the application context starts it, and Android requires
		// FLAG_ACTIVITY_NEW_TASK for a start from a non-activity context.
		if (currentActivity == null) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.getHelper().getContext().startActivity(intent);
		} else
			currentActivity.startActivity(intent);
	}

	@Override public boolean equals(Object o) {
		// Equality and hashCode follow only the wrapped device, so two instances built for one
		// RemoteDevice compare equal.
		return o instanceof SamsungZappingDevice && ((SamsungZappingDevice) o).mDevice.equals(mDevice);
	}

	@Override public int hashCode() {
		return mDevice.hashCode();
	}

	/**
	 * A packet: 0x00, the application name and the payload, each preceded by its little-endian
	 * 16-bit length.
	 */
	private static void send(Socket socket, byte[] payload) throws IOException {
		// Example: a 5-byte payload is written as 0x00, the length-prefixed APP_NAME, then 0x05
		// 0x00 and the 5 bytes. Lengths above 65535 lose their higher bits, because write keeps
		// only the low byte.
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		packet.write(0x00);
		writeString(packet, APP_NAME);
		packet.write(payload.length & 0xff);
		packet.write(payload.length >> 8);
		packet.write(payload);
		OutputStream out = socket.getOutputStream();
		out.write(packet.toByteArray());
		out.flush();
	}

	private static byte[] readPacket(InputStream in) throws IOException {
		// Reads the layout that send writes: one leading byte, a length-prefixed name that is
		// skipped, then the length-prefixed payload, which is returned.
		if (in.read() < 0) {
			throw new IOException("closed");
		}
		readBytes(in, readLength(in));
		return readBytes(in, readLength(in));
	}

	private static int readLength(InputStream in) throws IOException {
		int low = in.read();
		int high = in.read();
		if (high < 0) {
			throw new IOException("closed");
		}
		// Little-endian: bytes 0x05 0x01 give 5 | 256 = 261. Only the high byte is checked for end
		// of stream, since a -1 low byte is followed by a -1 high byte.
		return low | (high << 8);
	}

	private static byte[] readBytes(InputStream in, int length) throws IOException {
		byte[] bytes = new byte[length];
		// Loops because a socket read may return fewer bytes than asked for.
		for (int read = 0; read < length; ) {
			int n = in.read(bytes, read, length - read);
			if (n < 0) {
				throw new IOException("closed");
			}
			read += n;
		}
		return bytes;
	}

	private static void writeString(ByteArrayOutputStream out, String text) {
		// The length prefix counts encoded bytes, not chars, and like send it keeps only 16 bits.
		byte[] bytes = text.getBytes();
		out.write(bytes.length & 0xff);
		out.write(bytes.length >> 8);
		out.write(bytes, 0, bytes.length);
	}

	private static String base64(String text) {
		// NO_WRAP leaves out the line breaks Base64.DEFAULT would add, so the prefix counts only
		// the encoded text.
		return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
	}
}
