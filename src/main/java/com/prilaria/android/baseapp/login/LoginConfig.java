package com.prilaria.android.baseapp.login;

import com.prilaria.android.baseapp.BaseApplication;
import com.prilaria.android.baseapp.helpers.EHPropertiesList;

/**
 * Provides any configurable elements of the login feature
 *
 */
public class LoginConfig {
	
	/**
	 * Login debugging flag
	 */
	public static final int DEBUG_LOGIN = 0;
	
	/**
	 * Authenticated login service requires a response within the window defined
	 */
	public static final int LOGIN_SERVICE_TIMEOUT = 30;
	
	/**
	 * Delay before completing the login success screen
	 */
	public static final int LOGIN_SUCCESS_SCREEN_DELAY = 2;
 	
	/**
	 * Server key that carries the email address in the authentication request.
	 */
	public static final String LOGIN_EMAIL_ADDRESS_KEY = "EmailAddress";
	
	/**
	 * Provide the name value for what server key to place the password 
	 * in the server provided authentication request
	 */
	public static final String LOGIN_PASSWORD_KEY = "Password";
	
	/**
	 * Provide the name value for what server key to place the username 
	 * in the server provided authentication request
	 */
	public static final String LOGIN_USERNAME_KEY = "ScreenName";
	
	public static String getLoginServiceUrl(EHPropertiesList sbdPrefSet) {
		// The key carries the environment suffix, so each environment reads its own url property;
		// returns null when it is not configured.
		String loginServiceUrlPropertyKey = String.format("%s_%s", "login_service_url", BaseApplication.APPLICATION_ENVIRONMENT.toString().toLowerCase());
		return sbdPrefSet.getString(loginServiceUrlPropertyKey, null);
	}
	
}
