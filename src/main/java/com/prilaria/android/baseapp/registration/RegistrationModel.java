/*
 * Holds the fields of a user registration and turns them into the JSON body that the registration
 * service posts. The constructor reads the service settings (vendor key and name, promo code,
 * request host, product id) once from configuration. The caller then fills in the user fields
 * through setters and sets the token before getJSON, because the validation key is derived from
 * the token. getJSON sends only the email, password and username; the confirm password, terms,
 * newsletter, user id and validity values stay local.
 */
package com.prilaria.android.baseapp.registration;

import com.prilaria.android.baseapp.BaseApplication;
import com.prilaria.android.baseapp.helpers.EHPropertiesList;
import com.prilaria.android.baseapp.helpers.Md5;
import com.prilaria.android.baseapp.helpers.SbdSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationModel {
	
	private String 		mEmailAddress 		= null; 
	private String 		mPassword   		= null; 
	private String 		mConfirmPassword   	= null; 
	private String 		mUsername   		= null; 
	private boolean		mTermsAndConditions	= false;
	private boolean 	mSignupForNewsletter= true;
	private int			mUserId				= 0;
	private boolean		mIsValid   			= false; 
	private String 		mVendorKey			= null;
	private String		mVendorName			= null;
	private String		mPromoCode			= null;
	private String  	mRequestHost		= null;
	private String 		mProductId			= null;
	private String 		mToken				= null;
	
	/**
	 * Each service value is looked up through SbdSettings in the given configuration with a null
	 * default, so a missing key leaves the field null and getJSON later leaves it out.
	 */
	public RegistrationModel(EHPropertiesList configuration, SbdSettings settings) {
		
		// services configuration
		this.mVendorKey = settings.getString(configuration, "VendorKey", null);
		this.mVendorName = settings.getString(configuration, "VendorName", null);
		this.mPromoCode = settings.getString(configuration, "PromoCode", null);
		this.mRequestHost = settings.getString(configuration, "RequestHost", null);
		this.mProductId = settings.getString(configuration, "productId", null);
	}
	
	public String getEmailAddress() {
		return mEmailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.mEmailAddress = emailAddress;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String password) {
		this.mPassword = password;
	}

	public String getConfirmPassword() {
		return mConfirmPassword;
	}

	public void setConfirmPassword(String confirmPassword) {
		this.mConfirmPassword = confirmPassword;
	}

	public String getUsername() {
		return mUsername;
	}

	public void setUsername(String username) {
		this.mUsername = username;
	}

	public boolean isTermsAndConditions() {
		return mTermsAndConditions;
	}

	public void setTermsAndConditions(boolean termsAndConditions) {
		this.mTermsAndConditions = termsAndConditions;
	}

	public boolean isSignupForNewsletter() {
		return mSignupForNewsletter;
	}

	public void setSignupForNewsletter(boolean signupForNewsletter) {
		this.mSignupForNewsletter = signupForNewsletter;
	}

	public int getUserId() {
		return mUserId;
	}

	public void setUserId(int userId) {
		this.mUserId = userId;
	}

	public boolean isIsValid() {
		return mIsValid;
	}

	public void setIsValid(boolean isValid) {
		this.mIsValid = isValid;
	}

	public String getVendorKey() {
		return mVendorKey;
	}

	public void setVendorKey(String vendorKey) {
		this.mVendorKey = vendorKey;
	}

	public String getVendorName() {
		return mVendorName;
	}

	public void setVendorName(String vendorName) {
		this.mVendorName = vendorName;
	}

	public String getPromoCode() {
		return mPromoCode;
	}

	public void setPromoCode(String promoCode) {
		this.mPromoCode = promoCode;
	}

	public String getRequestHost() {
		return mRequestHost;
	}

	public void setRequestHost(String requestHost) {
		this.mRequestHost = requestHost;
	}

	public String getProductId() {
		return mProductId;
	}

	public void setProductId(String productId) {
		this.mProductId = productId;
	}
	
	/**
	 * Fetched from the application's control center on every call rather than stored, so each
	 * validation key uses the value current at that moment.
	 */
	public String getPrivateKey() {
		return BaseApplication.getInstance().getApplicationControlCenter().getPrivateKey();
	}

	public String getToken() {
		return mToken;
	}

	public void setToken(String token) {
		this.mToken = token;
	}
	
	/**
	 * Joins the token and private key with no separator, hashes the result with Md5.encode and
	 * lowercases it; for token "abc" and key "xyz" the hashed input is "abcxyz". A null token is
	 * formatted as the text "null", so setToken must run first.
	 */
	public String getValidationKey() {
		return Md5.encode(String.format("%s%s", this.getToken(), this.getPrivateKey())).toLowerCase();
	}
	
	/**
	 * Puts the service settings, token and validation key at the top level, and nests the email,
	 * password and username under "User" using the key names from RegistrationConfig. Android's
	 * JSONObject.put removes a key whose value is null, so unset fields are omitted rather than
	 * sent as null.
	 */
	public JSONObject getJSON() throws JSONException {
		
		JSONObject result = new JSONObject();
		result.put("VendorKey", this.getVendorKey());
		result.put("VendorName", this.getVendorName());
		result.put("PromoCode", this.getPromoCode());
		result.put("RequestHost", this.getRequestHost());
		result.put("ProductId", this.getProductId());
		result.put("Token", this.getToken());
		result.put("ValidationKey", this.getValidationKey());
		
		JSONObject user = new JSONObject();
		user.put(RegistrationConfig.REGISTRATION_EMAIL_ADDRESS_KEY,this.getEmailAddress());
		user.put(RegistrationConfig.REGISTRATION_PASSWORD_KEY,this.getPassword());
		user.put(RegistrationConfig.REGISTRATION_USERNAME_KEY, this.getUsername());
		result.put("User", user);
		
		return result;
	}

}
