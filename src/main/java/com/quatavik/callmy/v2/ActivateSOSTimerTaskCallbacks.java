package com.quatavik.callmy.v2;

/**
 * Exactly one of these runs per task, on the UI thread, after the request ends.
 */
public interface ActivateSOSTimerTaskCallbacks {
    void onSOSTimerActivateComplete(ActivateSOSTimerTaskResult result);
    void onSOSTimerActivateFailure();
}
