/*
 * Implemented by the context given to PerformCheckInTask: start first, then success or failure.
 */
package com.quatavik.callmy.v2;

public interface PerformCheckInTaskCallbacks {
    void onPerformCheckInStarted();
    void onPerformCheckInSuccess();
    void onPerformCheckInFailure(String message);
}
