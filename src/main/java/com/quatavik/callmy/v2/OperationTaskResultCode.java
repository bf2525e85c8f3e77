/*
 * Outcome codes; PerformCheckInTask returns only SUCCESS or FAILURE.
 */
package com.quatavik.callmy.v2;

public enum OperationTaskResultCode {
SUCCESS,FAILURE, NETWORKFAILURE, DEVICEREJECTED
}
