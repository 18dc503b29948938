/*
 * Names the kind of request a RegistrationService is currently running.
 */
package com.prilaria.android.baseapp.registration;

public enum RegistrationRequestTypes {
	None,
	GetTokenRequest,
	RegistrationRequest,
	NewletterSignupRequest}
