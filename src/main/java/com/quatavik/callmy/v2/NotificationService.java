/*
 * Turns incoming push data messages into notifications and, for messages that ask to override
 * silence, lifts Do Not Disturb and raises volumes for a while. onMessageReceived passes the data
 * map to displayNotification, which routes on messageType to the message or alert builder. Both
 * builders pick the standard or critical channel from overrideSilent, call ActivateOverrideSilent
 * before posting, and may play the sound again through a MediaPlayer when the
 * alternativeNotification preference is set. ActivateOverrideSilent saves the current filter,
 * policy, ringer mode and two volumes, then hands them to QueueRingerReset. Its static executor
 * and fields are shared by every instance, so overlapping overrides restore the earliest saved
 * state.
 */
package com.quatavik.callmy.v2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Handles push data messages and shows them on one of three channels. Messages flagged
 * overrideSilent use the critical channel and may briefly lift Do Not Disturb and raise volumes.
 * The messaging library hands every event to this one service, so new tokens reach
 * FirebaseIdService's onNewToken through it.
 */
public class NotificationService extends FirebaseIdService {

    /**
     * Public so other code can post to these channels; the critical ID is also read back in
     * overrideSilentConfigured.
     */
    public static final String CHANNEL_ID = "callmy_channel_01_1";
    public static final String CRITICAL_ALERTS_CHANNEL_ID = "callmy_channel_02_1";
    public static final String SOS_CHANNEL_ID = "callmy_channel_03";

    /**
     * Creates all three channels. createNotificationChannel keeps an existing channel's sound and
     * importance, so repeat calls don't undo what the user changed there.
     */
    public static void createNotificationChannelIfNecessary(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel notificationChannel = new NotificationChannel(
                CHANNEL_ID,
                "Standard Alerts",
                NotificationManager.IMPORTANCE_HIGH
        );

        notificationChannel.setDescription("Receive standard alert notifications");

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .build();

        // Plays the bundled callmy raw resource; from Android 8 the channel's sound, not the
        // builder's setSound, is what plays.
        notificationChannel.setSound(Uri.parse("android.resource://" +
                        context.getPackageName() + "/" + R.raw.callmy),
                audioAttributes
        );

        notificationManager.createNotificationChannel(notificationChannel);


        AudioAttributes criticalAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .build();

        NotificationChannel criticalNotificationChannel = new NotificationChannel(
                CRITICAL_ALERTS_CHANNEL_ID,
                "Critical Alerts",
                NotificationManager.IMPORTANCE_HIGH);

        criticalNotificationChannel.setDescription("Receive critical alert notifications");

        criticalNotificationChannel.setSound(Uri.parse("android.resource://" +
                        context.getPackageName() + "/" + R.raw.callmy),
                criticalAttributes
        );

        // overrideSilentConfigured reads this flag back from the stored channel, where the user
        // can also change it, so the stored value decides.
        criticalNotificationChannel.setBypassDnd(true);

        notificationManager.createNotificationChannel(criticalNotificationChannel);

        NotificationChannel SOSNotificationChannel = new NotificationChannel(
                SOS_CHANNEL_ID,
                "SOS Active",
                NotificationManager.IMPORTANCE_HIGH
        );

        // A null URI and null attributes make every post on the SOS channel silent.
        SOSNotificationChannel.setSound(null, null);

        notificationManager.createNotificationChannel(SOSNotificationChannel);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Log.d("NotificationService", "Notification received!");
        Map<String, String> data = message.getData();
        String command = data.get("command");
        // The notification is shown for any command value; only "refresh" also sends a broadcast,
        // and only after the notification is posted.
        displayNotification(data);

        if ("refresh".equals(command)) {
            // Sent in-process only, so only receivers registered for action "refresh" through
            // LocalBroadcastManager get it.
            Intent intent = new Intent("refresh");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    private void displayNotification(Map<String, String> data) {
        String messageType = data.get("messageType");
        Log.d("NotificationService", "Message type " + messageType + " received!");
        // A data message with no type, such as a bare refresh command, shows nothing.
        if (messageType == null) return;

        // Types 0–3 and 6 become message notifications and 4 becomes an alert; any other type,
        // such as "5", posts nothing.
        switch (messageType) {
            case "0":
            case "1":
            case "2":
            case "3":
            case "6":
                displayMessageNotification(data);
                break;
            case "4":
                displayAlertNotification(data);
                break;
        }
    }

    /**
     * Posts an alert that opens MainActivity. Unlike message notifications it always uses
     * notification ID 0 and request code 0, so a new alert replaces the previous one.
     */
    private void displayAlertNotification(Map<String, String> data) {
        Log.d("NotificationService", "Displaying an alert!");
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        String title = data.get("title");
        String content = data.get("body");
        boolean overrideSilent = shouldOverrideOnSilent(data.get("overrideSilent"));
        // "true" gives the critical channel at PRIORITY_MAX; an absent or any other value gives
        // the standard channel at PRIORITY_DEFAULT. Priority only counts below Android 8, where
        // there are no channels.
        String channelID = overrideSilent ? CRITICAL_ALERTS_CHANNEL_ID : CHANNEL_ID;
        int notificationPriority = overrideSilent ? NotificationCompat.PRIORITY_MAX : NotificationCompat.PRIORITY_DEFAULT;


        // Runs before notify so that DND is lifted and volumes are raised by the time the sound
        // plays.
        ActivateOverrideSilent(overrideSilent, notificationManager);

        // Vibration pattern {0, 500, 1000}: start at once, vibrate for 500 ms, then pause for 1000
        // ms.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelID)
                        .setChannelId(channelID)
                        .setPriority(notificationPriority)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                        .setAutoCancel(true)
                        .setVibrate(new long[]{0, 500, 1000})
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setColor(getResources().getColor(R.color.primary))
                        .setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.callmy));


        Intent intent = new Intent(this, MainActivity.class);

        // Android 12 (S) and later require an explicit mutability flag on a PendingIntent, so
        // those versions add FLAG_IMMUTABLE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            notificationBuilder.setContentIntent(
                    PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } else {
            notificationBuilder.setContentIntent(
                    PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        notificationManager.notify(0, notificationBuilder.build());

        boolean alternativeNotification = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("alternativeNotification", false);

        // This extra sound uses USAGE_ALARM, so it follows the alarm volume. It plays alongside
        // the channel sound, after notify.
        if (alternativeNotification) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            // If setDataSource or prepare throws IOException, the extra sound is skipped; the
            // notification is already posted.
            try {
                MediaPlayer mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioAttributes(audioAttributes);
                mediaPlayer.setLooping(false);
                mediaPlayer.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.callmy));
                mediaPlayer.prepare();
                mediaPlayer.start();
                Log.i("NotificationService", "Playing sound");
                // 10 * 1000 = 10 000 ms later on the main looper; stop, reset and release run even
                // if the clip ended sooner, freeing the player.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    mediaPlayer.release();
                    Log.i("NotificationService", "Stopped sound");
                }, 10 * 1000);
            } catch (IOException ignored) {

            }
        }
    }

    /**
     * Null gives false; otherwise only "true" in any letter case is true, e.g. "TRUE" → true, "1"
     * → false.
     */
    private boolean shouldOverrideOnSilent(String overrideSilent) {
        if(overrideSilent == null) return false;
        return Boolean.parseBoolean(overrideSilent);
    }

    /**
     * The screen that shows a message of this type, for a notification tap or a list row. Any
     * other type gives null.
     */
    public static Class<?> activityForMessageType(String messageType) {
        // A switch on a String calls hashCode, so messageType must not be null;
        // displayMessageNotification only gets non-null types.
        switch (messageType) {
            case "0":
                return VoiceMessageContentActivity.class;
            case "1":
            case "2":
                return TextMessageContentActivity.class;
            case "3":
                return SOSMessageActivity.class;
            case "6":
                return LargePictureMessageContentActivity.class;
        }
        return null;
    }

    /**
     * Posts one notification per message ID. It opens the screen for the message type and carries
     * the details URL, and the unread count becomes the notification number.
     */
    private void displayMessageNotification(Map<String, String> data) {
        String messageType = data.get("messageType");
        String title = data.get("title");
        String content = data.get("body");
        String unreadMessageCount = data.get("unreadMessageCount");
        String messageDetailsUrl = data.get("messageDetailsUrl");
        String messageId = data.get("messageId");
        // A missing messageId becomes 0, the same slot that alerts use.
        if (messageId == null) messageId = "0";
        boolean overrideSilent = shouldOverrideOnSilent(data.get("overrideSilent"));
        // messageId must parse as an int: "42" gives notification ID 42 and request code 42.
        int notificationId = Integer.parseInt(messageId);

        Class<?> activity = activityForMessageType(messageType);
        Intent intent = activity != null ? new Intent(this, activity) : null;

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        String channelID = overrideSilent ? CRITICAL_ALERTS_CHANNEL_ID : CHANNEL_ID;
        int notificationPriority = !overrideSilent ? NotificationCompat.PRIORITY_DEFAULT : NotificationCompat.PRIORITY_MAX;

        ActivateOverrideSilent(overrideSilent, notificationManager);

        // Marked CATEGORY_ALARM, unlike the alert notification; the channel and vibration pattern
        // match the alert's.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelID)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setCategory(Notification.CATEGORY_ALARM)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                        .setAutoCancel(true)
                        .setVibrate(new long[]{0, 500, 1000})
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setColor(getResources().getColor(R.color.primary))
                        .setPriority(notificationPriority)
                        .setSound(Uri.parse("android.resource://" +
                                getPackageName() + "/" + R.raw.callmy));

        // With no screen for the type, the notification gets no tap action and only auto-cancels.
        if (intent != null) {
            intent.putExtra("messageDetailsUrl", messageDetailsUrl);

            // PendingIntents match by component and request code, not extras. The notification ID
            // as request code gives each message its own, holding its own messageDetailsUrl.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                notificationBuilder.setContentIntent(
                        PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            } else {
                notificationBuilder.setContentIntent(
                        PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }

        // The count must parse as an int, e.g. "3" sets the number to 3; when the key is absent,
        // no number is set.
        if (unreadMessageCount != null) {
            notificationBuilder.setNumber(Integer.parseInt(unreadMessageCount));
        }

        // A later message with the same messageId replaces this notification instead of stacking
        // beside it.
        notificationManager.notify(notificationId, notificationBuilder.build());

        boolean alternativeNotification = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("alternativeNotification", false);

        // Unlike alerts, this extra sound uses USAGE_NOTIFICATION, so it follows the notification
        // volume, not the alarm volume.
        if (alternativeNotification) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            try {
                MediaPlayer mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioAttributes(audioAttributes);
                mediaPlayer.setLooping(false);
                mediaPlayer.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.callmy));
                mediaPlayer.prepare();
                mediaPlayer.start();
                Log.i("NotificationService", "Playing sound");
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    mediaPlayer.release();
                    Log.i("NotificationService", "Stopped sound");
                }, 10 * 1000);
            } catch (IOException ignored) {

            }
        }
    }

    /**
     * Acts only when the message asked for an override and overrideSilentConfigured holds.
     * setNotificationPolicy throws without policy access, so that check must come first.
     */
    private void ActivateOverrideSilent(boolean overrideSilent, NotificationManager notificationManager) {
        if(overrideSilent && overrideSilentConfigured()) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

            // Saved before any change so that QueueRingerReset can put them back.
            NotificationManager.Policy originalPolicy = notificationManager.getNotificationPolicy();
            int originalInterruptionFilter = notificationManager.getCurrentInterruptionFilter();

            // Below Android 9 the policy lets messages through, from 9 on alarms; calls and
            // messages from any sender count.
            int priorityCategories = NotificationManager.Policy.PRIORITY_CATEGORY_MESSAGES;

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                priorityCategories = NotificationManager.Policy.PRIORITY_CATEGORY_ALARMS;
            }

            notificationManager.setNotificationPolicy(
                    new NotificationManager.Policy(
                    priorityCategories, NotificationManager.Policy.PRIORITY_SENDERS_ANY, NotificationManager.Policy.PRIORITY_SENDERS_ANY));

            // INTERRUPTION_FILTER_ALL switches DND off completely until the reset puts the saved
            // filter back.
            notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);

            int originalRingerMode = audioManager.getRingerMode();
            int originalNotificationVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
            int originalAlarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);

            int notificationMaxValue = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
            int alarmMaxValue = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);

            // Normal ringer mode keeps silent or vibrate mode from muting the notification stream.
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

            // Both streams go to their maximum; FLAG_REMOVE_SOUND_AND_VIBRATE stops the volume
            // change itself from beeping or vibrating.
            audioManager.setStreamVolume(
                    AudioManager.STREAM_NOTIFICATION,
                    notificationMaxValue,
                    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

            audioManager.setStreamVolume(
                    AudioManager.STREAM_ALARM,
                    alarmMaxValue,
                    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

            // The restore is timed at 15 s from now, not from when the sound ends.
            QueueRingerReset(originalInterruptionFilter, originalRingerMode, originalNotificationVolume, originalAlarmVolume, originalPolicy);
        }
    }

    /** One thread runs every reset; the reset still due keeps the levels from before the first override. */
    private static final ScheduledExecutorService resetExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * The restore still waiting to run, or null before the first override; its command is kept so
     * it can be scheduled again.
     */
    private static ScheduledFuture<?> pendingReset;
    private static Runnable pendingResetCommand;

    // Restores the saved interruption filter, policy, ringer mode and volumes after 15 seconds
    private void QueueRingerReset(int originalInterruptionFilter, int originalRingerMode, int originalNotificationVolume, int originalAlarmVolume, NotificationManager.Policy originalPolicy) {
        // Captures the saved values and uses this service to fetch the managers again when it
        // runs: first filter and policy, then ringer mode and volumes.
        Runnable command = new Runnable() {
            @Override
            public void run() {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.setInterruptionFilter(originalInterruptionFilter);
                notificationManager.setNotificationPolicy(originalPolicy);

                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                audioManager.setRingerMode(originalRingerMode);

                audioManager.setStreamVolume(
                        AudioManager.STREAM_NOTIFICATION,
                        originalNotificationVolume,
                        AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

                audioManager.setStreamVolume(
                        AudioManager.STREAM_ALARM,
                        originalAlarmVolume,
                        AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            }
        };

        // While an earlier reset is still due, the levels read now are already raised: that reset
        // keeps its saved ones and runs 15 s from now instead.
        if (pendingReset != null && pendingReset.cancel(false)) {
            command = pendingResetCommand;
        }
        // cancel(false) is false once the reset has started or finished, so the new command and
        // its fresh levels are used. E.g. overrides at 0 s and 10 s: one reset runs at 25 s with
        // the levels from before 0 s.
        pendingResetCommand = command;
        pendingReset = resetExecutor.schedule(command, 15, TimeUnit.SECONDS);
    }

    /**
     * True only when the critical channel exists with DND bypass as stored (null before the
     * channels are created) and policy access is granted.
     */
    private boolean overrideSilentConfigured() {
        NotificationManager notificationManager =
                (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(CRITICAL_ALERTS_CHANNEL_ID);
        boolean canOverrideChannelSilent = (notificationChannel != null && notificationChannel.canBypassDnd());
        boolean canOverridePolicy = notificationManager.isNotificationPolicyAccessGranted();

        return canOverrideChannelSilent && canOverridePolicy;
    }
}
