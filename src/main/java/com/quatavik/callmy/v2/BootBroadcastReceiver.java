/*
 * Runs on device boot to resume background work: it restarts location monitoring when the user has
 * sharing turned on, and restarts the SOS timer service, flagged as triggered, when an SOS id is
 * still stored, so an active SOS carries on after a reboot.
 */
package com.quatavik.callmy.v2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("BootBroadcastReceiver", "Device boot detected");

        if (Settings.isSharingLocation(context)) {
            Log.d("BootBroadcastReceiver", "User has chosen to share location, so start monitoring!");
            LocationService.startMonitoringLocation(context);
        }

        SOSServiceStatus sosStatus = new SOSServiceStatus(context);
        if (sosStatus.getSOSId() != null) {
            Intent sosTimerIntent = new Intent(context, SOSTimerService.class);
            sosTimerIntent.putExtra("triggeredSos", true);
            context.startService(sosTimerIntent);
        }
    }
}
