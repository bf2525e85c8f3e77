/*
 * Reads and writes app settings kept in the default shared preferences: the server base URL, the
 * location-sharing flag and the access token. A stored token is what marks the user as registered.
 * removeAccount forgets the token and clears two caches used elsewhere in the app.
 */
package com.quatavik.callmy.v2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Settings {

    /**
     * Chooses the base URL in priority order. An explicitly stored value always wins; otherwise
     * the test flag selects between two fixed hosts, and the non-test host is used when the flag
     * was never set.
     */
    public static String getServerBaseUrl(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // When set, this preference holds the base URL, e.g. of a server on this machine.
        String serverBaseUrl = preferences.getString("server_base_url_preference", null);
        if (serverBaseUrl != null) {
            return serverBaseUrl;
        }
        Boolean useTestV2Environment = preferences.getBoolean("use_test_environment_preference", false);

        return useTestV2Environment
                ? "https://test.mobile-api.example"
                : "https://mobile-api.example";
    }


    public static boolean isSharingLocation(Context context) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns false when the value has never been stored.
        return preferences.getBoolean("IsSharingLocation", false);
    }

    public static void setIsSharingLocation(Context context, boolean isSharingLocation) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("IsSharingLocation", isSharingLocation);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // an immediate isSharingLocation call already sees the new value.
        editor.apply();
    }

    public static Boolean hasRegistered(Context context) {

        // True exactly when a token string is stored; passing null to setAccessToken removes the
        // key, which makes this false.
        return accessToken(context) != null;
    }

    public static String accessToken(Context context) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("AccessToken", null);
    }

    public static void setAccessToken(Context context, String accessToken) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("AccessToken", accessToken);
        editor.apply();
    }

    /**
     * Signs the user out on this device: removes the token so that hasRegistered returns false,
     * then clears the cached root tasks and the loaded messages.
     */
    public static void removeAccount(Context context) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("AccessToken");
        editor.apply();

        RootTaskCache rootTaskCache = new RootTaskCache(context);
        rootTaskCache.ClearCache();

        LoadMessagesTask.clearCache(context);
    }
}
