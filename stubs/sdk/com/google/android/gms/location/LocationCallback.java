// Stand-in for Google Play services' LocationCallback (play-services-location, left out of this
// build), written for this project.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }

    public void onLocationAvailability(LocationAvailability availability) {
    }
}
