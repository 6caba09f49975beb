package com.midevik.synchroscreenlib.utils;

import org.json.JSONObject;

/**
 * What the server tool hands back: the server's JSON answer with its code and message, and the
 * live or file detection made from it.
 */
public class Result {

	private JSONObject mJsonObject;
	private int mCode;
	private String mMessage;
	/**
	 * Both detections stay null until their setters run; the constructor fills only the answer,
	 * code and message.
	 */
	private SSDetectionLiveResult mResultLive;
	private SSDetectionFileResult mResultFile;

	public Result(JSONObject json, int code, String message) {
		mJsonObject = json;
		mCode = code;
		mMessage = message;
	}

	public JSONObject getJsonObject() {
		return mJsonObject;
	}

	public int getCode() {
		return mCode;
	}

	public String getMessage() {
		return mMessage;
	}

	public SSDetectionLiveResult getResultLive() {
		return mResultLive;
	}

	public void setResultLive(SSDetectionLiveResult resultLive) {
		mResultLive = resultLive;
	}

	public SSDetectionFileResult getResultFile() {
		return mResultFile;
	}

	public void setResultFile(SSDetectionFileResult resultFile) {
		mResultFile = resultFile;
	}
}
