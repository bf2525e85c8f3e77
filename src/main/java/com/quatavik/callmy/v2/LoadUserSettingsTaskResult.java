/*
 * Carries a result code and, only when built from settings, the loaded UserSettings; the code-only
 * constructor leaves getSettings returning null.
 */
package com.quatavik.callmy.v2;

public class LoadUserSettingsTaskResult extends OperationTaskResult {

    private UserSettings mSettings;

    public LoadUserSettingsTaskResult(OperationTaskResultCode code) {
        super(code);
    }

    public LoadUserSettingsTaskResult(UserSettings settings)
    {
        super(OperationTaskResultCode.SUCCESS);
        mSettings = settings;
    }

    public UserSettings getSettings()
    {
        return mSettings;
    }
}
