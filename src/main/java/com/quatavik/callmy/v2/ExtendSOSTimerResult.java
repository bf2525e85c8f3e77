/*
 * The result of a timer extension request, carrying only the base class's status code.
 */
package com.quatavik.callmy.v2;

public class ExtendSOSTimerResult extends OperationTaskResult {

    public ExtendSOSTimerResult(OperationTaskResultCode code) {
        super(code);
    }
}
