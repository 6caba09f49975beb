package com.midevik.synchroscreenlib.utils;

/**
 * A file detection: the file id, the position heard in it in seconds, and the detection time in
 * epoch seconds.
 */
public class SSDetectionFileResult {

	private String mFileId;
	private double mServiceDelay;
	/**
	 * Epoch seconds with a fractional part.
	 */
	private double mDetectionTime;

	public String getFileId() {
		return mFileId;
	}

	public void setFileId(String fileId) {
		mFileId = fileId;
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
