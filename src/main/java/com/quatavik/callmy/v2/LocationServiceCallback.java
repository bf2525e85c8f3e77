/*
 * Implemented by the Context handed to LocationService to receive its fix or its permission
 * request.
 */
package com.quatavik.callmy.v2;

import android.location.Location;

public interface LocationServiceCallback
{
    void locationDetermined(Location location);
    void permissionRequired();
}
