package com.midevik.synchroscreenlib.utils;

/**
 * Receives SynchroScreen's detections and errors on the main thread.
 */
public interface ResultListener {

	public void synchroScreenDidSendLiveResult(SSDetectionLiveResult result);

	public void synchroScreenDidSendFileResult(SSDetectionFileResult result);

	/**
	 * Failures come here, apart from detections, with a code and a message.
	 */
	public void synchroScreenDidSendError(int errorCode, String errorMsg);
}
