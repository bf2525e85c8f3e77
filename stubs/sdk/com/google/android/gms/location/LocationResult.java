// Stand-in for Google Play services' LocationResult (play-services-location, left out of this
// build), written for this project. An Intent carries a result the way Android's LocationManager
// fills a PendingIntent: the location under KEY_LOCATION_CHANGED.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import java.util.Collections;
import java.util.List;

public final class LocationResult {

    private final List<Location> mLocations;

    private LocationResult(List<Location> locations) {
        mLocations = locations;
    }

    public static LocationResult create(List<Location> locations) {
        return new LocationResult(Collections.unmodifiableList(locations));
    }

    /** The newest location, which is the last in the list; null when the list is empty. */
    public Location getLastLocation() {
        return mLocations.isEmpty() ? null : mLocations.get(mLocations.size() - 1);
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED);
    }

    public static LocationResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        return create(Collections.singletonList(location));
    }
}
