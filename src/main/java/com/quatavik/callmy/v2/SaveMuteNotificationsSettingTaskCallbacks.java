/*
 * Lets the screen running SaveMuteNotificationsSettingTask learn whether saving succeeded.
 */
package com.quatavik.callmy.v2;

public interface SaveMuteNotificationsSettingTaskCallbacks {

    void onSaveMuteNotificationsSettingSuccess();
    void onSaveMuteNotificationsSettingFailure(String errorMessage);
}
