/*
 * Callbacks a screen implements to follow a content download and its outcome.
 */
package com.quatavik.callmy.v2;

public interface LoadMessageContentTaskCallbacks
{
    void onLoadMessageContentStarted();

    void onLoadMessageContentSuccess(byte[] content);

    void onLoadMessageContentFailure(String message);
}
