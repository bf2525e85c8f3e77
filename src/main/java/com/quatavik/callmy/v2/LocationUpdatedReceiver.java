/*
 * Handles the broadcasts that startMonitoringLocation's PendingIntent delivers and uploads
 * positions with UpdateLocationTask. For a location result, the newest location is logged and sent
 * at once. An availability change that reports location as available triggers a
 * last-known-location lookup, whose result is sent the same way.
 */
package com.quatavik.callmy.v2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 *
 * Receives location results and availability results from the fused location provider
 * and sends the location to the server.
 *
 */
public class LocationUpdatedReceiver extends BroadcastReceiver {

    /**
     * This must stay the same in startMonitoringLocation and stopMonitoringLocation, because the
     * action is part of the PendingIntent match used to remove updates.
     */
    static final String ACTION_PROCESS_UPDATES = "com.quatavik.callmy.v2.locationupdatespendingintent.action.PROCESS_UPDATES";

    @Override
    public void onReceive(final Context context, Intent intent) {

        Log.d("LocationUpdatedService", "Intent received!");
        if (intent == null) {
            Log.d("LocationUpdatedService", "Intent is null!");
            return;
        }

        if (LocationResult.hasResult(intent)) {

            Log.d("LocationUpdatedService", "Intent has a location result");
            LocationResult locationResult = LocationResult.extractResult(intent);
            Location location = locationResult.getLastLocation();

            // The timestamp is formatted only for this log line.
            Log.d("LocationUpdatedService", "Location: " + location.getLatitude() + ", " + location.getLongitude() + " @ " + getDate(location.getTime(), "dd/MM/yy hh:mm:ss"));
            new UpdateLocationTask(new WeakReference<Context>(context)).execute(location);
        }

        // This is not an else branch: one intent may carry both a result and an availability, and
        // then both paths run and two uploads can start.
        if (LocationAvailability.hasLocationAvailability(intent)) {

            Log.d("LocationUpdatedService", "Intent has a availability result");
            LocationAvailability locationAvailability = LocationAvailability.extractLocationAvailability(intent);
            if (locationAvailability.isLocationAvailable()) {

                Log.d("LocationUpdatedService","locationAvailability indicates a location is available");

                FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(context);
                // The lookup is asynchronous, so its listeners run after onReceive has returned
                // and the upload starts later on the main thread.
                locationClient.getLastLocation()
                        .addOnSuccessListener(new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                new UpdateLocationTask(new WeakReference<Context>(context)).execute(location);
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                Log.d("LocationUpdatedService","Failed to getLastLocation()");
                            }
                        });
            }
        }
    }

    // ============
    // Helper Methods
    // ============

    public static String getDate(long milliSeconds, String dateFormat) {
        // Formats in the device's default locale and time zone. Any exception, such as the
        // IllegalArgumentException from an unknown pattern letter, falls back to the raw
        // milliseconds as text: getDate(1500, "q") returns "1500".
        try {
            // Create a DateFormatter object for displaying date in specified format.
            SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

            // Create a calendar object that will convert the date and time value in milliseconds to date.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(milliSeconds);
            return formatter.format(calendar.getTime());
        } catch (Exception ex) {
            return milliSeconds + "";
        }
    }
}
