/*
 * Check-in outcome; it adds only its own type to OperationTaskResult.
 */
package com.quatavik.callmy.v2;

public class PeformCheckInTaskResult extends OperationTaskResult {

    public PeformCheckInTaskResult(OperationTaskResultCode code) {
        super(code);
    }
}
