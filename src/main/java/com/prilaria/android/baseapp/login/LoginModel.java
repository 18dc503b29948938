package com.prilaria.android.baseapp.login;

import com.prilaria.android.baseapp.BaseApplication;
import com.prilaria.android.baseapp.helpers.EHPropertiesList;
import com.prilaria.android.baseapp.helpers.SbdSettings;

/**
 * This represents the minimal view of what is needed for login to occur. Some of these fields
 * will be optional while others are specifically required.
 */
public class LoginModel {

	private String mEmailAddress = null;
	
	private String mPassword = null;
	
	private boolean mIsValid = false;
	
	/**
	 * The optional product identifier of the application.
	 */
	private String mProductId = null;
	
	/**
	 * Reads the product identifier from the given settings.
	 */
	public LoginModel(EHPropertiesList configuration, SbdSettings settings) {
		// The product id is looked up through the settings against the given preference list and
		// stays null when absent.
		mProductId = settings.getString(configuration, "productId", null);
	}

	public String getEmailAddress() {
		return mEmailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		mEmailAddress = emailAddress;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String password) {
		mPassword = password;
	}

	public boolean isIsValid() {
		return mIsValid;
	}

	public void setIsValid(boolean isValid) {
		mIsValid = isValid;
	}

	public String getProductId() {
		return mProductId;
	}

	public void setProductId(String productId) {
		mProductId = productId;
	}

	/**
	 * Not stored in the model; each call reads it from the application control center.
	 */
	public String getPrivateKey() {
		return BaseApplication.getInstance().getApplicationControlCenter().getPrivateKey();
	}
	
}
