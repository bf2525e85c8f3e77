package com.quatavik.callmy.v2;

import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * POSTs a background location fix to /api/v2/location while the user shares their location: the
 * same request UpdateSOSLocationTask sends to an active SOS. Nothing is reported back.
 */
public class UpdateLocationTask extends UpdateSOSLocationTask {

    public UpdateLocationTask(WeakReference<Context> context) {
        super(context.get(), "/api/v2/location");
    }
}
