// Stand-in for the GoCoder streaming SDK's WOWZStreamingError, written for this project.
package com.lanteza.gocoder.sdk.api.errors;

public class WOWZStreamingError {

    private final String mDescription;

    public WOWZStreamingError(String description) {
        mDescription = description;
    }

    public String getErrorDescription() {
        return mDescription;
    }
}
