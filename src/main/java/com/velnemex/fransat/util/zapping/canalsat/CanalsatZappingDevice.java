/*
 * Drives a UPnP set-top box for channel zapping and key presses, gated by a pairing token. connect
 * first checks the token stored for this box's UDN with IsRegisteredSmartPhone. If the box rejects
 * it, connect requests pairing with a fixed identifier, opens CodePairingActivity to collect the
 * code the box shows, and registers with that code. finishConnection then fetches the channel list
 * id and the number-to-locator mappings, stores them with the token, persists the token and only
 * then marks the device connected. Every UPnP action runs asynchronously through the helper's
 * executeActionCallback and reports back through the private Callback interface.
 */
package com.velnemex.fransat.util.zapping.canalsat;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.util.SparseArray;
import android.util.Xml;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVChannel;
import com.velnemex.fransat.util.zapping.CodePairingActivity;
import com.velnemex.fransat.util.zapping.RemoteActivity;
import com.velnemex.fransat.util.zapping.UpnpZappingHelper;
import com.velnemex.fransat.util.zapping.ZappingDevice;
import com.velnemex.fransat.util.zapping.ZappingHelper;

import java.io.StringReader;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionArgumentValue;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.RemoteService;
import org.teleal.cling.model.types.ServiceType;
import org.xmlpull.v1.XmlPullParser;

public class CanalsatZappingDevice extends ZappingDevice {
	private static final String TAG = "CanalsatZappingDevice";

	/**
	 * The discovered box; its UDN string is the SharedPreferences key for the stored token, and
	 * equals compares devices by this field.
	 */
	private RemoteDevice mDevice;
	/**
	 * Private preferences file in which each box's UDN string maps to the pairing token last used
	 * to connect successfully.
	 */
	private SharedPreferences mSharedPreferences;

	/**
	 * Service handles resolved once in the constructor: Registration serves the three pairing
	 * actions, Remote-Control serves SendKey, Channel-List serves the list id and detail, and
	 * Channel-Selection serves zapping.
	 */
	private RemoteService mRegistrationService;
	private RemoteService mRemoteControlService;
	private RemoteService mVolumeService;
	private RemoteService mChannelListService;
	private RemoteService mChannelService;
	private RemoteService mChannelSelectionService;
	@SuppressWarnings("unused")
	private RemoteService mSTBStateListService;
	@SuppressWarnings("unused")
	private RemoteService mEditorialDataListService;

	/**
	 * Set true only as the last step of finishConnection, after the token and mappings are
	 * assigned; disconnect clears only this flag.
	 */
	private boolean mIsConnected;
	/**
	 * The uuid the box accepted, sent as the "uuid" input of SendKey and SetSelectedChannel.
	 */
	private String mPairingToken;
	/**
	 * Read from GetChannelListInfo and sent with GetChannelListDetail and SetSelectedChannel.
	 */
	private String mChannelListId;

	/**
	 * Channel number (matched against TVChannel.zapCode) to the locator string parsed from the
	 * channel list detail.
	 */
	private SparseArray<String> mChannelMappings;

	public CanalsatZappingDevice(ZappingHelper helper, RemoteDevice device) {
		super(helper);

		this.mDevice = device;

		mSharedPreferences = helper.getContext().getSharedPreferences(
				"canalsat", Activity.MODE_PRIVATE);

		// Each handle is looked up by service type on the device passed in; the action methods
		// below call getAction on them.
		mRegistrationService = mDevice.findService(new ServiceType(
				"schemas-nds-com", "Registration"));
		mRemoteControlService = mDevice.findService(new ServiceType(
				"schemas-nds-com", "Remote-Control"));
		mVolumeService = mDevice.findService(new ServiceType("schemas-nds-com",
				"Volume"));
		mChannelListService = mDevice.findService(new ServiceType(
				"schemas-nds-com", "Channel-List"));
		mChannelService = mDevice.findService(new ServiceType(
				"schemas-nds-com", "Channel"));
		mChannelSelectionService = mDevice.findService(new ServiceType(
				"schemas-nds-com", "Channel-Selection"));
		mSTBStateListService = mDevice.findService(new ServiceType(
				"schemas-nds-com", "STB-State"));
		mEditorialDataListService = mDevice.findService(new ServiceType(
				"schemas-nds-com", "Editorial-Data"));

		Log.d(TAG, "CanalsatZappingDevice: mRegistrationService = "
				+ mRegistrationService);
		Log.d(TAG, "CanalsatZappingDevice: mRemoteControlService = "
				+ mRemoteControlService);
		Log.d(TAG, "CanalsatZappingDevice: mVolumeService = " + mVolumeService);
		Log.d(TAG, "CanalsatZappingDevice: mChannelListService = "
				+ mChannelListService);
		Log.d(TAG, "CanalsatZappingDevice: mChannelService = "
				+ mChannelService);
		Log.d(TAG, "CanalsatZappingDevice: mChannelSelectionService = "
				+ mChannelSelectionService);
		Log.d(TAG, "CanalsatZappingDevice: mSTBStateListService = "
				+ mSTBStateListService);
		Log.d(TAG, "CanalsatZappingDevice: mEditorialDataListService = "
				+ mEditorialDataListService);
	}

	@Override
	public int getIconDrawableId() {
		return R.drawable.pairing_box;
	}

	@Override
	public String getName() {
		// Uses the friendly name from the device's UPnP description.
		return mDevice.getDetails().getFriendlyName();
	}

	@Override
	public boolean isConnected() {
		return mIsConnected;
	}

	@Override
	public boolean zapToChannel(TVChannel channel) {
		if (isConnected()) {
			String locator = mChannelMappings.get(channel.zapCode);
			if (locator != null) {
				setSelectedChannel(mPairingToken, mChannelListId, locator,
						channel.zapCode, new Callback<Boolean>() {
							@Override
							public void call(Boolean success) {
							}
						});
				return true;
			}
		}
		return false;
	}

	@Override
	public void connect(final OnConnectListener listener) {
		// When already connected, nothing is sent and the listener is never called.
		if (!isConnected()) {
			// On the first connection to this box no token is stored, so the registration check is
			// sent with a null uuid.
			final String uuid = mSharedPreferences.getString(mDevice.getIdentity()
					.getUdn().toString(), null);

			verifyRegistredSmartPhone(uuid,
					new Callback<Boolean>() {
						@Override
						public void call(final Boolean registered) {
							// registered is true only for executionStatus "0"; a UPnP failure also
							// arrives here as false, so a network error leads into a new pairing.
							if (registered) {
								finishConnection(listener, uuid);
							} else {
								// A new pairing always uses the fixed application identifier, not
								// the token stored before.
								final String newUuid = getCanalsatApplicationUUID();
								requestPairing(newUuid,
										new Callback<Boolean>() {
											@Override
											public void call(
													Boolean pairingRequested) {
												if (pairingRequested == false) {
													Log.d(TAG,
															"CanalsatZappingDevice:connect(): request pairing, error");
													if (listener != null) {
														listener.onConnectionFailure(CanalsatZappingDevice.this);
													}
												} else {
													// Ask the user for the pairing code shown by the box
													Intent pairingActivityIntent = new Intent(
															getHelper()
																	.getContext(),
															CodePairingActivity.class);
													// The intent is started from the helper's context
													// rather than an Activity, which requires
													// FLAG_ACTIVITY_NEW_TASK.
													pairingActivityIntent
															.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
													pairingActivityIntent
															.putExtra(
																	CodePairingActivity.EXTRA_LAYOUT_ID,
																	R.layout.activity_popup_canalsat_pairing);
													// CodePairingActivity hands the entered code back
													// through this receiver; with a null Handler,
													// onReceiveResult runs on the thread that sends the
													// result.
													pairingActivityIntent
															.putExtra(
																	CodePairingActivity.EXTRA_RESULT_RECEIVER,
																	new ResultReceiver(
																			null) {
																		@Override
																		protected void onReceiveResult(
																				int resultCode,
																				Bundle resultData) {
																			// Any result code other than NO_ERROR, such as a
																			// cancelled entry, fails the whole connection.
																			if (resultCode != CodePairingActivity.NO_ERROR) {
																				Log.d(TAG,
																						"CanalsatZappingDevice:connect(): code input error");
																				if (listener != null) {
																					listener.onConnectionFailure(CanalsatZappingDevice.this);
																				}
																			} else {
																				String code = resultData
																						.getString(CodePairingActivity.RESULT_PAIRING_CODE);
																				// Registers the fixed identifier with the user's
																				// code; on success finishConnection persists that
																				// identifier as this box's token.
																				registerSmartPhone(
																						newUuid,
																						code,
																						new Callback<Boolean>() {
																							@Override
																							public void call(
																									Boolean result) {
																								if (!result) {
																									Log.d(TAG,
																											"CanalsatZappingDevice:connect(): registering failed");
																									if (listener != null) {
																										listener.onConnectionFailure(CanalsatZappingDevice.this);
																									}
																								} else {
																									finishConnection(
																											listener,
																											newUuid);
																								}
																							}
																						});
																			}
																		}
																	});
													getHelper().getContext()
															.startActivity(
																	pairingActivityIntent);
												}
											}
										});
							}
						}
					});
		}
	}

	/**
	 * Chains GetChannelListInfo and then GetChannelListDetail, reporting failure to the listener
	 * if either yields null. mChannelListId is assigned before the mappings are fetched, so a
	 * mappings failure leaves the new list id with the old token and mappings.
	 */
	private void finishConnection(final OnConnectListener listener,
			final String uuid) {
		getChannelListId(uuid, new Callback<String>() {
			@Override
			public void call(String channelListId) {
				if (channelListId == null) {
					Log.d(TAG,
							"CanalsatZappingDevice:connect(): getChanneldListId, error");
					if (listener != null) {
						listener.onConnectionFailure(CanalsatZappingDevice.this);
					}
				} else {
					mChannelListId = channelListId;
					getChannelMappings(uuid, mChannelListId,
							new Callback<SparseArray<String>>() {
								@Override
								public void call(
										SparseArray<String> channelMappings) {
									if (channelMappings == null) {
										Log.d(TAG,
												"CanalsatZappingDevice:connect(): getChannelMappings, error");
										if (listener != null) {
											listener.onConnectionFailure(CanalsatZappingDevice.this);
										}
									} else {
										// The token and mappings are assigned only after both
										// lookups succeed.
										mPairingToken = uuid;
										mChannelMappings = channelMappings;
										// Remember the pairing token for this box
										SharedPreferences.Editor editor = mSharedPreferences
												.edit();
										editor.putString(mDevice.getIdentity()
												.getUdn().toString(),
												mPairingToken);
										// commit writes synchronously, so the token is on disk
										// before success is reported.
										editor.commit();
										Log.d(TAG,
												"CanalsatZappingDevice:connect(): connected with uuid \""
														+ uuid + "\"");
										// Set last so that zapToChannel and sendCanalsatRemoteCode
										// never see a connected device without a token and
										// mappings.
										mIsConnected = true;
										if (listener != null) {
											listener.onConnectionSuccess(CanalsatZappingDevice.this);
										}
									}
								}
							});
				}
			}
		});
	}

	@Override
	public void disconnect() {
		Log.d(TAG, "CanalsatZappingDevice:disconnect()");
		// The stored token is kept, so the next connect can skip pairing if the box still accepts
		// it.
		mIsConnected = false;
	}

	@Override
	public boolean equals(final Object o) {
		// Two wrappers are equal when they wrap equal RemoteDevice objects; any other type,
		// including null, gives false.
		if (!(o instanceof CanalsatZappingDevice)) {
			return false;
		}
		CanalsatZappingDevice other = (CanalsatZappingDevice) o;
		return mDevice.equals(other.mDevice);
	}

	@Override
	public void showRemote(final Activity activity) {
		Intent intent = new Intent(getHelper().getContext(),
				RemoteActivity.class);
		intent.putExtra(RemoteActivity.EXTRA_FRAGMENT_CLASS,
				CanalsatRemoteFragment.class);
		// A null activity means the caller has no Activity, so the helper's context starts the
		// remote screen in a new task.
		if (activity == null) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getHelper().getContext().startActivity(intent);
		} else {
			activity.startActivity(intent);
		}
	}

	/**
	 * Sends the key code unchanged with the pairing token; it does nothing when not connected, and
	 * its callbacks ignore both success and failure.
	 */
	public void sendCanalsatRemoteCode(int code) {
		if (isConnected()) {
			ActionInvocation actionInvocation = new ActionInvocation(
					mRemoteControlService.getAction("SendKey"));
			actionInvocation.setInput("uuid", mPairingToken);
			actionInvocation.setInput("key", code);

			ActionCallback actionCallback = new ActionCallback(actionInvocation) {
				@Override
				public void success(ActionInvocation invocation) {
				}

				@Override
				public void failure(ActionInvocation invocation,
						UpnpResponse operation, String defaultMsg) {
				}
			};
			((UpnpZappingHelper) getHelper())
					.executeActionCallback(actionCallback);
		}
	}

	/**
	 * Continuation for the asynchronous actions below; each calls it from the success or failure
	 * path of its UPnP callback.
	 */
	private interface Callback<T> {
		public void call(T result);
	}

	/**
	 * Reports true only when the box answers with executionStatus "0"; any UPnP failure is logged
	 * with its inputs and outputs and reported as false.
	 */
	private void verifyRegistredSmartPhone(String uuid,
			final Callback<Boolean> callback) {
		ActionInvocation actionInvocation = new ActionInvocation(
				mRegistrationService.getAction("IsRegisteredSmartPhone"));
		actionInvocation.setInput("uuid", uuid);

		ActionCallback actionCallback = new ActionCallback(actionInvocation) {
			@Override
			public void success(ActionInvocation invocation) {
				ActionArgumentValue outVal = invocation
						.getOutput("executionStatus");
				callback.call(outVal.toString().equals("0"));
			}

			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMsg) {
				Log.v(TAG, "verifyRegistredSmartPhone:failure(" + invocation
						+ ", " + operation + ", " + defaultMsg + ")");
				Log.v(TAG,
						"verifyRegistredSmartPhone:failure, input = "
								+ invocation.getInputMap());
				Log.v(TAG,
						"verifyRegistredSmartPhone:failure, output = "
								+ invocation.getOutputMap());
				callback.call(false);
			}
		};
		((UpnpZappingHelper) getHelper()).executeActionCallback(actionCallback);
	}

	/**
	 * Asks the box to start pairing for the given uuid; true only for executionStatus "0", and
	 * false on UPnP failure.
	 */
	private void requestPairing(String uuid, final Callback<Boolean> callback) {
		ActionInvocation actionInvocation = new ActionInvocation(
				mRegistrationService.getAction("RequestPairing"));
		actionInvocation.setInput("uuid", uuid);
		ActionCallback actionCallback = new ActionCallback(actionInvocation) {
			@Override
			public void success(ActionInvocation invocation) {
				ActionArgumentValue outVal = invocation
						.getOutput("executionStatus");
				callback.call(outVal.toString().equals("0"));
			};

			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMsg) {
				Log.v(TAG, "requestPairing:failure(" + invocation + ", "
						+ operation + ", " + defaultMsg + ")");
				Log.v(TAG, "requestPairing:failure, input = "
						+ invocation.getInputMap());
				Log.v(TAG, "requestPairing:failure, output = "
						+ invocation.getOutputMap());
				callback.call(false);
			};
		};
		((UpnpZappingHelper) getHelper()).executeActionCallback(actionCallback);
	}

	/**
	 * Sends the user-entered code as pairingData; true only for executionStatus "0".
	 */
	private void registerSmartPhone(String uuid, String pairingCode,
			final Callback<Boolean> callback) {
		ActionInvocation actionInvocation = new ActionInvocation(
				mRegistrationService.getAction("RegisterSmartPhone"));
		actionInvocation.setInput("uuid", uuid);
		actionInvocation.setInput("pairingData", pairingCode);

		ActionCallback actionCallback = new ActionCallback(actionInvocation) {
			@Override
			public void success(ActionInvocation invocation) {
				ActionArgumentValue outVal = invocation
						.getOutput("executionStatus");
				callback.call(outVal.toString().equals("0"));
			};

			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMsg) {
				Log.v(TAG, "registerSmartPhone:failure(" + invocation + ", "
						+ operation + ", " + defaultMsg + ")");
				Log.v(TAG, "registerSmartPhone:failure, input = "
						+ invocation.getInputMap());
				Log.v(TAG, "registerSmartPhone:failure, output = "
						+ invocation.getOutputMap());
				callback.call(false);
			};
		};
		((UpnpZappingHelper) getHelper()).executeActionCallback(actionCallback);
	}

	/**
	 * A non-"0" status gives null; otherwise the returned XML is scanned for elements named
	 * channelListId, case-insensitively, and trimmed. For example, "<info><channelListId> 42
	 * </channelListId></info>" gives "42". If several match, the last one wins; if none match, the
	 * result is null; a parse error also gives null.
	 */
	private void getChannelListId(String uuid, final Callback<String> callback) {
		ActionInvocation actionInvocation = new ActionInvocation(
				mChannelListService.getAction("GetChannelListInfo"));
		actionInvocation.setInput("uuid", uuid);

		ActionCallback actionCallback = new ActionCallback(actionInvocation) {
			@Override
			public void success(ActionInvocation invocation) {
				ActionArgumentValue outVal = invocation
						.getOutput("executionStatus");
				ActionArgumentValue info = invocation
						.getOutput("channnelListInfo");
				if (!outVal.toString().equals("0")) {
					callback.call(null);
				} else {
					XmlPullParser parser = Xml.newPullParser();
					try {
						parser.setInput(new StringReader((String) info
								.getValue()));
						int eventType = parser.getEventType();
						String code = null;
						while (eventType != XmlPullParser.END_DOCUMENT) {
							switch (eventType) {
							case XmlPullParser.START_DOCUMENT:
								break;
							case XmlPullParser.START_TAG:
								String name = parser.getName();
								// nextText advances the parser to the matching end tag, so
								// parser.next then continues after this element.
								if (name.equalsIgnoreCase("channelListId")) {
									code = parser.nextText().trim();
								}
								break;
							case XmlPullParser.END_TAG:
								parser.getName();
								break;
							}
							eventType = parser.next();
						}
						Log.d(TAG, "getChannelListId: done, code=" + code);
						callback.call(code);
					} catch (Exception e) {
						e.printStackTrace();
						Log.d(TAG, "getChannelListId: error " + e.toString());
						callback.call(null);
					}
				}
			};

			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMsg) {
				Log.v(TAG, "getChannelListId:failure(" + invocation + ", "
						+ operation + ", " + defaultMsg + ")");
				Log.v(TAG, "getChannelListId:failure, input = "
						+ invocation.getInputMap());
				Log.v(TAG, "getChannelListId:failure, output = "
						+ invocation.getOutputMap());
				callback.call(null);
			};
		};
		((UpnpZappingHelper) getHelper()).executeActionCallback(actionCallback);
	}

	/**
	 * Returns the number-to-locator mappings from the box's channel list detail, or null on a
	 * non-"0" status, a UPnP failure or any parse error.
	 */
	private void getChannelMappings(String uuid, String channelListId,
			final Callback<SparseArray<String>> callback) {
		ActionInvocation actionInvocation = new ActionInvocation(
				mChannelListService.getAction("GetChannelListDetail"));
		actionInvocation.setInput("uuid", uuid);
		actionInvocation.setInput("channelListId", channelListId);

		ActionCallback actionCallback = new ActionCallback(actionInvocation) {
			@Override
			public void success(ActionInvocation invocation) {
				ActionArgumentValue outVal = invocation
						.getOutput("executionStatus");
				ActionArgumentValue info = invocation
						.getOutput("channelListDetail");
				if (!outVal.toString().equals("0")) {
					callback.call(null);
				} else {
					XmlPullParser parser = Xml.newPullParser();
					try {
						parser.setInput(new StringReader((String) info
								.getValue()));
						int eventType = parser.getEventType();
						SparseArray<String> mappings = new SparseArray<String>();
						// channel and locator are not reset between entries, so an entry missing
						// one of them reuses the previous entry's value, or -1 and null before the
						// first entry.
						int channel = -1;
						String locator = null;
						// Each <entry> maps a channel number to a locator
						while (eventType != XmlPullParser.END_DOCUMENT) {
							switch (eventType) {
							case XmlPullParser.START_DOCUMENT:
								break;
							case XmlPullParser.START_TAG:
								String name = parser.getName();
								// A number that is not an integer throws NumberFormatException,
								// which the catch below turns into a null result for the whole
								// list.
								if (name.equalsIgnoreCase("number")) {
									channel = Integer.parseInt(parser.nextText()
											.trim());
								} else if (name.equalsIgnoreCase("locator")) {
									locator = parser.nextText().trim();
								}
								break;
							case XmlPullParser.END_TAG:
								// Each closing entry tag stores the pair; for example
								// "<entry><number>1</number><locator>a</locator></entry>" maps 1
								// to "a". A repeated number overwrites the earlier locator.
								if (parser.getName().equalsIgnoreCase("entry")) {
									mappings.put(channel, locator);
								}
								break;
							}
							eventType = parser.next();
						}
						Log.d(TAG, "getChannelMappings: done");
						callback.call(mappings);
					} catch (Exception e) {
						e.printStackTrace();
						Log.d(TAG, "getChannelMappings: error " + e.toString());
						callback.call(null);
					}
				}
			};

			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMsg) {
				Log.v(TAG, "getChannelListId:failure(" + invocation + ", "
						+ operation + ", " + defaultMsg + ")");
				Log.v(TAG, "getChannelMappings:failure, input = "
						+ invocation.getInputMap());
				Log.v(TAG, "getChannelMappings:failure, output = "
						+ invocation.getOutputMap());
				callback.call(null);
			};
		};
		((UpnpZappingHelper) getHelper()).executeActionCallback(actionCallback);
	}

	/**
	 * Sends both the locator and the channel number with the token and list id; true only for
	 * executionStatus "0", and false on any UPnP failure.
	 */
	private void setSelectedChannel(String uuid, String channelListId,
			String locator, int channelNumber, final Callback<Boolean> callback) {
		ActionInvocation actionInvocation = new ActionInvocation(
				mChannelSelectionService.getAction("SetSelectedChannel"));
		actionInvocation.setInput("uuid", uuid);
		actionInvocation.setInput("channelListId", channelListId);
		actionInvocation.setInput("locator", locator);
		actionInvocation.setInput("channelNumber", channelNumber);

		ActionCallback actionCallback = new ActionCallback(actionInvocation) {
			@Override
			public void success(ActionInvocation invocation) {
				ActionArgumentValue outVal = invocation
						.getOutput("executionStatus");
				callback.call(outVal.toString().equals("0"));
			};

			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMsg) {
				callback.call(false);
			};
		};
		((UpnpZappingHelper) getHelper()).executeActionCallback(actionCallback);
	}

	/**
	 * The same value is returned on every call, so every pairing request and registration uses it.
	 */
	private String getCanalsatApplicationUUID() {
		// Fixed identifier this application registers with the box
		return "uuid:8D57C386-7985-4977-8AFB-4E9A327381CB";
	}
}
