// Stand-in for Google Play services' SettingsApi (play-services-location, left out of this build),
// written for this project: the settings are met while Android's gps or network provider is on.
package com.google.android.gms.location;

import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class SettingsApi {

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
                                                                       LocationSettingsRequest request) {
        LocationManager locationManager = FusedLocationProviderClient.locationManager(client.getContext());
        int code = FusedLocationProviderClient.isLocationEnabled(locationManager)
                ? LocationSettingsStatusCodes.SUCCESS : LocationSettingsStatusCodes.RESOLUTION_REQUIRED;
        return new PendingResult<>(new LocationSettingsResult(new Status(code)));
    }
}
