/*
 * Outcome of LoadMessagesTask: the list constructor marks SUCCESS, while the code constructor
 * leaves the message list null.
 */
package com.quatavik.callmy.v2;

import java.util.List;

public class LoadMessagesTaskResult extends OperationTaskResult {
    private List<Message> mMessages;

    public LoadMessagesTaskResult(OperationTaskResultCode code) {
        super(code);
    }

    public LoadMessagesTaskResult(List<Message> messages) {
        super(OperationTaskResultCode.SUCCESS);
        mMessages = messages;
    }

    public List<Message> getMessages() {
        return mMessages;
    }
}
