package com.midevik.synchroscreenlib.common;

import android.media.AudioFormat;

public class SSConfig 
{
	
	/*-------------------------------------------------------------------*
	 * ATTRIBUTS								   						 *
	 *-------------------------------------------------------------------*/
	/** Version de SYNCHRO*/
	public static String VERSION = "2.1.0";
	/** Duree de lecture dans le Buffer en secondes*/
	public static int BUFFER_DURATION_SECONDS = 1;
	/**
	 * Multiplier on 44100 Hz; RECORDER_SAMPLERATE and BUFFER_SIZE are computed from it once, when
	 * the class loads.
	 */
	private static int RATE = 1;
	/** Frequence d'enregistrement */ 
    public static int RECORDER_SAMPLERATE = 44100*RATE;
    /** Channel audio*/ 
    public static int RECORDER_CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    /** 16PCM*/
    public static int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Must match ENCODING_PCM_16BIT, which uses 2 bytes per sample.
     */
    private static int SAMPLE_SIZE = 2;
    /**
     * 44100 samples times 2 bytes gives 88200 bytes, one second of mono audio. Changing the fields
     * above it at runtime does not recompute this value.
     */
    public static int BUFFER_SIZE = RECORDER_SAMPLERATE*SAMPLE_SIZE;
    
    public static int FREQUENCY = 25;
    /** AMOUNT OF BUFFERS TO STORE FOR TIMESHIFT */ 
    public static int SIZE_FIFO_BUFFER = 6;
    /** TIMESHIFT INTERVAL d|duration of the matching audio signal for X computing */
    public static final int TIMESHIFT_INTERVAL = 300;
        
    /** SINGLETON */
    private static SSConfig INSTANCE = null;
	
	public static SSConfig getInstance()
	{
		if(null == INSTANCE)
		{
			INSTANCE = new SSConfig();
		}
		return INSTANCE;
	}
}
