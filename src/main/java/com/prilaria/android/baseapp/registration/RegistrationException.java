/*
 * Exception that can carry per-field messages in a map created on first use; put goes through
 * getUserInfo so the map exists, and clear drops the map so the next read returns a fresh empty
 * one.
 */
package com.prilaria.android.baseapp.registration;

import java.util.HashMap;
import java.util.Map;

public class RegistrationException extends Exception {
	
	private static final long serialVersionUID = 2113474272465381018L;
	
	private Map<String, String> mUserInfo = null;

	public RegistrationException() {
		super();
	}
	
	public RegistrationException(String detailMessage) {
		super(detailMessage);
	}

	public void put(String key, String message) {
		this.getUserInfo();

		mUserInfo.put(key, message);
	}
	
	public Map<String, String> getUserInfo() {
		if (mUserInfo == null) {
			mUserInfo = new HashMap<String, String>();
		}
		
		return mUserInfo;
	}
	
	public void clear() {
		mUserInfo = null;
	}
}
