/*
 * Holds the outcome code of one background operation; PeformCheckInTaskResult extends it.
 */
package com.quatavik.callmy.v2;

public  class OperationTaskResult {
    private final OperationTaskResultCode mCode;


    public OperationTaskResult(OperationTaskResultCode code) {
        this.mCode = code;
    }
    public OperationTaskResultCode getCode() {
        return mCode;
    }

}
