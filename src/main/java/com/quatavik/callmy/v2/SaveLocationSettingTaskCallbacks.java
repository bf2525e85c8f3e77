/*
 * Lets the screen running SaveLocationSettingTask learn whether saving succeeded.
 */
package com.quatavik.callmy.v2;

public interface SaveLocationSettingTaskCallbacks {

    void onSaveSettingsSuccess();
    void onSaveSettingsFailure(String errorMessage);
}
