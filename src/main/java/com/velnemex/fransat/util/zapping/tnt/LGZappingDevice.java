/*
 * Drives an LG TV found through UPnP by POSTing small XML envelopes to port 8080 on the host from
 * the TV's descriptor URL. connect pairs with a key, either stored per device UDN in the "lg"
 * preferences or typed by the user in a popup. It then fetches the TV's channel list, and only
 * after that sets mPaired, which gates zapToChannel, sendLGRemoteCode and disconnect. zapToChannel
 * matches an app channel's zapCode against each TV channel's major number and sends a channel
 * change. Each network exchange runs on a new thread, and mPaired and mChannelList are written
 * from those threads.
 */
package com.velnemex.fransat.util.zapping.tnt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.util.Xml;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVChannel;
import com.velnemex.fransat.util.zapping.CodePairingActivity;
import com.velnemex.fransat.util.zapping.RemoteActivity;
import com.velnemex.fransat.util.zapping.ZappingDevice;
import com.velnemex.fransat.util.zapping.ZappingHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.teleal.cling.model.meta.RemoteDevice;
import org.xmlpull.v1.XmlPullParser;

public class LGZappingDevice extends ZappingDevice {
	private static final String TAG = "LGZappingDevice";
	/**
	 * UPnP description of the TV: its descriptor URL host is the address every request goes to,
	 * its UDN keys the stored pairing key, and equals compares on it.
	 */
	private RemoteDevice mDevice;
	private SharedPreferences mSharedPreferences;
	/**
	 * Filled by getLGChannelList during connect; non-null whenever mPaired is true, which is what
	 * makes the loop in zapToChannel reachable.
	 */
	private List<LGChannel> mChannelList;
	/**
	 * Set true only after both "hello" and the channel list fetch succeed; cleared when connect
	 * starts and after "byebye" is sent.
	 */
	private boolean mPaired;
	
	public LGZappingDevice(ZappingHelper zappingHelper, RemoteDevice device) {
		super(zappingHelper);
		mDevice = device;
		// Preferences file "lg" maps a device UDN string to the last pairing key the TV accepted.
		mSharedPreferences = zappingHelper.getContext().getSharedPreferences("lg", Context.MODE_PRIVATE);
	}
	
	@Override public String getName() {
		return mDevice.getDetails().getFriendlyName();
	}
	
	@Override public boolean isConnected() {
		return mPaired;
	}
	
	/**
	 * Returns true whenever paired, even when no TV channel matches or the later request fails,
	 * since the command is only queued on a thread. Example: a TVChannel with zapCode 5 matches
	 * the LGChannel whose major is 5, and that entry's major, minor, sourceIndex and physicalNum
	 * are sent. The break means that if several entries share a major, only the first in the list
	 * is used.
	 */
	@Override public boolean zapToChannel(TVChannel channel) {
		if (isConnected()) {
			for (final LGChannel lgChannel : mChannelList) {
				if (channel.zapCode == lgChannel.major) {
					// The HTTP exchange runs off the caller's thread because Android forbids
					// network access on the main thread.
					new Thread() {
						public void run() {
							Map<String, String> params = new HashMap<String, String>();
							params.put("major", "" + lgChannel.major);
							params.put("minor", "" + lgChannel.minor);
							params.put("sourceIndex", "" + lgChannel.sourceIndex);
							params.put("physicalNum", "" + lgChannel.physicalNum);
							sendLGUDAPCommand("/udap/api/command", "HandleChannelChange", "command", params);
						}
					}.start();
					break;
				}
			}
			return true;
		} else
			return false;
	}
	
	/**
	 * With no stored key for this UDN, this asks the TV to show a key, opens the pairing popup,
	 * then sends "hello" with the entered key. The key is saved only after the TV accepts it. With
	 * a stored key, "hello" is sent straight away, and a key the TV refuses is forgotten. In both
	 * paths the device counts as paired only once the channel list has also been fetched, so
	 * zapToChannel never iterates a null list.
	 * Listener callbacks run on worker threads, not the UI thread.
	 */
	@Override public void connect(final OnConnectListener connectListener) {
		// When already paired, success is reported at once on the caller's thread, with no request
		// made.
		if (!isConnected()) {
			mPaired = false;
			final String pairingCode = mSharedPreferences.getString(mDevice.getIdentity().getUdn().toString(), null);
			if (pairingCode == null) {
				new Thread() {
					public void run() {
						// Ask the TV to display its pairing key
						int ret = sendLGUDAPCommand("/udap/api/pairing", "showKey", "pairing", null);
						if (ret == 0) {
							// Let the user enter the key shown on the TV
							Intent intent = new Intent(getHelper().getContext(), CodePairingActivity.class);
							// NEW_TASK is required because the activity is started from the
							// helper's context rather than from an Activity.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra(CodePairingActivity.EXTRA_LAYOUT_ID, R.layout.activity_popup_lg_pairing);
							// With a null Handler, onReceiveResult runs on whichever thread
							// delivers the result, so the pairing request below is moved to its
							// own thread.
							intent.putExtra(CodePairingActivity.EXTRA_RESULT_RECEIVER, new ResultReceiver(null) {
								protected void onReceiveResult(int resultCode, Bundle resultData) {
									// NO_ERROR from the pairing popup means a key was entered;
									// any other code reports failure.
									if (resultCode == CodePairingActivity.NO_ERROR) {
										final String pairingCode = resultData.getString(CodePairingActivity.RESULT_PAIRING_CODE);
										// Pair with the entered key
										new Thread() {
											public void run() {
												Map<String, String> params = new HashMap<String, String>();
												params.put("value", pairingCode);
												// Port 8080 matches the port every request in this
												// class is sent to.
												params.put("port", "8080");
												int ret = sendLGUDAPCommand("/udap/api/pairing", "hello", "pairing", params);
												if (ret == 0) {
													// Save the correct code
													SharedPreferences.Editor edit = mSharedPreferences.edit();
													edit.putString(mDevice.getIdentity().getUdn().toString(), pairingCode);
													edit.commit();
													mChannelList = getLGChannelList();
													if (mChannelList != null) {
														mPaired = true;
														if (connectListener != null)
															connectListener.onConnectionSuccess(LGZappingDevice.this);
													} else if (connectListener != null)
														connectListener.onConnectionFailure(LGZappingDevice.this);
												} else if (connectListener != null)
													connectListener.onConnectionFailure(LGZappingDevice.this);
											}
										}.start();
									} else if (connectListener != null)
										connectListener.onConnectionFailure(LGZappingDevice.this);
								}
							});
							getHelper().getContext().startActivity(intent);
						} else if (connectListener != null)
							connectListener.onConnectionFailure(LGZappingDevice.this);
					}
				}.start();
			} else {
				new Thread() {
					public void run() {
						// Pair with the stored key
						Map<String, String> params = new HashMap<String, String>();
						params.put("value", pairingCode);
						params.put("port", "8080");
						int ret = sendLGUDAPCommand("/udap/api/pairing", "hello", "pairing", params);
						if (ret == 0) {
							mChannelList = getLGChannelList();
							if (mChannelList != null) {
								mPaired = true;
								if (connectListener != null)
									connectListener.onConnectionSuccess(LGZappingDevice.this);
							} else if (connectListener != null)
								connectListener.onConnectionFailure(LGZappingDevice.this);
						} else {
							// A key the TV refuses is forgotten, so the next connect pairs anew
							mSharedPreferences.edit().remove(mDevice.getIdentity().getUdn().toString()).commit();
							if (connectListener != null)
								connectListener.onConnectionFailure(LGZappingDevice.this);
						}
					}
				}.start();
			}
		} else if (connectListener != null)
			connectListener.onConnectionSuccess(this);
	}
	
	/**
	 * mPaired stays true until the "byebye" request returns, and is then cleared whatever the
	 * outcome.
	 */
	@Override public void disconnect() {
		if (isConnected()) {
			new Thread() {
				public void run() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("port", "8080");
					sendLGUDAPCommand("/udap/api/pairing", "byebye", "pairing", params);
					mPaired = false;
				}
			}.start();
		}
	}
	
	/**
	 * Two wrappers are equal when they wrap equal UPnP devices, regardless of pairing state or
	 * channel list.
	 */
	@Override public boolean equals(Object o) {
		if (o instanceof LGZappingDevice) {
			LGZappingDevice other = (LGZappingDevice)o;
			return mDevice.equals(other.mDevice);
		} else
			return false;
	}
	
	/**
	 * Opens RemoteActivity hosting LGRemoteFragment; without a current activity it must start from
	 * the helper's context and so needs NEW_TASK.
	 */
	@Override public void showRemote(Activity currentActivity) {
		Intent intent = new Intent(this.getHelper().getContext(), RemoteActivity.class);
		intent.putExtra(RemoteActivity.EXTRA_FRAGMENT_CLASS, LGRemoteFragment.class);
		if (currentActivity == null) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.getHelper().getContext().startActivity(intent);
		} else
			currentActivity.startActivity(intent);
	}
	
	/**
	 * Sends one raw key code through HandleKeyInput; does nothing at all when not paired.
	 */
	public void sendLGRemoteCode(final int keyCode) {
		if (isConnected()) {
			new Thread() {
				public void run() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("value", keyCode + "");
					sendLGUDAPCommand("/udap/api/command", "HandleKeyInput", "command", params);
				}
			}.start();
		}
	}
	
	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 * Specific LG
	 */
	
	private int sendLGUDAPCommand(String url, String rqName, String rqType, Map<String, String> params){
		// Builds the envelope by string concatenation, with parameter values inserted as given.
		// Example: ("/udap/api/command", "HandleKeyInput", "command", {value:"12"}) gives
		// <envelope><api
		// type="command"><name>HandleKeyInput</name><value>12</value></api></envelope> after the
		// XML declaration. Parameter elements follow the HashMap's iteration order. Returns 0 only
		// for HTTP 200; any other status or any exception gives -1. The response body is read only
		// to be logged.
		Log.v(TAG, "sendLGUDAPCommand(" + url + ", " + rqName + ", " + rqType + ", " + params + ")");
		String body = "";
		body += "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
		body += "<envelope>";
		body += String.format("<api type=\"%s\">", rqType);
		body += String.format("<name>%s</name>", rqName);
		if (params != null) {
			for (Map.Entry<String, String> item : params.entrySet()) {
				body += String.format("<%s>%s</%s>", item.getKey(), item.getValue(), item.getKey());
			}
		}
		body += "</api>";
		body += "</envelope>";
		
		Log.v(TAG, "    body: " + body);
		
		try {
			// The path comes from the caller, but the port is always 8080, whatever port the
			// descriptor URL names.
			URL url_ = new URL("http://" + mDevice.getIdentity().getDescriptorURL().getHost() + ":8080" + url);
			HttpURLConnection conn = (HttpURLConnection)url_.openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Length", Integer.toString(body.length()));
			conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			conn.setRequestProperty("Accept","");
			conn.setRequestProperty("Accept-Language","");
			conn.setRequestProperty("Accept-Encoding","");
			conn.setRequestProperty("User-Agent", "UDAP/2.0");
			conn.setUseCaches( false );
			OutputStream wr = conn.getOutputStream();
			wr.write(body.getBytes());
			wr.close();
			
			Log.v(TAG, "    conn: " + conn);
			
			int code = conn.getResponseCode();
			
			Log.v(TAG, "    response code: " + code);
			
			if (code == 200) {
				InputStream is = conn.getInputStream();
				BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
				StringBuilder sb = new StringBuilder();
				for (String line = null; (line = rd.readLine()) != null;)
					sb.append(line + '\n');

				Log.v(TAG, "    response: " + sb.toString());
				
				Log.v(TAG, "    return 0");
				return 0;
			} else {
				Log.v(TAG, "    return -1");
				return -1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Log.v(TAG, "    return -1");
		return -1;
	}
	
	/**
	 * GETs the channel list and returns null when the status is not 200 or the connection throws,
	 * so connect treats that as failure. A parse error, including a non-numeric value in
	 * Integer.parseInt, is caught inside, so the channels completed before it are still returned.
	 */
	private ArrayList<LGChannel> getLGChannelList() {
		ArrayList<LGChannel> theList = null;
		
		try {
			URL url_ = new URL("http://" + mDevice.getIdentity().getDescriptorURL().getHost() + ":8080/udap/api/data?target=channel_list");
			HttpURLConnection conn = (HttpURLConnection)url_.openConnection();

			Log.v(TAG, "    conn: " + conn);
			
			int code = conn.getResponseCode();

			Log.v(TAG, "    response code: " + code);

			if (code == 200) {
				ArrayList<LGChannel> parsedList = new ArrayList<LGChannel>();
				InputStream retour = conn.getInputStream();
				
				XmlPullParser parser = Xml.newPullParser();
				try {
					parser.setInput(retour, "UTF-8");
					int eventType = parser.getEventType();
					LGChannel channel = null;
					while (eventType != XmlPullParser.END_DOCUMENT) {
						String name = null;
						switch (eventType){
							case XmlPullParser.START_DOCUMENT:
								Log.v(TAG, "START_DOCUMENT");
								break;
							case XmlPullParser.START_TAG:
								name = parser.getName();
								Log.v(TAG, "START_TAG: " + name + " (" + channel + ")");
								// A <data> element opens a new channel; tags seen outside one are
								// ignored, and unknown tags inside one are skipped.
								if (channel == null) {
									if (name.equalsIgnoreCase("data"))
										channel = new LGChannel();
								} else {
									if (name.equalsIgnoreCase("chtype"))
										channel.chtype = parser.nextText();
									else if (name.equalsIgnoreCase("sourceIndex"))
										channel.sourceIndex = Integer.parseInt(parser.nextText());
									else if (name.equalsIgnoreCase("physicalNum"))
										channel.physicalNum = Integer.parseInt(parser.nextText());
									else if (name.equalsIgnoreCase("major"))
										channel.major = Integer.parseInt(parser.nextText());
									else if (name.equalsIgnoreCase("displayMajor"))
										channel.displayMajor = Integer.parseInt(parser.nextText());
									else if (name.equalsIgnoreCase("minor"))
										channel.minor = Integer.parseInt(parser.nextText());
									else if (name.equalsIgnoreCase("displayMinor"))
										channel.displayMinor = Integer.parseInt(parser.nextText());
									else if (name.equalsIgnoreCase("chname"))
										channel.chname = parser.nextText();
								}
								break;
							 case XmlPullParser.END_TAG:
								 name = parser.getName();
								 Log.v(TAG, "END_TAG: " + name);
								 // Only a closing </data> adds the channel, so an element cut off
								 // by a parse error is dropped.
								 if (channel != null && name.equalsIgnoreCase("data")) {
									 parsedList.add(channel);
									 channel = null;
								 }
								 break;
						}
						eventType = parser.next();
					}
					Log.v(TAG, "done");
				} catch (Exception e) {
					e.printStackTrace();
				}
				retour.close();
				theList = parsedList;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Log.v(TAG, "list = " + theList);
		return theList;
	}
	
	@Override public int getIconDrawableId() {
		return R.drawable.pairing_tv_lg;
	}
	
	/**
	 * One entry from the channel list; major selects the entry in zapToChannel, and major, minor,
	 * sourceIndex and physicalNum are sent back in the channel change.
	 */
	private static class LGChannel {
		String chname;
		String chtype;
		int physicalNum;
		int major;
		int minor;
		int sourceIndex;
		int displayMajor;
		int displayMinor;
		
		@Override public String toString() {
			return "LGChannel {chname:" + chname + ", minor:" + minor + ", major:" + major + "}";
		}
	}	
}
