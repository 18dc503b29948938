package com.prilaria.android.baseapp.login;

import java.util.HashMap;
import java.util.Map;

/**
 * This class achieves two goals.
 * <ul>
 * 	<li>Allows the ability to pass network failure errors to any calling activities.</li>
 * 	<li>Can accumulate the results of an invalid submission with errors on a {@link Map}</li>
 * </ul>
 * based on setting the user info on each field or key item detected as a failed state of
 * the login process.
 * 
 */
public class LoginException extends Exception {

	private static final long serialVersionUID = 2113474272465381018L;
	
	private Map<String, String> mUserInfo = null;
	
	public LoginException() {
		super();
	}
	
	public LoginException(String message) {
		super(message);
	}
	
	/**
	 * Creates the map on first use, so put never meets a null map.
	 */
	public void put(String key, String value) {
		getUserInfo();
		
		mUserInfo.put(key, value);
	}
	
	/**
	 * Never returns null; an empty map means no field errors were recorded.
	 */
	public Map<String, String> getUserInfo() {
		if(mUserInfo == null) {
			mUserInfo = new HashMap<String, String>();
		}
		
		return mUserInfo;
	}
	
	public void clear() {
		// Drops all entries; the next getUserInfo or put starts with a new empty map.
		mUserInfo = null;
	}

}
