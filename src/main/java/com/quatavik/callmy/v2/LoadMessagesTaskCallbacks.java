/*
 * Implemented by the Context given to LoadMessagesTask to receive its results.
 */
package com.quatavik.callmy.v2;

import java.util.List;

public interface LoadMessagesTaskCallbacks {
    void onSuccess(List<Message> messages);
    void onFailure(String message);
}
