/*
 * The application. On start it creates the notification channels and copies the alert sound, as
 * nothing else does, and it builds the location request that LocationService uses.
 */
package com.quatavik.callmy.v2;

import android.app.Application;
import android.util.Log;

import com.google.android.gms.location.LocationRequest;

public class App extends Application {

    private static final String TAG = "App";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Application starting");

        // Without the channels no push notification shows.
        NotificationService.createNotificationChannelIfNecessary(this);
        // Runs on a background thread and only logs the outcome.
        NotificationCopierUtil.copyNotificationSoundIfNeeded(this, R.raw.callmy, "callmy.ogg");
    }

    /**
     * Used both for background monitoring and for one-off fixes. High accuracy every 5000 ms, the
     * same request NetworkHelper.locationStatus checks the device settings against.
     */
    public static LocationRequest getLocationRequest() {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(5000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return locationRequest;
    }
}
