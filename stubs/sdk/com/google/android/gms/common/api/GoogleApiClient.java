// Stand-in for Google Play services' GoogleApiClient (play-services-base, left out of this build),
// written for this project. There is no Google Play services app to connect to: the client only
// carries the Context that the location stand-ins hand on to Android's LocationManager.
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {

    private final Context mContext;

    private GoogleApiClient(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /** Nothing to connect to; calls made through this client run at once. */
    public void connect() {
    }

    public static final class Builder {

        private final Context mContext;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mContext);
        }
    }
}
