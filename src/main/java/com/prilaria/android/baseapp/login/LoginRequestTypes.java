/*
 * Request kinds checked after a successful login result; only LoginRequest completes the login.
 */
package com.prilaria.android.baseapp.login;

public enum LoginRequestTypes {
	None,
	LoginRequest
}
