package com.quatavik.callmy.v2;

/**
 * Exactly one of these runs per task, on the UI thread. The URLs are paths to append to the
 * server base URL.
 */
public interface ActivateSOSTaskCallbacks {
    void onSOSActivateComplete(String sosId,
                               String audioHostname,
                               int audioPort,
                               String audioApplication,
                               String audioUsername,
                               String audioPassword,
                               String updateUrl,
                               String deactivateUrl);
    void onSOSActivateFailed();
}
