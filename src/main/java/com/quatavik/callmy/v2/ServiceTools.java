package com.quatavik.callmy.v2;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Static helpers about this app's services.
 */
public class ServiceTools {

    /**
     * True while a service of this app with the given class is running. Since Android 8
     * getRunningServices lists only the caller's own services, which is all this needs.
     */
    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())
                    && context.getPackageName().equals(service.service.getPackageName())) {
                return true;
            }
        }
        return false;
    }
}
