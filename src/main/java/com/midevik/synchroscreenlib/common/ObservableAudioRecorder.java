package com.midevik.synchroscreenlib.common;

/**
 * Source of audio buffers that supports only a single observer at a time.
 */
public interface ObservableAudioRecorder 
{
	/**	 Permet d'enregistrer un observer*/
	public void setObserverAudioRecorder(ObserverAudioRecorder observer);
	
	/**	 Permet de retirer l'observer*/
	public void removeObserverAudioRecorder();
	
	/**	 Transmet le buffer audio a l'observer*/
	public void updateObserverAudioRecorder(byte[] buffer);
}
