/*
 * Receives each new push messaging token from Firebase, passes it to NetworkHelper for storage,
 * and logs it.
 */
package com.quatavik.callmy.v2;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

public class FirebaseIdService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token){
        super.onNewToken(token);
        NetworkHelper.savePushToken(this, token);

        Log.d("NEW_TOKEN",token);
    }
}
