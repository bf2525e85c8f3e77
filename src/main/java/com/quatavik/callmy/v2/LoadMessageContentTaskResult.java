/*
 * Outcome of a content download: the code constructor serves failures and leaves getContent null,
 * while the byte constructor always sets SUCCESS.
 */
package com.quatavik.callmy.v2;

public class LoadMessageContentTaskResult extends OperationTaskResult
{
    private byte[] content;

    public LoadMessageContentTaskResult(OperationTaskResultCode code)
    {
        super(code);
    }

    public LoadMessageContentTaskResult(byte[] content)
    {
        super(OperationTaskResultCode.SUCCESS);
        this.content = content;
    }

    public byte[] getContent()
    {
        return content;
    }
}
