package com.midevik.synchroscreenlib;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.midevik.synchroscreenlib.audioRecorder.SSAudioRecorder;
import com.midevik.synchroscreenlib.common.ConfigurationData;
import com.midevik.synchroscreenlib.common.ErrorException;
import com.midevik.synchroscreenlib.common.ObserverServerTool;
import com.midevik.synchroscreenlib.common.SSCommon;
import com.midevik.synchroscreenlib.common.SSConfig;
import com.midevik.synchroscreenlib.server.SSServerTool;
import com.midevik.synchroscreenlib.signatureMaker.SSSignature;
import com.midevik.synchroscreenlib.utils.Result;
import com.midevik.synchroscreenlib.utils.ResultListener;

import org.apache.commons.collections.buffer.CircularFifoBuffer;

/**
 * Singleton that wires the audio recorder, signature maker and server tool together. It forwards
 * server results to the ResultListener.
 */
public class SynchroScreen implements
        ObserverServerTool {

    private static SynchroScreen sInstance;

    private boolean mIsInitOK;
    /**
     * Static and created only once. It outlives re-initialisation and is only emptied by
     * stopAllProcesses().
     */
    public static CircularFifoBuffer mCircularFifoBuffer;
    private ResultListener mResultListener;
    private Context mContext;

    /**
     * Get singleton instance of SynchroScreen
     * @return SynchroScreen instance
     */
    public static SynchroScreen getInstance() {
        // Locking on the class makes concurrent first calls share one instance.
        synchronized (SynchroScreen.class) {
            if (sInstance == null) {
                sInstance = new SynchroScreen();
            }
            return sInstance;
        }
    }

    /**
     * Private constructor
     */
    private SynchroScreen() {
    }

    /**
     * Initialize SynchroScreen with customer id
     * @param customerId
     * @param configurationId
     * @throws ErrorException
     */
    public void initWithId(Context context, String customerId, String configurationId, boolean useLogs) throws ErrorException {

        // Re-initialising tears down the previous session before anything is reset.
        if(mIsInitOK){
            stopAllProcesses();
        }

        // Shared values are reset first, so the log flag and ids below are set on a clean state.
        SSCommon.getInstance().initValues();
        ConfigurationData.getInstance().initValues();
        SSCommon.getInstance().setLogUse(useLogs);
        if (SSCommon.getInstance().isUseLogs()) Log.i(SSCommon.getInstance().SYNCHROSCREEN, "Init");

        // Get context
        mContext = context;

        // Set application UUID
        String uuid = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID from Settings.Secure serves as the device identifier.
        SSCommon.getInstance().setUUID(uuid);

        // Set tag version
        initLogTag();

        // Each failed step throws an ErrorException with its own negative code and leaves
        // mIsInitOK false.
        if (!SSCommon.getInstance().checkConditions(mContext)) {
            // Conditions are not valid
            mIsInitOK = false;
            if (SSCommon.getInstance().isUseLogs()) Log.e(SSCommon.getInstance().SYNCHROSCREEN, "Hardware conditions failed");
            throw new ErrorException("Hardware conditions failed", -1);
        }
        else{
            if (SSCommon.getInstance().isUseLogs()) Log.i(SSCommon.getInstance().SYNCHROSCREEN, "Hardware conditions checked");
        }

        if (customerId == null){
            // Customer id is not valid
            mIsInitOK = false;
            if (SSCommon.getInstance().isUseLogs()) Log.e(SSCommon.getInstance().SYNCHROSCREEN, "Identifier is not valid");
            throw new ErrorException("SynchroScreen init with invalid identifier", -2);
        }
        else{
            // Stored before the configuration id is checked, so a failure there leaves the
            // customer id set. Only null is rejected, not empty strings.
            SSCommon.getInstance().setCustomerId(customerId);
        }

        if (configurationId == null){
            // Configuration id is not valid
            mIsInitOK = false;
            if (SSCommon.getInstance().isUseLogs()) Log.e(SSCommon.getInstance().SYNCHROSCREEN, "Identifier is not valid");
            throw new ErrorException("SynchroScreen init with invalid identifier", -2);
        }
        else{
            SSCommon.getInstance().setConfigurationId(configurationId);
        }

        // A null singleton from getInstance() is treated as a failed initialisation.
        if (SSAudioRecorder.getInstance() == null) {
            // Audiorecorder init failed
            mIsInitOK = false;
            throw new ErrorException("AudioRecorder init failed", -3);
        }
        else{
            if (SSCommon.getInstance().isUseLogs()) Log.i(SSCommon.getInstance().SYNCHROSCREEN, "AudioRecorder initialized");
        }

        // Init SSSignature
        if (SSSignature.getInstance() == null) {
            // Signature init failed
            mIsInitOK = false;
            throw new ErrorException("Signature init failed", -4);
        }
        else{
            if (SSCommon.getInstance().isUseLogs()) Log.i(SSCommon.getInstance().SYNCHROSCREEN, "Signature initialized");
        }

        // Init SSServerTool
        if (SSServerTool.getInstance() == null) {
            // ServerTool init failed
            mIsInitOK = false;
            throw new ErrorException("ServerTool init failed", -5);
        }
        else{
            if (SSCommon.getInstance().isUseLogs()) Log.i(SSCommon.getInstance().SYNCHROSCREEN, "ServerTool initialized");
        }

        // Get configuration file through ServerTool
        try {
            SSServerTool.getInstance().getConfigurationFile();
        } catch (ErrorException e) {
            // Any other configuration error is swallowed and init goes on. mIsInitOK becomes true
            // again at the end if the remaining steps succeed.
            mIsInitOK = false;
            // Only these error codes abort the init
            if(e.getCode() == -12
                    || e.getCode() == -13
                    || e.getCode() == -14) {
                throw e;
            }
        }
        if (SSCommon.getInstance().isUseLogs()) Log.i(SSCommon.getInstance().SYNCHROSCREEN, "Configuration initialized");

        // Set servertool obserer
        SSServerTool.getInstance().setObserverServerTool(this);

        // Clear files remaining from last session to "empty SM1" folder
        SSCommon.getInstance().removeFilesWithExt("sm1");

        // Init SynchroScreen circular buffer
        if (mCircularFifoBuffer == null){
            // Capacity comes from SSConfig.SIZE_FIFO_BUFFER. CircularFifoBuffer discards its
            // oldest entry when full.
            mCircularFifoBuffer = new CircularFifoBuffer(SSConfig.SIZE_FIFO_BUFFER);
        }

        // Error when circular buffer init failed
        if (mCircularFifoBuffer == null) {
            throw new ErrorException("CircularBuffer init failed", -6);
        }
        else{
            if (SSCommon.getInstance().isUseLogs()) Log.i(SSCommon.getInstance().SYNCHROSCREEN, "CircularBufferManager initialized");
        }

        // Set audio recorder observer
        SSAudioRecorder.getInstance().setObserverAudioRecorder(SSSignature.getInstance());

        // Open SignatureManger
        if (!SSSignature.getInstance().openSignature()) {
            // Signature open failed
            throw new ErrorException("Signature open failed.", -11);
        }

        // Start AudioRecorder
        SSAudioRecorder.getInstance().startRecording();

        // Check if audio recorder started successfully
        if (SSAudioRecorder.getInstance().isRecording()) {
            // Ok
        }
        else {
            // Auio recorder is not recording
            throw new ErrorException("AudioRecorder start failed.", -15);
        }

        // Everything is ok, init is correctly done
        mIsInitOK = true;
    }

    /**
     * Start to allow processing data
     * @throws ErrorException
     */
    public void start() throws ErrorException {
        if (SSCommon.getInstance().isUseLogs()) Log.i(SSCommon.getInstance().SYNCHROSCREEN, "Start");
        // start() and stop() only flip the start-asked flag that cyclic processing reads. They
        // throw -7 or -9 if the last init did not complete.
        if (mIsInitOK) {
            // Set start tag to true to allow cyclic processing
            SSCommon.getInstance().setStartAsked(true);
        }
        else {
            // Init has not been done
            throw new ErrorException("SynchroScreen init failed, cannot be started", -7);
        }
    }

    /**
     * Stop signature treatment
     * @throws ErrorException
     */
    public void stop() throws ErrorException {
        if (SSCommon.getInstance().isUseLogs()) Log.i(SSCommon.getInstance().SYNCHROSCREEN, "Stop");
        if (mIsInitOK) {
            // Set start tag to false to stop cyclic processing
            SSCommon.getInstance().setStartAsked(false);
        }
        else {
            // Init has not been done
            throw new ErrorException("SynchroScreen init failed, cannot be stopped", -9);
        }
    }

    /**
     * Stop and clean all processes
     */
    protected void stopAllProcesses() {

        // Remove ObserverServerTool linbkage
        SSServerTool.getInstance().removeObserverServerTool();

        // Stop only if init is ok
        if (mIsInitOK){
            // mIsInitOK is true here, so stop() cannot throw.
            try {
                stop();
            } catch (ErrorException e) {
            }
        }

        // Stop audio recorder
        // Stop recording if it is currently recording
        if (SSAudioRecorder.getInstance().isRecording()) {
            SSAudioRecorder.getInstance().stopRecording();
        }

        // Remove observer on SSAudioRecorder
        SSAudioRecorder.getInstance().removeObserverAudioRecorder();

        // Remove ObserverServerTool linbkage
        SSServerTool.getInstance().removeObserverServerTool();

        // Set signature end by asking it
        if(SSSignature.getInstance() != null) {
            // The signature is asked to stop, then this blocks the calling thread until it has
            // released the buffer and finished any file save.
            SSSignature.getInstance().setStopProcessAsked(true);
            while (SSSignature.getInstance().isUsingBuffer() ||
                    SSSignature.getInstance().isSavingFile()) {
                // Wait until buffer is not used by signature to be stopped and SSSignature cleaned
                // or wait until it has done its job if it is saving a file
            }
        }

        // Call CallClose of SSSignature to clean it
        if(SSSignature.getInstance() != null) {
            // Closing happens only after that wait. The stop flag is reset so the next
            // openSignature() session is not asked to stop immediately.
            SSSignature.getInstance().closeSignature();
            SSSignature.getInstance().setStopProcessAsked(false);
        }

        // Clear files remaining from last session to "empty SM1" folder
        SSCommon.getInstance().removeFilesWithExt("sm1");

        // Clear signature buffer
        if (mCircularFifoBuffer != null) {
            // The buffer is emptied but kept for the next init.
            if (!mCircularFifoBuffer.isEmpty()){
                mCircularFifoBuffer.clear();
            }
        }

        // Set init tag to "not initialized"
        mIsInitOK = false;
    }

    /**
     * Make sure that stop is called
     */
    @Override
    protected void finalize() throws Throwable {
        // Runs when the instance is garbage-collected, and also drops the singleton reference.
        stopAllProcesses();

        // Put singleton to null
        sInstance = null;
    }

    /**
     * Sets the listener receiving the results
     * @param resultListener
     */
    public void setOnReturnResult(ResultListener resultListener)
    {
        mResultListener = resultListener;
    }

    /**
     * Returns results to source of init constructor
     * @param result
     */
    @Override
    public void receiveResult(Result result) {
        // Results are dropped when no listener is set. Code 200 with a live result wins over a
        // file result. Any other code, or 200 with neither payload, goes to
        // synchroScreenDidSendError.
        if (mResultListener != null && result != null){
            // A result is expeted
            // Process result
            if (result.getResultLive() != null && result.getCode() == 200) {
                // Live Result
                mResultListener.synchroScreenDidSendLiveResult(result.getResultLive());
            } else if (result.getResultFile() != null && result.getCode() == 200) {
                // File Result
                mResultListener.synchroScreenDidSendFileResult(result.getResultFile());
            } else {
                // Error Result
                mResultListener.synchroScreenDidSendError(result.getCode(), result.getMessage());
            }
        }
    }

    /**
     * Set the log tag with the library version
     */
    private void initLogTag() {
        // Init log tag
        SSCommon.getInstance().setTag("|libSynchroScreen " + SSConfig.VERSION + "|");
    }
}
