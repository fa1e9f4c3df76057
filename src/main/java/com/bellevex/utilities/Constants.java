package com.bellevex.utilities;

/**
 * Both API endpoints sit under the same v2 services path, so moving to another API version means
 * changing both URLs.
 */
public final class Constants {

	// If you set it True, we commit that you can see internal console debug
	// messages
	public static final boolean DEBUG = false;

	// Preferences' tags.
	public static final String PREFERENCES = "motivPrefs";
	
	// Timer's tags.
	public static final String TIMER = "Timer";
	
	public static final int SLEEPING_INTERVAL = 500;

	// API URL's
	public static final String URL_LOGIN = "https://www.tracker-service.example/v2/services/login";
	public static final String URL_PUSHTIME = "https://www.tracker-service.example/v2/services/pushtime";
	
	// TimeOuts for the API calls.
	public static final int CONNECTION_TIMEOUT = 3000;

	// Posts configuration.
	public static final int MAX_ATTEMPTS = 5;
	
}
