// Stand-in for Google Play services' LocationAvailability (play-services-location, left out of
// this build), written for this project. An Intent carries it the way Android's LocationManager
// fills a PendingIntent when a provider is turned on or off: KEY_PROVIDER_ENABLED.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.LocationManager;

public final class LocationAvailability {

    private final boolean mAvailable;

    LocationAvailability(boolean available) {
        mAvailable = available;
    }

    public boolean isLocationAvailable() {
        return mAvailable;
    }

    public static boolean hasLocationAvailability(Intent intent) {
        return intent != null && intent.hasExtra(LocationManager.KEY_PROVIDER_ENABLED);
    }

    public static LocationAvailability extractLocationAvailability(Intent intent) {
        if (!hasLocationAvailability(intent)) {
            return null;
        }
        return new LocationAvailability(intent.getBooleanExtra(LocationManager.KEY_PROVIDER_ENABLED, false));
    }
}
