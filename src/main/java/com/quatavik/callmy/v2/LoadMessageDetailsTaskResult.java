/*
 * Outcome of a details load: the code constructor serves failures and leaves getMessage null,
 * while the Message constructor always sets SUCCESS.
 */
package com.quatavik.callmy.v2;

public class LoadMessageDetailsTaskResult extends OperationTaskResult
{
    private Message mMessage;

    public LoadMessageDetailsTaskResult(OperationTaskResultCode code)
    {
        super(code);
    }

    public LoadMessageDetailsTaskResult(Message message)
    {
        super(OperationTaskResultCode.SUCCESS);
        this.mMessage = message;
    }

    public Message getMessage()
    {
        return this.mMessage;
    }
}
