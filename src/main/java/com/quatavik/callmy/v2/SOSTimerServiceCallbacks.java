/*
 * Lets a bound client follow the countdown's remaining time in milliseconds, the switch to SOS,
 * and the outcome of timer activation, extension and deactivation.
 */
package com.quatavik.callmy.v2;

public interface SOSTimerServiceCallbacks {

    void updateCountdownTimeRemaining(long timeRemaining);

    void onSOSTimerActivateCompleted();

    void onSOSTimerActivateFailed();

    void activateSOS();

    void onSOSTimerExtendRequestCompleted();

    void onSOSTimerExtendRequestFailed();

    void onSOSTimerDeactivateComplete();

    void onSOSTimerDeactivateFailed();
}
