/*
 * Contract for scheduling and cancelling recordings of airings, each reporting success to a
 * listener, plus queries about support for recurring recordings.
 */
package com.velnemex.fransat.util;

import com.velnemex.fransat.model.TVProgramAiring;

import java.util.List;

public interface PVRHelper {
	public interface PVRHelperListener {
		public void onCompletion(boolean success);
	}
	
	// Methods
	void registerProgramAiring(TVProgramAiring airing, long marginHead, long marginTail, PVRHelperListener listener);
	void cancelProgramAiring(TVProgramAiring airing, PVRHelperListener listener);
	
	// Properties
	boolean supportsRecurrence();
	List<String> getRecurrenceOptions();
}
