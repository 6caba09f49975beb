/*
 * Runs the detection round trip with the server and reports matches to a single observer.
 * sendSignatureToServerWithIndex calls JSONParser on a new thread and posts its Result to
 * mHandlerServerResponse. The handler's callback runs compare for replies carrying JSON and
 * forwards error results straight to the observer. compare keeps the last source id and a run
 * count across replies, and notifies only once the same source has come back detectionCheckNb
 * times in a row. getConfigurationFile loads and checks the configuration that the other methods
 * read through ConfigurationData.
 */
package com.midevik.synchroscreenlib.server;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.midevik.synchroscreenlib.common.ConfigurationData;
import com.midevik.synchroscreenlib.common.ErrorException;
import com.midevik.synchroscreenlib.common.ObservableServerTool;
import com.midevik.synchroscreenlib.common.ObserverServerTool;
import com.midevik.synchroscreenlib.common.SSCommon;
import com.midevik.synchroscreenlib.utils.Result;
import com.midevik.synchroscreenlib.utils.SSDetectionFileResult;
import com.midevik.synchroscreenlib.utils.SSDetectionLiveResult;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class SSServerTool - Tool to manage server and status compare
 * 
 */
public class SSServerTool implements ObservableServerTool{

	/*** Instance */
    private static SSServerTool INSTANCE=null;
	/*** json serialization object */
	private JSONObject mParams;
	/*** count common detections with same source id */
	private int commonDetections;
	/*** last source id processed */
	private String mLastIdFound;
	/*** flag returned by the server response handler */
	private boolean mIsFoundResult;
	
	/*** comparaison server result */
	private static final String TAG_ID = "requestId";
	private static final String TAG_SID = "idFound";
	private static final String TAG_RESULT = "result";
	private static final String TAG_TIME_OFFSET = "time_offset";
	
	    
	/*** 
	 * ObserverServerTool - Observate object detection results 
	 * and send the broadcast messages to the sdk user
	 */
	private ObserverServerTool mObservateurServerTool = null;
	
	
	/**
     * Constructor of class
     */
    private SSServerTool() {
    	// Starting at "0" gives the first request a lastIdFound value before any source has been
    	// matched.
    	mLastIdFound = "0";
    }
    
    public static SSServerTool getInstance() {
		// One shared instance holds the run count and the last id across all requests.
		if(INSTANCE == null) {
		    INSTANCE = new SSServerTool();
		}
		return INSTANCE; 
    }
    
    /**
     * Method to get configuration file from server.
     * @throws ErrorException
     */
    public void getConfigurationFile() throws ErrorException {
    	// XMLParser fills ConfigurationData as a side effect; the checks below read that shared
    	// state rather than a return value.
    	XMLParser xmlParser = new XMLParser();
    	try {
    		xmlParser.parseGetConfig();
    	} catch (ErrorException e) {
    		// other errors are ignored, the loaded configuration is checked below
    		if (e.getCode() == -12 || e.getCode() == -13 || e.getCode() == -14) {
    			throw e;
    		}
    	}
    	// The configuration is accepted only when a configuration id is set and its customerID
    	// equals the one held by SSCommon. For example, a file declaring customer "A" loaded while
    	// SSCommon holds "B" fails with -12.
    	if (ConfigurationData.getInstance() == null || ConfigurationData.getInstance().getConfigurationId() == null || ConfigurationData.getInstance().getCustomerId() == null || !ConfigurationData.getInstance().getCustomerId().equals(SSCommon.getInstance().getCustomerId())) {
    		throw new ErrorException("Error detected during configuration",-12);
    	}
    }

    /**
     * Method to send an audio print to server.
     * @param index of the request to send.
     */
    public void sendSignatureToServerWithIndex(final int index) {
		// The request runs off the calling thread because JSONParser does blocking network I/O;
		// mLastIdFound is read when the thread runs, not when this method is called.
		new Thread() {
    		@Override
    		public void run() {
				JSONParser jparser = new JSONParser();
				Result serverResult = null;
				try {	
					serverResult = jparser.getJSONFromUrl(index, mLastIdFound);
				} catch (ErrorException e1) {
					if (SSCommon.getInstance().isUseLogs())
						Log.e(SSCommon.getInstance().SYNCHROSCREEN,e1.getMessage());
					// Errors become a Result with no JSON object plus the exception's code and
					// message, so the handler passes them to the observer instead of comparing.
					serverResult = new Result(null,e1.getCode(),e1.getMessage());
				}
				// A null Result, from a missing audio file or an unhandled status, produces no
				// message at all.
				if (serverResult != null) {
		    		// Posting through the Handler moves compare and the observer callbacks onto
		    		// the Handler's looper thread, where mLastIdFound and commonDetections are
		    		// updated.
		    		Message msg = SSServerTool.this.mHandlerServerResponse.obtainMessage();
		    		msg.obj = serverResult;
		    		SSServerTool.this.mHandlerServerResponse.sendMessage(msg);
				}
    		}
		}.start();
    }
    
    /**
     * Handler server response
     */
    private final Handler mHandlerServerResponse = new Handler(new Handler.Callback() {

		// Handler(Callback) binds to the looper of the thread that creates the singleton, so
		// getInstance must first be called on a thread that has a looper.
		@Override
		public boolean handleMessage(Message msg) {
			Result serverResult = (Result) msg.obj;
			// mIsFoundResult is cleared for each message and returned as the callback's handled
			// flag. An ErrorException from compare is dropped, so a malformed reply notifies no
			// one.
			mIsFoundResult = false;
			if(serverResult != null && serverResult.getJsonObject() != null) {
				try {	
					SSServerTool.this.compare(serverResult);
				} catch (ErrorException e1) {
				}
			} else {
				// Results without JSON, such as communication errors carrying a negative code, go
				// to the observer unchanged.
				SSServerTool.this.updateObserverServerTool(serverResult);
			}
			return mIsFoundResult;
		}
   	});
    
      
	/**
     * Manage server response.
     * @param result server result holding the json object.
     * @throws ErrorException.
     */
    private void compare(Result result) throws ErrorException {
    	// Both configuration types read requestId, result, idFound and time_offset from the reply.
    	// A zero requestId, an empty object, or a missing or mistyped field becomes ErrorException
    	// -14, and types other than LIVE and FILE are ignored.
    	if (SSCommon.getInstance().isUseLogs())
    		Log.i(SSCommon.getInstance().SYNCHROSCREEN, "Compare");
    	
    	try {	
    		if (result != null && result.getJsonObject() != null && result.getJsonObject().length() > 0) {
	    		mParams = result.getJsonObject();
	    		if (mParams != null) {
	    			if (ConfigurationData.getInstance().getType() == ConfigurationData.ConfigurationType.LIVE) {
	    				int requestId = mParams.getInt(TAG_ID);
	    				// requestId also indexes the stored detection times, so a reply must echo
	    				// a non-zero index.
	    				if (requestId != 0) {
			    			int serverResult = mParams.getInt(TAG_RESULT);
			    			double detectionTime = ConfigurationData.getInstance().getDetectionTimeWithIndex(requestId);
			    			// Only result 1 is a match. Other values leave the run count and the
			    			// last id untouched, so a miss between two hits of the same source
			    			// does not break the run.
			    			if(serverResult == 1) {
			    				String sid = mParams.getString(TAG_SID);
			    				double timeOffset = mParams.getDouble(TAG_TIME_OFFSET);
			    				if (SSCommon.getInstance().isUseLogs())
			    					Log.i(SSCommon.getInstance().SYNCHROSCREEN,"Response to request " + requestId + " - Source : " + sid +" - "+ timeOffset + "s (Server result = "+serverResult+")");
			    				// Run counting: with detectionCheckNb 2, replies naming 5, 5, 7, 5
			    				// give counts 1, 2, 1, 1, so only the second reply notifies.
			    				// Further consecutive replies naming 5 keep notifying, since the
			    				// count keeps rising.
			    				if(sid.equals(mLastIdFound)) {
			    					commonDetections++;
			    				} else {
			    					commonDetections = 1;
			    				}
			    				mLastIdFound = sid;
			
			    				/* name search */
			    				String name = SSCommon.getInstance().getChannelName(Integer.parseInt(sid));
			    				
			    				// With the filter on, a source must also have a non-empty channel
			    				// name; with it off, any source passes once the count is reached.
			    				if(commonDetections >= ConfigurationData.getInstance().getDetectionCheckNb() && ((ConfigurationData.getInstance().getFilter() && name != null && name.length() > 0) || (!ConfigurationData.getInstance().getFilter()))) { // check if number of common response is ok
		
				    				SSDetectionLiveResult liveResult = new SSDetectionLiveResult();
		
				    				liveResult.setServiceID(sid);
				    				if (name != null && name.length() > 0) {
					    				liveResult.setServiceName(name);
				    				}
				    				liveResult.setServiceDelay(timeOffset);
		
									// -1 marks an index with no recorded detection time, and the
									// current epoch time in whole seconds is used instead.
									if (detectionTime != -1) {
				    					liveResult.setDetectionTime(detectionTime);
				    				} else {
				    					liveResult.setDetectionTime(Calendar.getInstance().getTimeInMillis() / 1000L);
				    				}
									// The observer receives the same Result object that came in,
									// now carrying the live detection.
									result.setResultLive(liveResult);
									updateObserverServerTool(result);
			    				}								
			    			} 
	    				} else {
	    	    			if (SSCommon.getInstance().isUseLogs())
	    	    				Log.e(SSCommon.getInstance().SYNCHROSCREEN, "Server communication error");
	    	    			throw new ErrorException("Server communication error",-14);
	    				}

	    			} else if (ConfigurationData.getInstance().getType() == ConfigurationData.ConfigurationType.FILE) {
	    				// FILE mode repeats the live run counting but applies no name filter and
	    				// reports a file id instead of a service.
	    				int requestId = mParams.getInt(TAG_ID);
	    				if (requestId != 0) {
	    					int serverResult = mParams.getInt(TAG_RESULT);
	    					double detectionTime = ConfigurationData.getInstance().getDetectionTimeWithIndex(requestId);
	    					if(serverResult == 1) {
	    						String sid = mParams.getString(TAG_SID);
	    						double timeOffset = mParams.getDouble(TAG_TIME_OFFSET);
	    						if (SSCommon.getInstance().isUseLogs())
	    							Log.i(SSCommon.getInstance().SYNCHROSCREEN,"Response to request " + requestId + " - Source : " + sid +" - "+ timeOffset + "s (Server result = "+serverResult+")");
	
	    						if(sid.equals(mLastIdFound)) {
	    							commonDetections++;
	    						} else {
	    							commonDetections = 1;
	    						}
	    						mLastIdFound = sid;
	
	    						if(commonDetections >= ConfigurationData.getInstance().getDetectionCheckNb()) {
	    							SSDetectionFileResult fileResult = new SSDetectionFileResult();

	    							fileResult.setFileId(sid);
	    							fileResult.setServiceDelay(timeOffset);

	    							if (detectionTime != -1) {
	    								fileResult.setDetectionTime(detectionTime);
	    							} else {
	    								fileResult.setDetectionTime(Calendar.getInstance().getTimeInMillis() / 1000L);
	    							}
	    							result.setResultFile(fileResult);
	    							updateObserverServerTool(result);
	    						}
	    					} 
	    				} else {
	    	    			if (SSCommon.getInstance().isUseLogs())
	    	    				Log.e(SSCommon.getInstance().SYNCHROSCREEN, "Server communication error");
	    	    			throw new ErrorException("Server communication error",-14);
	    				}
	    			}
	    		} else {
	    			if (SSCommon.getInstance().isUseLogs())
	    				Log.e(SSCommon.getInstance().SYNCHROSCREEN, "Server error: No params in response");
	    			throw new ErrorException("Server communication error",-14);
	    		}
    		} else {
    			if (SSCommon.getInstance().isUseLogs())
    				Log.e(SSCommon.getInstance().SYNCHROSCREEN, "Server error: No response");
    			throw new ErrorException("Server communication error",-14);
    		}
    	} catch (JSONException e) {
			// getInt, getString and getDouble throw JSONException when a field is missing or
			// cannot be converted, and that is reported as -14 too.
			if (SSCommon.getInstance().isUseLogs())
    			Log.e(SSCommon.getInstance().SYNCHROSCREEN, "JSON data serialization error.");
			throw new ErrorException("Server communication error",-14);
    	}
    }
    
    /**
	 * Assign an observer-server
	 */
	@Override
	public void setObserverServerTool(ObserverServerTool o){
		// Only one observer is held; assigning another replaces it.
		mObservateurServerTool=o;
	}

	/**
	 * Remove the assigned observer-server
	 */
	@Override
	public void removeObserverServerTool(){
		mObservateurServerTool=null;
	}

	/**
	 * Notify the observer-server if one is available
	 */ 
	@Override
	public void updateObserverServerTool(Result result){
		// With no observer set, results are discarded.
		if(mObservateurServerTool!=null)
			mObservateurServerTool.receiveResult(result);
	}
	
	public ObserverServerTool getObservateurServerTool() {
		return mObservateurServerTool;
	}
}
