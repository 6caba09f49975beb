package com.midevik.synchroscreenlib.common;

/**
 * Receives each full audio buffer on the recording thread.
 */
public interface ObserverAudioRecorder 
{
	/** Recoit un buffer audio*/
	public void update(byte[] pAudioByte);
}
