/*
 * Callbacks a screen implements to follow a message-details load and its outcome.
 */
package com.quatavik.callmy.v2;

public interface LoadMessageDetailsTaskCallbacks
{
    void onLoadMessageDetailsStarted();

    void onLoadMessageDetailsSuccess(Message message);

    void onLoadMessageDetailsFailure(String message);
}
