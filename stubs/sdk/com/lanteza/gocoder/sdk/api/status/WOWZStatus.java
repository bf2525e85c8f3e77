// Stand-in for the GoCoder streaming SDK's WOWZStatus, written for this project: a broadcast's state
// and the last error it reported.
package com.lanteza.gocoder.sdk.api.status;

import com.lanteza.gocoder.sdk.api.errors.WOWZStreamingError;

public class WOWZStatus {

    public static final int IDLE = 0;
    public static final int STARTING = 1;
    public static final int READY = 2;
    public static final int RUNNING = 3;
    public static final int STOPPING = 4;

    private final int mState;
    private final WOWZStreamingError mLastError;

    public WOWZStatus(int state, WOWZStreamingError lastError) {
        mState = state;
        mLastError = lastError;
    }

    public int getState() {
        return mState;
    }

    public WOWZStreamingError getLastError() {
        return mLastError;
    }
}
