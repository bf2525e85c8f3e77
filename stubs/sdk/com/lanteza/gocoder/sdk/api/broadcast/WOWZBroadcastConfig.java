// Stand-in for the GoCoder streaming SDK's WOWZBroadcastConfig, written for this project: holds the
// settings the app sets and checks that the stream's address is complete.
package com.lanteza.gocoder.sdk.api.broadcast;

import com.lanteza.gocoder.sdk.api.devices.WOWZAudioDevice;
import com.lanteza.gocoder.sdk.api.errors.WOWZStreamingError;

public class WOWZBroadcastConfig {

    private boolean mAudioEnabled;
    private boolean mVideoEnabled;
    private String mHostAddress;
    private int mPortNumber;
    private String mApplicationName;
    private String mStreamName;
    private String mUsername;
    private String mPassword;
    private WOWZAudioDevice mAudioBroadcaster;

    public void setAudioEnabled(boolean audioEnabled) { mAudioEnabled = audioEnabled; }

    public void setVideoEnabled(boolean videoEnabled) { mVideoEnabled = videoEnabled; }

    public void setHostAddress(String hostAddress) { mHostAddress = hostAddress; }

    public void setPortNumber(int portNumber) { mPortNumber = portNumber; }

    public void setApplicationName(String applicationName) { mApplicationName = applicationName; }

    public void setStreamName(String streamName) { mStreamName = streamName; }

    public void setUsername(String username) { mUsername = username; }

    public void setPassword(String password) { mPassword = password; }

    public void setAudioBroadcaster(WOWZAudioDevice audioBroadcaster) { mAudioBroadcaster = audioBroadcaster; }

    /** Names the first missing part of the stream's address, or returns null when none is. */
    public WOWZStreamingError validateForBroadcast() {
        String missing = isEmpty(mHostAddress) ? "host address"
                : mPortNumber <= 0 ? "port number"
                : isEmpty(mApplicationName) ? "application name"
                : isEmpty(mStreamName) ? "stream name" : null;
        return missing == null ? null : new WOWZStreamingError("No " + missing + " was given for the broadcast");
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
