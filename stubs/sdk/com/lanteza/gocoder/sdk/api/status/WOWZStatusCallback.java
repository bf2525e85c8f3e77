// Stand-in for the GoCoder streaming SDK's WOWZStatusCallback, written for this project.
package com.lanteza.gocoder.sdk.api.status;

public interface WOWZStatusCallback {

    void onWZStatus(WOWZStatus status);

    void onWZError(WOWZStatus status);
}
