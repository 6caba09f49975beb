/*
 * Contract for an account connection: callers read the stored login state and start connect or
 * disconnect operations, which report back to a listener with an integer completion code.
 */
package com.velnemex.fransat.util;

public interface AccountConnectorHelper {
	public static final int COMPLETION_NO_ERROR = 0;
	public static final int COMPLETION_ERROR_DEFAULT = -1;
	public static final int COMPLETION_ERROR_FAILURE = -2;
	
	public interface AccountConnectorHelperListener {
		public void onCompletion(int code);
	}
	
	// Login parameters
	public boolean isConnected();
	public String getLogin();
	public String getPassword();
	public void setConnected(boolean isConnected);
	
	// Operations
	public void doConnectWithLogin(String login, String password, AccountConnectorHelperListener listener);
	public void doDisconnect(AccountConnectorHelperListener listener);	
}
