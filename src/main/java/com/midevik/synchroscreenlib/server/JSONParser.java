/*
 * Sends one recorded audio signature to the comparison server and returns the parsed JSON reply.
 * getJSONFromUrl reads the file named after the request index from external storage and
 * Base64-encodes it. It posts the signature with the terminal, customer and list identifiers to
 * the configured URL plus "/compare", then parses the body, deletes the file and wraps a 200 reply
 * in a Result. The status code and body are kept in instance fields, so one instance serves one
 * request at a time.
 */
package com.midevik.synchroscreenlib.server;

import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.midevik.synchroscreenlib.common.ConfigurationData;
import com.midevik.synchroscreenlib.common.ErrorException;
import com.midevik.synchroscreenlib.common.SSCommon;
import com.midevik.synchroscreenlib.common.SSConfig;
import com.midevik.synchroscreenlib.utils.Result;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to make http requests and to collect a JSON result.
 * 
 */
public class JSONParser {
	/*** json serialization object */
	private JSONObject mJObj = null;
	/*** json object as string */
	private String mJson = "";
	/*** received http response code */
	private int statusCode;
	/*** audio footprint to send to the server */
	private File mAudioFileSigned;

	/**
	 * Request to send an audio signature to the server.
	 * 
	 * @param requestId index of the request to send
	 * @param lastIdFound last id found by the server on the detection process
	 * @return a {@link Result} object to manage log differents http codes.
	 * @throws ErrorException on server communication error
	 */
	public Result getJSONFromUrl(int requestId, String lastIdFound) throws ErrorException {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// The file name ties the signature to its request: request 3 reads "sound3F", then
		// SSConfig.FREQUENCY, then ".sm1".
		String	audioFileName = "sound" + requestId + "F" + SSConfig.FREQUENCY + ".sm1";
		mAudioFileSigned = new File(Environment.getExternalStorageDirectory(),audioFileName);
		
		String base64EncryptedData = null;
		if (mAudioFileSigned.exists()) {
			try {
			// NO_WRAP keeps the Base64 text on one line so it can sit inside a JSON string; if
			// reading fails the value stays null and no request is sent.
			base64EncryptedData = Base64.encodeToString(FileUtils.readFileToByteArray(mAudioFileSigned),Base64.NO_WRAP);
			} catch (IOException e) {
				if (SSCommon.getInstance().isUseLogs())
					Log.e(SSCommon.getInstance().SYNCHROSCREEN,"Encode Base64 failed.");
			}
			// Both the encoded data and a server URL from the loaded configuration are needed;
			// otherwise only a log line is written, and the parsing below works on whatever mJson
			// already holds.
			if (base64EncryptedData != null && ConfigurationData.getInstance().getUrl() != null) {
				HttpPost httpPost = new HttpPost(ConfigurationData.getInstance().getUrl()+"/compare");
				httpPost.setHeader("Content-type", "application/json; charset=UTF-8");
				
				String params;
				try {
					// The body is assembled by hand: requestId as a number, the other identifiers
					// as strings, then an optional listID, and signature64 last so its closing
					// brace ends the object.
					params= "{\"requestId\":" + requestId +",\"terminalId\":\""+SSCommon.getInstance().getUUID() +"\",\"lastIdFound\":\"" + lastIdFound +"\",\"customerID\":\"" + SSCommon.getInstance().getCustomerId() +"\",";
					// listID is only sent when the configuration holds a non-empty one, because
					// the configuration step stores the attribute even when it is empty.
					if (ConfigurationData.getInstance().getListID() != null && ConfigurationData.getInstance().getListID().length() > 0)
					{
						params += "\"listID\":\"" + ConfigurationData.getInstance().getListID()+"\",";
					}
					params += "\"signature64\":\"" + base64EncryptedData + "\"}";
					httpPost.setEntity(new StringEntity(params));
					
					httpPost.setHeader("Content-type", "application/json");
					HttpResponse httpResponse = httpClient.execute(httpPost);
					// The status is read first. BasicResponseHandler returns the body as text but
					// throws HttpResponseException, a ClientProtocolException, for statuses of 300
					// and above, which surfaces as code -14.
					statusCode = httpResponse.getStatusLine().getStatusCode();
					BasicResponseHandler responseHandler = new BasicResponseHandler();
		            mJson = responseHandler.handleResponse(httpResponse);
				} catch (UnsupportedEncodingException e) {
					throw new ErrorException("Server communication error",-14);
				} catch (ClientProtocolException e) {
					throw new ErrorException("Server communication error",-14);
				} catch (IOException e) {
					throw new ErrorException("Server communication error",-14);
				} finally {
					// The connection manager is shut down on success and on every failure, so each
					// call releases the client it created.
					httpClient.getConnectionManager().shutdown();
				}
			} else {
				if (SSCommon.getInstance().isUseLogs())
					Log.e(SSCommon.getInstance().SYNCHROSCREEN,"Payload is null.");
			}

			try {
				// A body that is not a JSON object raises ErrorException -14 before the audio file
				// is removed.
				mJObj = new JSONObject(mJson);
			} catch (JSONException e) {
				throw new ErrorException("Server communication error",-14);
			}
			// The signature file is deleted once a reply has parsed, before the status is checked.
			SSCommon.getInstance().removeFileWithName(mAudioFileSigned);
			// A 200 status returns the parsed object with that status as its code.
			if (statusCode == 200) {
				return new Result(mJObj,statusCode,null);
			}
			else if (statusCode == 403) {
				return new Result(null,-2,"Identifier is not valid");
			}
		} else {
			if (SSCommon.getInstance().isUseLogs())
				Log.e(SSCommon.getInstance().SYNCHROSCREEN,"Audio file don't exist.");
		}
		// Null means there is nothing to report: either the audio file was missing or the status
		// matched neither branch. SSServerTool then posts no message.
		return null;
	}
}
