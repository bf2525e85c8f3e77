// Stand-in for Google Play services' PendingResult (play-services-base, left out of this build),
// written for this project: the result is known when it is made, so await() returns at once.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {

    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public R await() {
        return mResult;
    }
}
