/*
 * Holds whether a log-out request succeeded; LogOutTask sets it true only for a 204 response.
 */
package com.quatavik.callmy.v2;

public class LogOutTaskResult {

    private boolean successful;

    public LogOutTaskResult(boolean successful) {
        this.successful = successful;
    }

    public boolean getSuccessful() {
        return this.successful;
    }
}
