/*
 * Callback through which an observer receives each Result that an ObservableServerTool passes to
 * it.
 */
package com.midevik.synchroscreenlib.common;

import com.midevik.synchroscreenlib.utils.Result;

public interface ObserverServerTool 
{
	/** Recoit un resultat*/
	public void receiveResult(Result result);
}
