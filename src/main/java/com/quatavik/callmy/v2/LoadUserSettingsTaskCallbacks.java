/*
 * Implemented by the context given to LoadUserSettingsTask, which casts it to this type.
 */
package com.quatavik.callmy.v2;

public interface LoadUserSettingsTaskCallbacks
{
    void onLoadSettingsStarted();
    void onLoadSettingsSuccess(UserSettings settings);
    void onLoadSettingsFailure(String message);
    void onDeviceRejected();
}
