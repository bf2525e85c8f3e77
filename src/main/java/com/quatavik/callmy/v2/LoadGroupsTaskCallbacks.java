/*
 * Callbacks a screen implements to follow a group load and its outcome.
 */
package com.quatavik.callmy.v2;

public interface LoadGroupsTaskCallbacks
{
    void onLoadGroupsStarted();

    void onLoadGroupsSuccess(LoadGroupsTaskResult result);

    void onLoadGroupsFailure(String message);

    void onDeviceRejected();
}
