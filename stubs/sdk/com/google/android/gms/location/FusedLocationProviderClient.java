// Stand-in for Google Play services' FusedLocationProviderClient (play-services-location, left out
// of this build), written for this project. It hands the work on to Android's LocationManager,
// using the gps and network providers. Every fix they report is delivered: the request's intervals
// are not handed on.
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    // The listener given to LocationManager for each callback, so any client can remove it.
    private static final Map<LocationCallback, LocationListener> sListeners = new HashMap<>();

    private final Context mContext;
    private final LocationManager mLocationManager;

    FusedLocationProviderClient(Context context) {
        mContext = context;
        mLocationManager = locationManager(context);
    }

    // Like the real client, asking for locations without a location permission throws.
    private void checkPermission() {
        if (mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("No location permission");
        }
    }

    // The application's LocationManager, so that every caller shares one.
    static LocationManager locationManager(Context context) {
        return (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    static boolean isLocationEnabled(LocationManager locationManager) {
        for (String provider : PROVIDERS) {
            if (locationManager.isProviderEnabled(provider)) {
                return true;
            }
        }
        return false;
    }

    /** The newest last known location of the enabled providers, or null when there is none. */
    public Task<Location> getLastLocation() {
        checkPermission();
        Location best = null;
        for (String provider : PROVIDERS) {
            Location location = mLocationManager.isProviderEnabled(provider)
                    ? mLocationManager.getLastKnownLocation(provider) : null;
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return Tasks.forResult(best);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        checkPermission();
        removeLocationUpdates(callback);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }

            @Override
            public void onProviderEnabled(String provider) {
                callback.onLocationAvailability(new LocationAvailability(isLocationEnabled(mLocationManager)));
            }

            @Override
            public void onProviderDisabled(String provider) {
                onProviderEnabled(provider);
            }
        };
        sListeners.put(callback, listener);
        for (String provider : PROVIDERS) {
            if (mLocationManager.getAllProviders().contains(provider)) {
                mLocationManager.requestLocationUpdates(provider, 0, 0, listener, looper);
            }
        }
        return Tasks.forResult(null);
    }

    /** Locations reach the PendingIntent in LocationManager's extras (see LocationResult). */
    public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent pendingIntent) {
        checkPermission();
        for (String provider : PROVIDERS) {
            if (mLocationManager.getAllProviders().contains(provider)) {
                mLocationManager.requestLocationUpdates(provider, 0, 0, pendingIntent);
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = sListeners.remove(callback);
        if (listener != null) {
            mLocationManager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }

    // A null PendingIntent (nothing was registered) is ignored.
    public Task<Void> removeLocationUpdates(PendingIntent pendingIntent) {
        if (pendingIntent != null) {
            mLocationManager.removeUpdates(pendingIntent);
        }
        return Tasks.forResult(null);
    }
}
