/*
 * Obtains the device location in two independent ways. The static startMonitoringLocation and
 * stopMonitoringLocation register and remove background updates, delivered as broadcasts to
 * LocationUpdatedReceiver through one PendingIntent kept in a static field. An instance instead
 * finds a single position for the Context that created it, which must implement
 * LocationServiceCallback. determineUserLocation asks for the last known location. Only when none
 * comes back does the instance subscribe itself to live updates, keeping the most accurate fix
 * until one is good enough or four have arrived.
 */
package com.quatavik.callmy.v2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

public class LocationService extends LocationCallback {

    private static final String TAG = "LocationService";

    private final FusedLocationProviderClient mLocationClient;
    /**
     * Static so that stopMonitoringLocation removes the same PendingIntent that
     * startMonitoringLocation registered. It is null in a new process until start or stop sets it.
     */
    private static PendingIntent mPendingIntent;
    private final LocationServiceCallback mCallback;
    /**
     * Nothing resets the counter or the best fix, so both carry over into any later
     * determineUserLocation call on the same instance.
     */
    private int mNumberOfLocationUpdates = 0;
    private Location mBestLocation;

    public LocationService(Context context)
    {
        // The cast throws ClassCastException at construction if the context does not implement
        // LocationServiceCallback.
        mCallback = (LocationServiceCallback) context;
        mLocationClient = LocationServices.getFusedLocationProviderClient(context);
    }

    public static void startMonitoringLocation(Context context)
    {
        Intent intent = new Intent(context, LocationUpdatedReceiver.class);
        intent.setAction(LocationUpdatedReceiver.ACTION_PROCESS_UPDATES);

        // Android 12 and up requires an explicit mutability flag, and mutable lets the provider
        // add the location result extras that the receiver reads.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            mPendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        else
            mPendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(context);

        // Check that the user has permission to request locations. If so, request them,
        // otherwise just log that updates can't be requested.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            // Only coarse location is checked here; the PendingIntent above is built and stored
            // even when permission is denied.
            Log.d(TAG, "Monitoring - Location permission granted, so requesting location updates.");

            // Start the monitoring
            locationClient.requestLocationUpdates(App.getLocationRequest(), mPendingIntent);
        }
        else Log.d(TAG, "Monitoring - Location permission denied. Unable to request location updates");
    }

    public static void stopMonitoringLocation(Context context)
    {
        // In a process started after the updates were asked for, the field is still null; start's
        // intent gives back the PendingIntent the updates run under.
        if (mPendingIntent == null)
            mPendingIntent = PendingIntent.getBroadcast(context, 0,
                    new Intent(context, LocationUpdatedReceiver.class).setAction(LocationUpdatedReceiver.ACTION_PROCESS_UPDATES),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(context);
        locationClient.removeLocationUpdates(mPendingIntent);
    }

    public void determineUserLocation() {

        Log.d(TAG, "Determining user's current location");

        try {

            // Without an executor, the Task listeners run on the main thread, so Looper.myLooper()
            // in handleLastLocation is the main looper. A failed lookup is treated like no
            // location and starts live updates.
            mLocationClient.getLastLocation()
                .addOnSuccessListener(location -> handleLastLocation(location))
                .addOnFailureListener(exception -> handleLastLocation(null));

        }
        catch (SecurityException securityException) {
            // A missing location permission surfaces here as SecurityException and is passed to
            // the host instead of crashing.
            mCallback.permissionRequired();
        }
    }

    private void handleLastLocation(Location lastLocation) {

        try {

            // With no cached fix, this object subscribes as the LocationCallback, and
            // onLocationResult decides when a fix is good enough. A cached fix is reported
            // directly with no accuracy check.
            if (lastLocation == null) {
                mLocationClient.requestLocationUpdates(App.getLocationRequest(), this, Looper.myLooper());
            }

            if (lastLocation != null)
                mCallback.locationDetermined(lastLocation);

        }
        catch (SecurityException securityException) {
            mCallback.permissionRequired();
        }
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {

        boolean success = false;
        // Only the newest location in a batch is considered. A null one returns before counting,
        // so it does not use up one of the four updates.
        Location location = locationResult.getLastLocation();

        if (location == null) {
            Log.d(TAG, "Location provider returned a null location!");
            return;
        }

        Log.d(TAG, "Location returned with an accuracy of " + location.getAccuracy() + "m");
        mNumberOfLocationUpdates++;

        // If this is the first mBestLocation we have received then use it, otherwise try and
        // get a more accurate location from recent locations.
        if (mBestLocation == null) {
            Log.d(TAG, "This is the first mBestLocation returned since requesting position");
            mBestLocation = location;
        }
        else if (location.getAccuracy() < mBestLocation.getAccuracy()) {
            Log.d(TAG, "The new mBestLocation is more accurate than the previous [" + location.getAccuracy() + "m < "+  mBestLocation.getAccuracy()  +"m]");
            // A strictly smaller radius wins, so equal accuracy keeps the earlier fix; a lower
            // getAccuracy means a tighter estimate.
            mBestLocation = location;
        }

        Log.d(TAG, "We have a position with an accuracy of " + mBestLocation.getAccuracy() + "m");

        if (mBestLocation.hasSpeed())
            Log.d(TAG, "This mBestLocation has a speed of [" + mBestLocation.getSpeed() + "]");

        else
            Log.d(TAG, "This mBestLocation has no speed value available");

        // Has our position reached a plateau in terms of accuracy? Are we still changing speed?
        if (mBestLocation.getAccuracy() < 5 && !mBestLocation.hasSpeed()) {
            Log.d(TAG, "This Best Location is within allowed accuracy [5.0m] and speed.");
            success = true;
        }

        // Example: accuracies of 12, 8, 9 and 6 m, each with speed, give a best of 12, then 8, 8
        // and 6, and the fourth update ends the search with the 6 m fix. A first fix of 3 m with
        // no speed would end it at once. A fix that has speed can only finish through this count.
        if (!success && mNumberOfLocationUpdates >= 4) {
            Log.d(TAG, "We waiting the allowed time and couldn't get an accurate enough lock [" + location.getAccuracy() + "m]. Let's use this now as it's the best we're gonna get.");
            success = true;
        }

        if (success) {

            // Unsubscribing before reporting stops this callback from receiving more updates once
            // a position is chosen.
            mLocationClient.removeLocationUpdates(this);
            Log.d(TAG, "Position determined to an accuracy of " + mBestLocation.getAccuracy() + "m.");

            mCallback.locationDetermined(mBestLocation);
        }
    }

    @Override
    public void onLocationAvailability(LocationAvailability locationAvailability) {

        // Availability changes are only logged and never end or restart the search.
        if (locationAvailability.isLocationAvailable())
            Log.d(TAG, "Determining - location is available!");

        else
            Log.d(TAG, "Determining - location is not currently available!");
    }
}
