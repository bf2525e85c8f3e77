/*
 * Receives the outcome of UpdateMessageStatusTask's PUT on the UI thread.
 */
package com.quatavik.callmy.v2;

public interface UpdateMessageStatusTaskCallbacks {
    /**
     * Called only when the server answers 204.
     */
    void onUpdateMessageStatusSuccess();
    /**
     * Called for any other status code or when the request throws.
     */
    void onUpdateMessageStatusFailure();
}
