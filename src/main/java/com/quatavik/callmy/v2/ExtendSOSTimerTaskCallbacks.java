package com.quatavik.callmy.v2;

/**
 * Receives the outcome of a timer extension; the success method includes the requested seconds.
 */
public interface ExtendSOSTimerTaskCallbacks {

    void onExtendSOSTimerComplete(int extensionLengthInSeconds);
    void onExtendSOSTimerFailed();
}
