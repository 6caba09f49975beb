package com.midevik.synchroscreenlib.utils;

/**
 * A live channel detection: the service (channel) id and name, the delay of the audio heard
 * behind the broadcast in seconds, and the detection time in epoch seconds.
 */
public class SSDetectionLiveResult {

	private String mServiceId;
	private String mServiceName;
	private double mServiceDelay;
	/**
	 * Epoch seconds with a fractional part.
	 */
	private double mDetectionTime;

	public String getServiceId() {
		return mServiceId;
	}

	/**
	 * Spelled setServiceID while the getter is getServiceId; callers must use this spelling.
	 */
	public void setServiceID(String serviceId) {
		mServiceId = serviceId;
	}

	public String getServiceName() {
		return mServiceName;
	}

	public void setServiceName(String serviceName) {
		mServiceName = serviceName;
	}

	public double getServiceDelay() {
		return mServiceDelay;
	}

	public void setServiceDelay(double serviceDelay) {
		mServiceDelay = serviceDelay;
	}

	public double getDetectionTime() {
		return mDetectionTime;
	}

	public void setDetectionTime(double detectionTime) {
		mDetectionTime = detectionTime;
	}
}
