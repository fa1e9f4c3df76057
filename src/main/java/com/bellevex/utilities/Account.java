package com.bellevex.utilities;

/**
 * Login details of the tracker service, stored as JSON by PreferencesUtility.
 */
public class Account {

	private String domain;
	private String email;
	private String password;

	public Account(String domain, String email, String password) {
		this.domain = domain;
		this.email = email;
		this.password = password;
	}

	public String getDomain() {
		return domain;
	}

	public String getEmail() {
		return email;
	}

	public String getPassword() {
		return password;
	}

}
