/*
 * Runs a notification diagnostics screen: one button posts a rotating series of eight test alerts
 * to a single channel, another gathers device, permission, channel, Do Not Disturb and audio state
 * into a text file and opens a share chooser, and a switch stores a preference. Each test press
 * may first lift Do Not Disturb and raise volumes, restoring the saved state 4 seconds later. It
 * then posts the notification chosen by notificationId, advances that index with wraparound and
 * locks the button for 5 seconds. One config plays its sound through a shared MediaPlayer that is
 * prepared in onCreate and released in onDestroy.
 */
package com.quatavik.callmy.v2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class NotificationDiagnosticsActivity extends AppCompatActivity {
    private SharedPreferences preferences;
    private ContentResolver contentResolver;
    private Button testCriticalAlerts;
    /**
     * Filled once in onCreate and never changed afterwards, so its size (8) bounds notificationId.
     */
    private ArrayList<NotificationConfig> notificationConfigs;
    /**
     * Serves both as the index of the next config to post and as the id passed to notify; it stays
     * in 0..size-1 because PlayCriticalAlert wraps it.
     */
    private int notificationId = 0;
    private MediaPlayer mediaPlayer;
    /**
     * Template whose 'n' is replaced with the 1-based position of the config the next press will
     * post.
     */
    private final String testCriticalAlertText = "Test Critical Alerts [n of 8]";

    /**
     * Non-static inner class so the field initializer can call the activity's getPackageName. A
     * config that overrides nothing posts with that sound URI on the alarm stream. The
     * double-brace subclasses in createNotificationConfigs set the public fields from their
     * instance initializers.
     */
    private class NotificationConfig {
        public String channelId;
        public int importance;
        public String category;
        public String testName;
        public Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/2131755008");
        /**
         * A value above zero routes to setSound with a stream, -978 routes to the MediaPlayer
         * branch, and any other value leaves the builder's sound unset.
         */
        public int streamType = AudioManager.STREAM_ALARM;

        @Override
        public String toString() {
            return "Test Name: " + testName +
                    ", Channel ID: " + channelId +
                    ", Importance: " + importance +
                    ", Category: " + category;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_diagnostics);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        ActionBar actionBar = getSupportActionBar();

        // Tags playback as alarm sonification; the attributes are applied before setDataSource and
        // prepare.
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // Must exist before the test button's listener is attached, since each press indexes into
        // this list.
        notificationConfigs = createNotificationConfigs();

        // Initialize media player for sound
        try {
            // Prepared up front so that the first start() in PlayCriticalAlert can play
            // immediately.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioAttributes(audioAttributes);
            mediaPlayer.setLooping(false);
            mediaPlayer.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/2131755008"));
            mediaPlayer.prepare();
        } catch (IOException e) {
        }

        if (actionBar != null) {
            actionBar.setBackgroundDrawable(
                    new ColorDrawable(getResources().getColor(R.color.primary, null)));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            actionBar.setTitle("Notification Diagnostics");
        }

        contentResolver = getContentResolver();
        Button collectDiagnosticsButton = findViewById(R.id.collect_diagnostics);
        testCriticalAlerts = findViewById(R.id.button_test_critical_alerts);
        testCriticalAlerts.setOnClickListener(v -> {
            PlayCriticalAlert();
        });
        // Yields "Test Critical Alerts [1 of 8]", since notificationId starts at 0.
        testCriticalAlerts.setText(testCriticalAlertText.replace('n', '1'));

        collectDiagnosticsButton.setOnClickListener(v -> {
            // The millisecond timestamp gives each press its own file name.
            String fileName = "diagnostics_" + System.currentTimeMillis();

            StringBuilder dataBuilder = new StringBuilder();

            String deviceInfo = DeviceInfoCollector.collectDeviceInfo(getApplicationContext());
            String versionNumber = NetworkHelper.getVersionNumber(getApplicationContext());
            dataBuilder.append(deviceInfo).append("\n\n");
            dataBuilder.append("App Version: ").append(versionNumber).append("\n");
            dataBuilder.append("Permissions: \n");
            // Each granted permission goes on its own line; an empty list adds nothing after the
            // header.
            dataBuilder.append(String.join("\n", DeviceInfoCollector.getGrantedPermissions(getApplicationContext())));

            ArrayList<DeviceInfoCollector.NotificationChannelInfo> channelInfo = DeviceInfoCollector.getNotificationChannelInfo(getApplicationContext());

            dataBuilder.append("\n\nNotification Channels: \n");
            for (DeviceInfoCollector.NotificationChannelInfo info : channelInfo) {
                dataBuilder.append(info.toString()).append("\n");
            }

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationManager.Policy currentPolicy = notificationManager.getNotificationPolicy();
            int interruptionFilter = notificationManager.getCurrentInterruptionFilter();
            dataBuilder.append("\n\nNotification Policy: \n");
            dataBuilder.append("Current Policy: ").append(currentPolicy.toString()).append("\n");
            dataBuilder.append("Current interruption filter: ").append(interruptionFilter).append("\n");
            dataBuilder.append("IsNotificationPolicyAccessGranted: ").append(notificationManager.isNotificationPolicyAccessGranted()).append("\n");

            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            dataBuilder.append("IsVolumeFixed: ").append(audioManager.isVolumeFixed()).append("\n");

            // A null result is treated as failure and only shows a toast; a file is shared through
            // a chooser.
            File file = FileHelper.createTextFile(getApplicationContext(), fileName, dataBuilder.toString());
            if (file != null) {
                Intent shareIntent = FileHelper.createShareIntent(getApplicationContext(), file);
                startActivity(Intent.createChooser(shareIntent, "Share File"));
            } else {
                Toast.makeText(getApplicationContext(), "Error creating text file", Toast.LENGTH_SHORT).show();
            }
        });

        SwitchCompat alternativeNotification = findViewById(R.id.switch_alternative_notification);
        // Reflects the stored flag, defaulting to off when the key has never been written.
        if(preferences.getBoolean("alternativeNotification", false))
            alternativeNotification.setChecked(true);
        else
            alternativeNotification.setChecked(false);


        // Every toggle is persisted immediately; apply writes to disk asynchronously.
        alternativeNotification.setOnCheckedChangeListener((buttonView, isChecked) -> {
            preferences.edit()
                    .putBoolean("alternativeNotification", isChecked)
                    .apply();
        });
    }

    @Override
    protected void onDestroy() {
        // The delayed stop task in PlayCriticalAlert checks isDestroyed, so it never touches the
        // player after this release.
        mediaPlayer.release();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Returns RESULT_OK together with the launching intent before closing.
            setResult(RESULT_OK, getIntent());
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void PlayCriticalAlert() {
        NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Called before notify so that the relaxed filter and raised volumes are already in place
        // when the alert posts; it does nothing unless the channel may bypass Do Not Disturb and
        // policy access is granted.
        ActivateOverrideSilent(true, nManager);
        // Position 0 holds the config named "Test 8", so the button label "[1 of 8]" runs that
        // config, and "[2 of 8]" runs "Test 1".
        NotificationConfig config = notificationConfigs.get(notificationId);

        // Worked mapping: IMPORTANCE_HIGH (4) gives priority 1 (HIGH), and IMPORTANCE_MAX (5)
        // gives 2 (MAX).
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, config.channelId)
                .setChannelId(config.channelId)
                // Importance MIN to MAX (1 to 5) less 3 is priority MIN to MAX (-2 to 2).
                .setPriority(config.importance - 3)
                .setCategory(config.category)
                .setContentTitle("TEST: Critical Alert [ignore]")
                .setContentText("This is a test, please ignore.")
                .setStyle(new NotificationCompat.BigTextStyle().bigText("This is a test, please ignore."))
                .setAutoCancel(true)
                .setVibrate(new long[] { 0, 500, 1000 })
                .setSmallIcon(R.mipmap.ic_launcher)
                .setColor(getResources().getColor(R.color.primary));

        // The configs named Tests 1 to 7 keep or set STREAM_ALARM, a positive value, so they take
        // this branch; the -978 of "Test 8" is negative and falls through to the MediaPlayer
        // branch.
        if (config.soundUri != null && config.streamType > 0) {
            notificationBuilder.setSound(config.soundUri, config.streamType);
        } else if (config.soundUri != null && config.streamType == -978) {
            // use media player to play the sound
            Log.i("NotificationDiagnostics", "Using MediaPlayer for sound");
            // Clearing the builder sound leaves the player as the only source of audio for this
            // test.
            notificationBuilder.setSound(null);
            mediaPlayer.start();
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (isDestroyed()) return; // onDestroy has released the player
                mediaPlayer.stop();
                // A stopped player is prepared again, so that the next round's press can start it.
                try {
                    mediaPlayer.prepare();
                } catch (IOException ignored) {
                }
            }, 5000);
        }


        // Ids repeat every eight presses; reusing an id replaces any notification with the same id
        // that is still shown.
        nManager.notify(notificationId, notificationBuilder.build());

        // Wraps the index, for example after posting index 7 it becomes 8, which is at least the
        // size of 8, so it resets to 0.
        notificationId++;
        if (notificationId >= notificationConfigs.size())
            notificationId = 0;

        // Locking the button for 5 seconds matches the player's stop delay, so a second press
        // cannot start the player or post the next alert while one is still playing.
        testCriticalAlerts.setEnabled(false);
        testCriticalAlerts.setText("Playing alert...");
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Removes every notification this app currently shows, not only the test alert.
            nManager.cancelAll();
            // Shows the next position, for example notificationId 3 gives "[4 of 8]".
            testCriticalAlerts.setText(testCriticalAlertText.replace("n", String.valueOf(notificationId+1)));
            testCriticalAlerts.setEnabled(true);
        }, 5000);
    }

    private ArrayList<NotificationConfig> createNotificationConfigs() {
        ArrayList<NotificationConfig> configs = new ArrayList<>();

        // Test 8: HIGH importance, CATEGORY_ALARM, sound played through the MediaPlayer
        configs.add(new NotificationConfig() {{
            testName = "Test 8";
            importance = NotificationManager.IMPORTANCE_HIGH;
            category = NotificationCompat.CATEGORY_ALARM;
            channelId = "callmy_channel_02_1";
            soundUri = Uri.parse("android.resource://" + getPackageName() + "/2131755008");
            streamType = -978;
        }});

        // Test 1: HIGH importance, CATEGORY_ALARM, with channel
        configs.add(new NotificationConfig() {{
            testName = "Test 1";
            importance = NotificationManager.IMPORTANCE_HIGH;
            category = NotificationCompat.CATEGORY_ALARM;
            channelId = "callmy_channel_02_1";
        }});

        // Test 2: MAX importance, CATEGORY_ALARM, with channel
        configs.add(new NotificationConfig() {{
            testName = "Test 2";
            importance = NotificationManager.IMPORTANCE_MAX;
            category = NotificationCompat.CATEGORY_ALARM;
            channelId = "callmy_channel_02_1";
        }});

        // Test 3: HIGH importance, CATEGORY_MESSAGE, with channel
        configs.add(new NotificationConfig() {{
            testName = "Test 3";
            importance = NotificationManager.IMPORTANCE_HIGH;
            category = NotificationCompat.CATEGORY_MESSAGE;
            channelId = "callmy_channel_02_1";
        }});

        // Test 4: MAX importance, CATEGORY_MESSAGE, with channel
        configs.add(new NotificationConfig() {{
            testName = "Test 4";
            importance = NotificationManager.IMPORTANCE_MAX;
            category = NotificationCompat.CATEGORY_MESSAGE;
            channelId = "callmy_channel_02_1";
        }});

        // Test 5: HIGH importance, CATEGORY_CALL, with channel
        configs.add(new NotificationConfig() {{
            testName = "Test 5";
            importance = NotificationManager.IMPORTANCE_HIGH;
            category = NotificationCompat.CATEGORY_CALL;
            channelId = "callmy_channel_02_1";
        }});

        // Test 6: HIGH importance, CATEGORY_ALARM, with channel
        configs.add(new NotificationConfig() {{
            testName = "Test 6";
            importance = NotificationManager.IMPORTANCE_HIGH;
            category = NotificationCompat.CATEGORY_ALARM;
            channelId = "callmy_channel_02_1";
        }});

        // Test 7: HIGH importance, CATEGORY_ALARM, with channel and sound
        configs.add(new NotificationConfig() {{
            testName = "Test 7";
            importance = NotificationManager.IMPORTANCE_HIGH;
            category = NotificationCompat.CATEGORY_ALARM;
            channelId = "callmy_channel_02_1";
            soundUri = Uri.parse("android.resource://" + getPackageName() + "/2131755008");
            streamType = AudioManager.STREAM_ALARM;
        }});

        return configs;
    }

    private void ActivateOverrideSilent(boolean activate, NotificationManager notificationManager) {
        if (activate && overrideSilentConfigured()) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            // The current filter, policy, ringer mode and three stream volumes are saved before
            // anything changes, so the scheduled reset can restore them exactly.
            int currentFilter = notificationManager.getCurrentInterruptionFilter();
            NotificationManager.Policy currentPolicy = notificationManager.getNotificationPolicy();
            int currentRingerMode = audioManager.getRingerMode();
            int currentNotificationVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
            int currentAlarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            int currentSystemVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);

            int priorityCategories;
            // From Android P the policy admits alarms as a priority category; earlier releases
            // admit messages instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                priorityCategories = NotificationManager.Policy.PRIORITY_CATEGORY_ALARMS;
            } else {
                priorityCategories = NotificationManager.Policy.PRIORITY_CATEGORY_MESSAGES;
            }

            // Calls and messages from any sender count as priority ones.
            notificationManager.setNotificationPolicy(
                new NotificationManager.Policy(priorityCategories, NotificationManager.Policy.PRIORITY_SENDERS_ANY, NotificationManager.Policy.PRIORITY_SENDERS_ANY));

            // INTERRUPTION_FILTER_ALL turns Do Not Disturb filtering off for the duration of the
            // test.
            notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

            // Each stream is set to half its maximum, truncated, for example a maximum of 7 gives
            // (int) 3.5 = 3. FLAG_REMOVE_SOUND_AND_VIBRATE keeps the change itself from making a
            // sound or vibration.
            audioManager.setStreamVolume(
                    AudioManager.STREAM_NOTIFICATION,
                    (int)(audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) * 0.5),
                    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            audioManager.setStreamVolume(
                    AudioManager.STREAM_ALARM,
                    (int)(audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM) * 0.5),
                    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            audioManager.setStreamVolume(
                    AudioManager.STREAM_SYSTEM,
                    (int)(audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM) * 0.5),
                    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

            // reset after 4 secs
            scheduleRingerReset(
                currentFilter,
                currentRingerMode,
                currentNotificationVolume,
                currentAlarmVolume,
                currentSystemVolume,
                currentPolicy
            );
        }
    }

    private void scheduleRingerReset(
        int interruptionFilter,
        int ringerMode,
        int streamNotification,
        int streamAlarm,
        int streamSystem,
        NotificationManager.Policy policy
        ) {
        // Runs on the main looper after 4000 ms, which is before the 5000 ms cancel in
        // PlayCriticalAlert, so settings are restored while the alert may still be showing.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            // System services are looked up again when the task runs instead of being captured;
            // only the saved values are carried by the lambda.
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.setInterruptionFilter(interruptionFilter);
            notificationManager.setNotificationPolicy(policy);

            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setRingerMode(ringerMode);
            audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, streamNotification, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, streamAlarm, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, streamSystem, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }, 4000);
    }

    /**
     * True when channel callmy_channel_02_1, the one every config posts to, may bypass Do Not
     * Disturb, and the app has the policy access that changing the filter and policy needs. A
     * channel that does not exist counts as no bypass.
     */
    private boolean overrideSilentConfigured() {
        NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel alertChannel = nManager.getNotificationChannel("callmy_channel_02_1");
        boolean channelOverrideSilent =
                (alertChannel != null) && alertChannel.canBypassDnd();

        boolean overrideAccessGranted = nManager.isNotificationPolicyAccessGranted();

        return (channelOverrideSilent && overrideAccessGranted);
    }
}
