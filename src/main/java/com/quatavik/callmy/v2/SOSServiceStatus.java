/*
 * Stores SOS registration data and audio connection settings in the app's default
 * SharedPreferences, one key per value. Every instance built from a Context of this app reads and
 * writes the same state. Setters write asynchronously with apply, and getters return null, false
 * or -1 when a key is absent. Registration is defined by a stored SOS id, and clear resets all
 * nine values to those defaults.
 */
package com.quatavik.callmy.v2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class SOSServiceStatus  {

    private final SharedPreferences preferences;

    public SOSServiceStatus(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isRegistered() {
        // True once setSOSId has stored a non-null id; clear removes it by writing null.
        return getSOSId() != null;
    }

    public boolean isRegistering() {
        return preferences.getBoolean("isRegistering", false);
    }

    public void setIsRegistering(boolean value) {
        preferences.edit().putBoolean("isRegistering", value).apply();
    }

    public String getSOSId() {
        // Reads the preference once for the log line and again for the return value.
        Log.d("SOSServiceStatus", "getSOSId: " + preferences.getString("sosId", null));
        return preferences.getString("sosId", null);
    }
    public void setSOSId(String value) {
        preferences.edit().putString("sosId", value).apply();
    }

    public String getUpdateUrl() {
        return preferences.getString("updateUrl", null);
    }

    public void setUpdateUrl(String value) {
        preferences.edit().putString("updateUrl", value).apply();
    }

    public String getDeactivateUrl() {
        return preferences.getString("deactivateUrl", null);
    }

    public void setDeactivateUrl(String value) {
        preferences.edit().putString("deactivateUrl", value).apply();
    }

    public void setAudioUsername(String value) {
        preferences.edit().putString("audioUsername", value).apply();
    }
    public String getAudioUserName() {
        return preferences.getString("audioUsername", null);
    }

    public void setAudioPassword(String value) {
        preferences.edit().putString("audioPassword", value).apply();
    }
    public String getAudioPassword() {
        return preferences.getString("audioPassword", null);
    }

    public void setAudioHostname(String value) {
        preferences.edit().putString("audioHostname", value).apply();
    }
    public String getAudioHostname() {
        return preferences.getString("audioHostname", null);
    }

    public void setAudioPort(int value) {
        preferences.edit().putInt("audioPort", value).apply();
    }
    public int getAudioPort() {
        // -1 marks "no port", which clear writes back.
        return preferences.getInt("audioPort", -1);
    }

    public void setAudioApplication(String value) {
        preferences.edit().putString("audioApplication", value).apply();
    }
    public String getAudioApplication() {
        return preferences.getString("audioApplication", null);
    }

    /**
     * Each setter applies its own edit, so the nine resets are committed one after another rather
     * than together.
     */
    public void clear() {
        setIsRegistering(false);
        setSOSId(null);
        setAudioHostname(null);
        setAudioPort(-1);
        setAudioApplication(null);
        setAudioUsername(null);
        setAudioPassword(null);
        setDeactivateUrl(null);
        setUpdateUrl(null);
    }
}
