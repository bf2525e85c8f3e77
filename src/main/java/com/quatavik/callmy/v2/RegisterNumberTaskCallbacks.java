/*
 * Outcomes a RegisterNumberTask reports; its onPostExecute calls at most one of these per finished
 * request.
 */
package com.quatavik.callmy.v2;

public interface RegisterNumberTaskCallbacks {
    void onRegisterNumberSuccess(String accessToken);
    void onRegisterNumberCodeRequired(String number);
    void onRegisterNumberCodeIncorrect(String number);
    void onRegisterNumberUnknown();
    void onRegisterNumberLocked();
    void onRegisterNumberBlocked();
    void onRegisterNumberFailure(String reason);
}
