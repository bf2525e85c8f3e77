// Stand-in for Google Play services' LocationSettingsStatusCodes (play-services-location, left out
// of this build), written for this project: SUCCESS and RESOLUTION_REQUIRED come from the real
// CommonStatusCodes.
package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class LocationSettingsStatusCodes extends CommonStatusCodes {

    private LocationSettingsStatusCodes() {
    }
}
