// Stand-in for the GoCoder streaming SDK's WowzaGoCoder, written for this project (the SDK itself
// is not available). Its licence check stays in force: it refuses every key.
package com.lanteza.gocoder.sdk.api;

import android.content.Context;

import com.lanteza.gocoder.sdk.api.errors.WOWZStreamingError;

public class WowzaGoCoder {

    private static WOWZStreamingError sLastError;

    private WowzaGoCoder() {
    }

    /** Returns the initialized SDK, or null when the licence key is refused (always, here). */
    public static WowzaGoCoder init(Context context, String licenseKey) {
        sLastError = new WOWZStreamingError("The GoCoder SDK licence key was refused: "
                + "this build holds no licence, so no key is accepted");
        return null;
    }

    public static WOWZStreamingError getLastError() {
        return sLastError;
    }
}
