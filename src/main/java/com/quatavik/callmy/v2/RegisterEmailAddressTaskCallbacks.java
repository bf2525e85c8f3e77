/*
 * Receives one call per finished RegisterEmailAddressTask, picked by the server's status string;
 * any context given to that task must implement it.
 */
package com.quatavik.callmy.v2;

public interface RegisterEmailAddressTaskCallbacks {
	void onRegisterEmailAddressUnknown();
	void onRegisterEmailAddressCodeRequired( String emailAddress );
	void onRegisterEmailAddressCodeIncorrect( String emailAddress );
	/**
	 * Called only for the status "registered", with the response's accessToken field.
	 */
	void onRegisterEmailAddressSuccess( String accessToken );
	void onRegisterEmailAddressLocked();
	void onRegisterEmailAddressBlocked();
	/**
	 * Any unmatched status, including network or parse errors, arrives here with "Failed".
	 */
	void onRegisterEmailAddressFailure( String message );
}
