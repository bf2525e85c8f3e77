/*
 * Keeps SOS timer registration data in the app's default SharedPreferences under fixed keys, so
 * the values outlive the process; a timer counts as running exactly when a timer ID is stored.
 */
package com.quatavik.callmy.v2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SOSTimerServiceStatus {

    private final SharedPreferences preferences;

    public SOSTimerServiceStatus(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Storing a null ID removes the key, so isRunning then returns false.
     */
    public boolean isRunning() {
        return getSOSTimerId() != null;
    }

    public String getSOSTimerId() {
        return preferences.getString("sosTimerId", null);
    }

    public void setSOSTimerId(String sosTimerId) {
        // apply writes to disk in the background, but later reads through these getters already
        // return the new value.
        preferences.edit().putString("sosTimerId", sosTimerId).apply();
    }

    public String getUpdateUrl() {
        return preferences.getString("updateUrl", null);
    }

    public void setUpdateUrl(String updateUrl) {
        preferences.edit().putString("updateUrl", updateUrl).apply();
    }

    public String getDeactivateUrl() {
        return preferences.getString("deactivateUrl", null);
    }

    public void setDeactivateUrl(String deactivateUrl) {
        preferences.edit().putString("deactivateUrl", deactivateUrl).apply();
    }
}
