/*
 * Holds constants for the registration service and finds the service's base URL for the current
 * application environment.
 */
package com.prilaria.android.baseapp.registration;

import com.prilaria.android.baseapp.BaseApplication;
import com.prilaria.android.baseapp.helpers.EHPropertiesList;

public class RegistrationConfig {

	public static final int DEBUG_REGISTRATION = 0;

	public static final int REGISTRATION_SERVICE_TIMEOUT = 30;
	public static final int REGISTRATION_SUCCESS_SCREEN_DELAY = 2;
	
	public static final String GET_TOKEN_URL = "/GetToken";
	public static final String REGISTER_URL = "/QuickRegister";
	
	public static final String REGISTRATION_USERNAME_KEY = "ScreenName";
	public static final String REGISTRATION_PASSWORD_KEY = "Password";
	public static final String REGISTRATION_EMAIL_ADDRESS_KEY = "EmailAddress";
    
    /**
     * Reads a key built from "registration_service_url" and the lowercased environment name, for
     * example "registration_service_url_production" for an environment named Production; returns
     * null when the key is absent.
     */
    public static String getRegistrationServiceUrl(EHPropertiesList prefs) {
        String propertyKey = String.format("%s_%s", "registration_service_url", BaseApplication.APPLICATION_ENVIRONMENT.toString().toLowerCase());
        return prefs.getString(propertyKey, null);
    }
}
