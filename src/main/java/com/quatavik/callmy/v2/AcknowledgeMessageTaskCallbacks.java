package com.quatavik.callmy.v2;

/**
 * Implemented by the activity given to AcknowledgeMessageTask and RespondToMessageTask; both cast
 * their context to this type. Calls arrive on the UI thread.
 */
public interface AcknowledgeMessageTaskCallbacks {
    void onAcknowledgeMessageSuccess();
    void onAcknowledgeMessageFailure(String reason);
}
