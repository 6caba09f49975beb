package com.velnemex.fransat.ui;

/**
 * What the menu and the top bar ask of the activity that hosts them.
 */
public interface ApplicationActionResponder {

	public enum ScreenType {
		NOWONTV, ALLTYPES, NEWS, EPG, TVSHOWS, CATCHUP, BUZZ, SELECTION
	}

	public void search(String query);

	public void displayScreen(ScreenType screenType);

	/**
	 * MainActivity opens the settings screen whatever item is.
	 */
	public void showSettings(int item);

	public void showMenu();
}
