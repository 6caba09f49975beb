package com.midevik.synchroscreenlib.audioRecorder;

import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.midevik.synchroscreenlib.common.ObservableAudioRecorder;
import com.midevik.synchroscreenlib.common.ObserverAudioRecorder;
import com.midevik.synchroscreenlib.common.SSCommon;
import com.midevik.synchroscreenlib.common.SSConfig;

/**
 * Lazy singleton with no synchronization, shared by every caller; the one AudioRecord it holds is
 * replaced on each startRecording and released on stopRecording.
 */
public class SSAudioRecorder implements ObservableAudioRecorder 
{
   /*-------------------------------------------------------------------*
	 * ATTRIBUTS								   						 *
	 *-------------------------------------------------------------------*/
	private static SSAudioRecorder 	INSTANCE = null;
   /** Observer pour la communication entre l'application utilisateur et le callback de record*/
	private ObserverAudioRecorder 	mObservateurAudioRecorder = null;
	/** Thread responsable de la lecture du buffer et de la transmission vers l'observer*/
	private Thread 					recordingThread = null;
	/** Booléen indiquant si la lecture des pistes doit commencer ou arreter*/
	private volatile boolean 		mIsRecording = false;
	/** Buffer contenant les trames audio*/
	private byte[] 					mAudioData;
	/**  Nombre de bytes de mAudioData lus a chaque appel de mAudioRecord.read()*/
	private int 					mBufferSize = 0;
	/** Objet permettant la lecture des pistes*/
	private AudioRecord				mAudioRecord;
	
	/*-------------------------------------------------------------------*
	 * CONSTRUCTEUR								   						 *
	 *-------------------------------------------------------------------*/
	/** Constructeur
	 */	
	private SSAudioRecorder()
	{
		/* Buffer = le plus grand entre la taille minimum definie par la methode*/
		/* et SSConfig.BUFFER_SIZE                                              */ 
		mBufferSize = AudioRecord.getMinBufferSize(SSConfig.RECORDER_SAMPLERATE, SSConfig.RECORDER_CHANNEL, SSConfig.RECORDER_AUDIO_ENCODING);
		// The buffer size is the larger of the platform minimum and BUFFER_SIZE. With 44100 Hz and
		// 2-byte samples that is 88200 bytes, so each full read carries about one second of mono
		// audio.
		if (SSConfig.BUFFER_SIZE > mBufferSize)
		{
			mBufferSize = SSConfig.BUFFER_SIZE;
		}
		mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SSConfig.RECORDER_SAMPLERATE, SSConfig.RECORDER_CHANNEL, SSConfig.RECORDER_AUDIO_ENCODING, mBufferSize);
		// A failed init is only logged, not thrown, so the instance still exists with an unusable
		// recorder.
		if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) 
		{
		  	if(SSCommon.getInstance().isUseLogs())
		  	{
		  		Log.e(SSCommon.getInstance().getTag(), "AudioRecord init failed");
		  	}
	    }
	}
	
	/*-------------------------------------------------------------------*
	 * METHODE GET INSTANCE				   								 *
	 *-------------------------------------------------------------------*/
	/** methode getInstance du singleton
	 *   
	 */
	public static SSAudioRecorder getInstance()
	{
		if(null == INSTANCE)
		{
			INSTANCE = new SSAudioRecorder();
		}
		return INSTANCE;
	}
	
	/*-------------------------------------------------------------------*
	 * METHODE START RECORDING						   				 	 *
	 *-------------------------------------------------------------------*/
	/**  Demarre le thread permettant la lecture audio des pistes et la transmission vers l'observer
	 */
	public void startRecording()
    {
		// A fresh AudioRecord is built on every start because stopRecording releases the previous
		// one and sets it to null.
		mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SSConfig.RECORDER_SAMPLERATE, SSConfig.RECORDER_CHANNEL, SSConfig.RECORDER_AUDIO_ENCODING, mBufferSize);
		
		if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) 
		{
		  	if(SSCommon.getInstance().isUseLogs())
		  	{
		  		Log.e(SSCommon.getInstance().getTag(), "AudioRecord init failed");
		  	}
	    }
		else 
		{
			// Priorite audio urgente pour le thread appelant.
	        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
	        // The buffer is allocated only here and set to null on stop, so a read needs a prior
	        // start.
	        mAudioData =  new byte[mBufferSize];
	        mAudioRecord.startRecording();
	        
	        // The flag must be set before the thread starts, or the read loop would exit at once.
	        mIsRecording = true;
	        if(SSCommon.getInstance().getLogUse())
	        {
	        	Log.i(SSCommon.getInstance().getTag(), "Start record");
	        }
	        recordingThread = new Thread(new Runnable() 
	        {
	             public void run() 
	             {
	                 writeAudioDataToBuffer();
	             }
	        }, "AudioRecorder Thread");
	        recordingThread.start();
	    }
    }
    
	/*-------------------------------------------------------------------*
	 * METHODE WRITE AUDIO DATA TO BUFFER  						 	 *
	 *-------------------------------------------------------------------*/
	/** Boucle de lecture audio tant que l'enregistrement est actif, chaque buffer complet est transmis a l'observer
	 */
    private void writeAudioDataToBuffer() 
    {
        while (mIsRecording) 
        {
            // This blocks until mBufferSize bytes are read or an error code comes back.
            int  numberOfBytesReadFromAudioRecord =  mAudioRecord.read(mAudioData, 0, mBufferSize);
            // Error codes end the loop by throwing on the recording thread, not on the caller's
            // thread.
            if (AudioRecord.ERROR_INVALID_OPERATION == numberOfBytesReadFromAudioRecord)
            {
                throw new IllegalStateException("read() returned AudioRecord.ERROR_INVALID_OPERATION");
            }
            else if (AudioRecord.ERROR_BAD_VALUE == numberOfBytesReadFromAudioRecord)
            {
               throw new IllegalStateException("read() returned AudioRecord.ERROR_BAD_VALUE");
            }
            else if (AudioRecord.ERROR_INVALID_OPERATION == numberOfBytesReadFromAudioRecord) 
            { 
               throw new IllegalStateException("read() returned AudioRecord.ERROR_INVALID_OPERATION"); 
            }
            else if (numberOfBytesReadFromAudioRecord == mBufferSize)
            {
            	// The same array is reused on every read, so the observer must copy the data if it
            	// keeps it beyond this call.
            	updateObserverAudioRecorder(mAudioData);
            } 
            else
            {
            	if(SSCommon.getInstance().isUseLogs())
            	{
            		Log.e(SSCommon.getInstance().getTag(), "StoreBuffer failed");
            	}
            }
        }
    }
	
    /*-------------------------------------------------------------------*
	 * METHODE STOP RECORDING						   				 	 *
	 *-------------------------------------------------------------------*/
	/** Permet d'arreter la lecture audio des buffers
	 */
    public void stopRecording()
    {
    	if(SSCommon.getInstance().getLogUse())
        {
        	Log.i(SSCommon.getInstance().getTag(), "Stop record");
        }
    	if (null != mAudioRecord)
        {
			// The flag is cleared before stop and release so that the loop ends after its current
			// read; the reading thread is waited for, so it never reads a released recorder.
			mIsRecording = false;
			mAudioRecord.stop();
			if (null != recordingThread)
			{
				try
				{
					recordingThread.join();
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
				}
			}
			mAudioRecord.release();
			// Later calls see a null recorder and skip stop and release, so calling stop twice is
			// harmless.
			mAudioRecord = null;
			mAudioData = null;
        }
    }

	/*-------------------------------------------------------------------*
	 *  METHODES DE L'OBSERVABLE										 *
	 *-------------------------------------------------------------------*/
	@Override
	public void setObserverAudioRecorder(ObserverAudioRecorder o) 
	{
		mObservateurAudioRecorder = o;
	}

	@Override
	public void removeObserverAudioRecorder() 
	{
		mObservateurAudioRecorder = null;
	}

	@Override
	public void updateObserverAudioRecorder(byte[] buffer) 
	{
         if (mObservateurAudioRecorder != null) 
        {
        	 // This runs on the recording thread, not on the thread that called startRecording.
        	 mObservateurAudioRecorder.update(buffer);
        }
    }
	
	/*******************************************/
	/* mutateurs                               */
	/*******************************************/ 
	public ObserverAudioRecorder getObservateurAudioRecorder() 
	{
		return mObservateurAudioRecorder;
	}

	public boolean isRecording() 
	{
		return mIsRecording;
	}
	
	public void setRecording(boolean isRuning)
	{
		this.mIsRecording = isRuning;
	}
}
