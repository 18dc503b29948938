/*
 * Holds a single email address with a getter and setter.
 */
package com.prilaria.android.baseapp.registration;

public class User {
	private String m_email;

	public String getEmail() {
		return m_email;
	}
	public void setEmail(String value) {
		m_email = value;
	}
}
