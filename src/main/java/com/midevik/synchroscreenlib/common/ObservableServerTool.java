package com.midevik.synchroscreenlib.common;

import com.midevik.synchroscreenlib.utils.Result;

/**
 * Source of results that supports only a single observer at a time; setting a new observer
 * replaces the old one.
 */
public interface ObservableServerTool 
{
	/**	 Permet d'enregistrer un observer*/
	public void setObserverServerTool(ObserverServerTool observer);
	
	/**	 Permet de retirer l'observer*/
	public void removeObserverServerTool();
	
	/**	 Transmet le resultat a l'observer*/
	public void updateObserverServerTool(Result result);
}
