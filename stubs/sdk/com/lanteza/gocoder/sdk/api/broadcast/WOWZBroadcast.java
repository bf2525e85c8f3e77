// Stand-in for the GoCoder streaming SDK's WOWZBroadcast, written for this project. Without a
// licensed SDK nothing is streamed: a started broadcast stays idle and reports an error.
package com.lanteza.gocoder.sdk.api.broadcast;

import com.lanteza.gocoder.sdk.api.errors.WOWZStreamingError;
import com.lanteza.gocoder.sdk.api.status.WOWZStatus;
import com.lanteza.gocoder.sdk.api.status.WOWZStatusCallback;

public class WOWZBroadcast {

    private WOWZStatus mStatus = new WOWZStatus(WOWZStatus.IDLE, null);
    private WOWZStatusCallback mCallback;

    public void setStatusCallback(WOWZStatusCallback callback) {
        mCallback = callback;
    }

    public WOWZStatus getStatus() {
        return mStatus;
    }

    public void startBroadcast(WOWZBroadcastConfig config, WOWZStatusCallback callback) {
        WOWZStreamingError error = config.validateForBroadcast();
        if (error == null) {
            error = new WOWZStreamingError("The broadcast cannot start: the GoCoder SDK is not licensed");
        }
        mStatus = new WOWZStatus(WOWZStatus.IDLE, error);
        WOWZStatusCallback target = callback != null ? callback : mCallback;
        if (target != null) {
            target.onWZError(mStatus);
        }
    }

    public void endBroadcast() {
        mStatus = new WOWZStatus(WOWZStatus.IDLE, mStatus.getLastError());
    }
}
