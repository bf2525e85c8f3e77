package com.quatavik.callmy.v2;

/**
 * Status strings are the server's ("codeSent", "registered", ...). The one-argument form is used for
 * "error" and leaves emailAddress and accessToken null; only "registered" gets an access token.
 */
public class RegisterEmailAddressTaskResult {

	private final String status;
	private String emailAddress;
	private String accessToken;

	public RegisterEmailAddressTaskResult( String status ) {
		this.status = status;
	}

	public RegisterEmailAddressTaskResult( String status, String emailAddress ) {
		this.status = status;
		this.emailAddress = emailAddress;
	}

	public String getStatus() {
		return status;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken( String accessToken ) {
		this.accessToken = accessToken;
	}
}
