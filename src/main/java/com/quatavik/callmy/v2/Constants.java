/*
 * Holds shared string constants: action names for broadcasts about an SOS update and about each
 * stage or outcome of deactivating one, and the IDs of the SOS and SOS timer notification
 * channels.
 */
package com.quatavik.callmy.v2;

public final class Constants {
    public static final String BROADCAST_SOS_UPDATE = "com.quatavik.broadcast.sosUpdate";
    public static final String BROADCAST_SOS_DEACTIVATION_COMPLETE = "com.quatavik.broadcast.sosDeactivationComplete";
    public static final String BROADCAST_SOS_DEACTIVATION_FAILED = "com.quatavik.broadcast.sosDeactivationFailed";
    public static final String BROADCAST_SOS_DEACTIVATION_INCOMPLETE_REGISTRATION = "com.quatavik.broadcast.sosDeactivationIncompleteRegistration";
    public static final String BROADCAST_SOS_DEACTIVATION_STARTED = "com.quatavik.broadcast.sosDeactivationStarted";
    public static final String SOS_CHANNEL_ID = "callmy_channel_03";
    public static final String SOS_TIMER_CHANNEL_ID = "callmy_channel_03h";
    public static final String SOS_TIMER_CHANNEL_REMINDER_ID = "callmy_channel_04b";
}
