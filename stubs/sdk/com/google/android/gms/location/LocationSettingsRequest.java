// Stand-in for Google Play services' LocationSettingsRequest (play-services-location, left out of
// this build), written for this project. The stand-in check asks only whether a provider is on, so
// the requests added are not kept.
package com.google.android.gms.location;

public final class LocationSettingsRequest {

    private LocationSettingsRequest() {
    }

    public static final class Builder {

        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
