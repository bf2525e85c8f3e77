/*
 * Runs a foreground service with two stages: an SOS countdown, and then an SOS mode that uploads
 * the device location and streams microphone audio. The second stage starts when the countdown
 * ends or when an SOS is triggered directly. onStartCommand picks the stage. On the countdown
 * path, ActivateSOSTimerTask registers the timer on the server, its success callback starts
 * CustomCountdownTimer, and the timer's onFinish calls SwitchToSos. In SOS mode, each location
 * result moves registration forward, posts the location and starts the audio broadcast, while
 * mStatus holds the server-issued ID, URLs and audio credentials. Bound clients follow progress
 * through SOSTimerServiceCallbacks and other components through intent broadcasts, and
 * deactivating either stage stops the service once its server task reports success.
 */
package com.quatavik.callmy.v2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.location.Location;
import android.media.AudioAttributes;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.lanteza.gocoder.sdk.api.WowzaGoCoder;
import com.lanteza.gocoder.sdk.api.broadcast.WOWZBroadcast;
import com.lanteza.gocoder.sdk.api.broadcast.WOWZBroadcastConfig;
import com.lanteza.gocoder.sdk.api.devices.WOWZAudioDevice;
import com.lanteza.gocoder.sdk.api.errors.WOWZStreamingError;
import com.lanteza.gocoder.sdk.api.status.WOWZStatus;
import com.lanteza.gocoder.sdk.api.status.WOWZStatusCallback;

/**
 * Implements the callback interfaces of the SOS and SOS timer activate, deactivate and extend
 * tasks and the GoCoder status callback, so each task result and stream state change is handled
 * here against this instance's fields.
 */
public class SOSTimerService
        extends Service
        implements WOWZStatusCallback, ActivateSOSTaskCallbacks, DeactivateSOSTaskCallbacks,
        ActivateSOSTimerTaskCallbacks, DeactivateSOSTimerTaskCallbacks, ExtendSOSTimerTaskCallbacks {

    private static final String tag = "SOSTimerService";
    /**
     * The countdown, reminder and SOS notifications all use this one ID, so each notify or
     * startForeground call replaces the notification already shown instead of adding a second one.
     */
    public static final int NOTIFICATION_ID = 2337;
    /**
     * Receiver for the Cancel Timer action, created only once timer activation succeeds, so it is
     * null before that and both onDestroy and onDeactivateSOSTimerComplete check it before
     * unregistering.
     */
    private BroadcastReceiver br;

    /**
     * Assigned in startTimer, which runs only after the server confirms the timer; until then it
     * is null, which is why isTimerRunning, deactivateSOSTimer, clearTimerAndNotification and
     * SwitchToSos test it before use.
     */
    private CustomCountdownTimer mCustomTimer;

    // Location classes
    private LocationCallback mLocationCallback;
    /**
     * Created only in SwitchToSos, so stopLocationTracking needs SOS mode to have been entered
     * first.
     */
    private FusedLocationProviderClient mLocationClient;

    // Wowza classes
    private WOWZBroadcast mBroadcast;
    /**
     * Built together with mBroadcast in handleLocationChanged from the host, port, application,
     * stream name and credentials held in mStatus.
     */
    private WOWZBroadcastConfig mBroadcastConfig;
    // GoCoder Audio device
    private WOWZAudioDevice mGoCoderAudioDevice;

    /**
     * Set by a bound client through setCallbacks; every use below checks for null, so the service
     * keeps counting down and transmitting with no client attached.
     */
    private SOSTimerServiceCallbacks mCallbacks;
    /**
     * Shared notification builder: onStartCommand creates the countdown version, startTimer,
     * showReminderNotification and updateStatus change its text and re-post it, and SwitchToSos
     * replaces it with the SOS version.
     */
    private NotificationCompat.Builder mBuilder;

    /**
     * Used to clear the stored timer when the countdown finishes and when SwitchToSos runs; other
     * methods build their own RootTaskCache for the same purpose.
     */
    private RootTaskCache cache = new RootTaskCache(this);
    /**
     * Taken from the timer activation result and null until then; deactivateSOSTimer sends it to
     * the server.
     */
    private String mDeactivationUrl;
    /**
     * Also filled from the activation result; extendTimer passes it to ExtendSOSTimerTask.
     */
    private String mTimerExtensionUrl;


    /**
     * Registers the three channels the service posts to: the silent countdown channel, the
     * reminder channel with sound and vibration, and the low-importance SOS channel. Each is
     * created only when getNotificationChannel finds no channel with that ID yet.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        /////////////////////////////////////////////////////////////////////////////////////////////
        // setup objects and stuff
        /////////////////////////////////////////////////////////////////////////////////////////////
        mNotificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Log.d(tag, "onCreate - SOSTimerService created");

        /////////////////////////////////////////////////////////////////////////////////////////////
        // initialize the notification channel for Android O and beyond
        /////////////////////////////////////////////////////////////////////////////////////////////
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        {
            NotificationChannel channel = new NotificationChannel(
                    Constants.SOS_TIMER_CHANNEL_ID, "CallMy Countdown Alert", NotificationManager.IMPORTANCE_DEFAULT);
            // The countdown channel makes no sound, so the per-second text updates posted to it
            // stay quiet; only the reminder channel alerts.
            channel.setSound(null, null);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            if (notificationManager.getNotificationChannel(Constants.SOS_TIMER_CHANNEL_ID) == null) {
                notificationManager.createNotificationChannel(channel);
            }
            //add reminder channel
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
            channel = new NotificationChannel(
                    Constants.SOS_TIMER_CHANNEL_REMINDER_ID, "CallMy Countdown Reminder", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channel.enableVibration(true);
            // Pattern: wait 0 ms, vibrate 1000 ms, pause 500 ms, vibrate 1000 ms.
            channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            channel.setLightColor(Color.RED);
            channel.setSound(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI, audioAttributes);
            channel.setShowBadge(false);
            if (notificationManager.getNotificationChannel(Constants.SOS_TIMER_CHANNEL_REMINDER_ID) == null) {
                notificationManager.createNotificationChannel(channel);
            }


            String name = getString(R.string.app_name);
            // The SOS channel is named after the app and has no sound; SwitchToSos posts the
            // alarm-category, full-screen notification to it.
            channel = new NotificationChannel(
                    Constants.SOS_CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);

            if (notificationManager.getNotificationChannel(Constants.SOS_CHANNEL_ID) == null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Counts down the given seconds with one tick per second; for example, 300 seconds becomes
     * 300000 ms. The reminder fires on the first tick that reports at most 60000 ms. mBuilder must
     * already exist, since the last step re-posts the notification from it.
     */
    private void startTimer(long seconds) {
        mCustomTimer = new CustomCountdownTimer(
                (seconds * 1000),
                1000,
                new CustomCountdownTimer.TimerTickListener() {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Update the UI through the callback interface
                        if (mCallbacks != null) {
                            mCallbacks.updateCountdownTimeRemaining(millisUntilFinished);
                        }
                        // reminderTriggered limits the reminder to one post per countdown; for a
                        // 300-second timer this is the tick near 60000 ms, and later ticks skip
                        // it.
                        if (millisUntilFinished <= 60000 && !reminderTriggered) {
                            showReminderNotification();
                            reminderTriggered = true;
                        }
                    }

                    @Override
                    public void onFinish() {
                        // Timer finished. Call the activateSOS method.
                        // This includes the switching and transmitting of information
                        if (mCallbacks != null) {
                            // Update the UI one last time to show 0
                            mCallbacks.updateCountdownTimeRemaining(0);
                            // activateSOS lets the client switch its UI before the service itself
                            // enters SOS mode below.
                            mCallbacks.activateSOS();
                        }
                        // Clears the stored timer here, and SwitchToSos clears it again in case it
                        // is reached another way.
                        cache.UnsetSOSTimer();
                        Log.i(tag, "SOS Timer finished. Switching to SOS mode.");
                        // SwitchToSos replaces the countdown notification with the SOS one under
                        // the same ID.
                        SwitchToSos();
                    }

                    // Cancelling the countdown removes the notification and stops the service,
                    // then tells the client the remaining time is zero.
                    @Override
                    public void onCancel() {
                        // Cancel the service, remove the notification
                        // and stop the service
                        clearTimerAndNotification(true);

                        if (mCallbacks != null) {
                            // Update the UI one last time to show 0
                            mCallbacks.updateCountdownTimeRemaining(0);
                        }
                    }
                }
        );

        // allow parent to update ui
        if (mCallbacks != null) {
            // Reported before start, so the client sees activation complete before the first tick
            // arrives.
            mCallbacks.onSOSTimerActivateCompleted();
        }

        // Start the timer
        mCustomTimer.start();
        // Posting under NOTIFICATION_ID changes the text of the foreground notification in place.
        mBuilder.setContentText("SOS Timer Running");
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

    }

    private boolean reminderTriggered = false;

    /**
     * Moves the shared builder onto the reminder channel so that the one-minute warning sounds and
     * vibrates. Later notify calls from this builder stay on that channel.
     */
    private void showReminderNotification() {
        mBuilder.setContentText("Less than 1 minute remaining.");
        mBuilder.setChannelId(Constants.SOS_TIMER_CHANNEL_REMINDER_ID);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Returns false before the server has confirmed the timer, because no CustomCountdownTimer
     * exists yet.
     */
    public boolean isTimerRunning() {
        // Return true if the timer is running, false otherwise
        if (mCustomTimer == null) {
            return false;
        } else {
            return mCustomTimer.isTimerRunning();
        }
    }

    /**
     * Passing null detaches the client; every callback use checks for null.
     */
    public void setCallbacks(SOSTimerServiceCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * Only sends the request. The local countdown grows in onExtendSOSTimerComplete after the
     * server accepts it, using mTimerExtensionUrl from the activation result.
     */
    public void extendTimer(int seconds) {
        // start the extension task
        new ExtendSOSTimerTask(this, this, seconds, mTimerExtensionUrl).execute();
    }

    /**
     * The order matters: the URLs are stored first so the cancel action can reach
     * deactivateSOSTimer with a URL, then the receiver is registered, and only then is the timer
     * started.
     */
    @Override
    public void onSOSTimerActivateComplete(ActivateSOSTimerTaskResult result) {
        // store urls for possible extension/deactivation
        mDeactivationUrl = result.getDeactivationUrl();
        mTimerExtensionUrl = result.getTimerExtensionUrl();

        IntentFilter intentFilter = new IntentFilter();
        // This action must match the one set on the Cancel Timer pending intent built in
        // onStartCommand.
        intentFilter.addAction("com.quatavik.callmy.v2.CANCEL_SOS_TIMER");

        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.quatavik.callmy.v2.CANCEL_SOS_TIMER".equals(intent.getAction())) {
                    deactivateSOSTimer();
                }
            }
        };
        // Registered as not exported, so only broadcasts from this app reach it; this is why the
        // cancel intent is given this app's package.
        ContextCompat.registerReceiver(this, br, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Start the timer
        startTimer(result.getRemainingSeconds());
    }

    /**
     * Set in onCreate; startTimer and showReminderNotification post through it.
     */
    NotificationManager mNotificationManager;

    /**
     * Once deactivateSOS sets this, handleLocationChanged drops location results, and updateStatus
     * stops re-posting the notification so a late status change cannot bring back a cancelled
     * notification.
     */
    private boolean isSosDeactivating = false;

    /**
     * Gives in-process clients this instance, so they can call setCallbacks, extendTimer and the
     * deactivate methods directly.
     */
    public class LocalBinder extends Binder {
        public SOSTimerService getService() {
            // Return this instance of SOSTimerService so clients can call public methods
            return SOSTimerService.this;
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // methods to handle deactivation
    /////////////////////////////////////////////////////////////////////////////////////////////////

    public void deactivateSOS() {

        // With no server registration there is no deactivate URL, so only the
        // incomplete-registration broadcast is sent and transmission keeps running.
        Log.d(tag, "SOS deactivation requested");
        // Set before anything stops, so that a location result arriving during deactivation does
        // not post data or restart audio.
        isSosDeactivating = true;

        if (mStatus.isRegistered()) {
            SendBroadcast(Constants.BROADCAST_SOS_DEACTIVATION_STARTED);
            // stop location tracking
            stopLocationTracking();
            // stop audio broadcast
            stopAudio();

            // start the deactivation task
            new DeactivateSOSTask(this, mStatus.getDeactivateUrl(), this).execute();
        } else {
            SendBroadcast(Constants.BROADCAST_SOS_DEACTIVATION_INCOMPLETE_REGISTRATION);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // methods to implement ActivateSOSTimerTaskCallbacks
    /////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onSOSTimerActivateFailure() {
        // The server did not create the timer, so the notification is removed and the service
        // stops before the client is told.
        clearTimerAndNotification(true);

        // allow parent to update ui
        if (mCallbacks != null) {
            mCallbacks.onSOSTimerActivateFailed();
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // methods to handle deactivation
    /////////////////////////////////////////////////////////////////////////////////////////////////
    public void deactivateSOSTimer() {
        // The local timer is cancelled before the server request, which uses mDeactivationUrl from
        // activation; the service is stopped only in onDeactivateSOSTimerComplete.
        Log.d(tag, "SOSTimer deactivation requested");

        // cancel the timer
        if (mCustomTimer != null) {
            mCustomTimer.cancel();
        }

        // start the deactivation task
        new DeactivateSOSTimerTask(this, this, mDeactivationUrl).execute();
    }

    @Override
    public void onDestroy() {
        Log.i(tag, "onDestroy - SOSTimerService destroyed");
        // unregisterReceiver throws IllegalArgumentException when the receiver is already gone, as
        // it is after onDeactivateSOSTimerComplete, so that exception is swallowed here.
        if (br != null) {
            try {
                unregisterReceiver(br);
            } catch (Exception ignored) {
            }
        }
        super.onDestroy();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // methods to implement DeactivateSOSTimerTaskCallbacks
    /////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onDeactivateSOSTimerComplete() {
        // The client is told first, then the stored timer, the receiver and the notification are
        // removed, and the service leaves the foreground and stops.
        if (mCallbacks != null) {
            mCallbacks.onSOSTimerDeactivateComplete();
        }

        // Remove the SOS timer information from the cache.
        new RootTaskCache(this).UnsetSOSTimer();

        // unregister the receiver
        if (br != null) {
            try {
                unregisterReceiver(br);
            } catch (Exception ignored) {
            }
        }

        // cancel the notification
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
        Log.i(tag, "SOS Timer deactivated. Stopping service.");
        // Passing true also removes the foreground notification.
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDeactivateSOSTimerFailed() {
        if (mCallbacks != null) {
            mCallbacks.onSOSTimerDeactivateFailed();
        }
    }

    /**
     * With false, only the timer and its notification are removed; with true, the service also
     * leaves the foreground and stops.
     */
    public void clearTimerAndNotification(boolean stopService) {
        // cancel the timer
        if (mCustomTimer != null) {
            mCustomTimer.cancel();
        }

        // cancel the notification
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);

        if (stopService) {
            stopForeground(true);
            stopSelf();
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // methods to implement ExtendSOSTimerTaskCallbacks
    /////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onExtendSOSTimerComplete(int seconds) {
        if (mCallbacks != null) {
            mCallbacks.onSOSTimerExtendRequestCompleted();
        }
        // For example, an extension of 120 seconds becomes 120000 ms, which is added to the
        // running countdown through extendTime.
        long millis = seconds * 1000;
        mCustomTimer.extendTime(millis);
        // The extended countdown reminds again when it gets below one minute.
        reminderTriggered = false;
    }

    @Override
    public void onExtendSOSTimerFailed() {
        if (mCallbacks != null) {
            mCallbacks.onSOSTimerExtendRequestFailed();
        }
    }
    ///////////////////////////////////////////////////////////////////////////////////
    // SOS-related variables and methods
    ///////////////////////////////////////////////////////////////////////////////////

    private static final int SOS_COMPONENT_BROADCAST = 0;
    /**
     * Codes sent in the "component" extra of BROADCAST_SOS_UPDATE; code 0 carries the combined
     * state computed in updateStatus.
     */
    private static final int SOS_COMPONENT_DATABASE = 1;
    private static final int SOS_COMPONENT_LOCATION = 2;
    private static final int SOS_COMPONENT_AUDIO = 3;

    /**
     * Static, so it outlives this instance. SwitchToSos rebuilds it, and the location, audio and
     * deactivation code read the server registration from it.
     */
    private static SOSServiceStatus mStatus;

    /**
     * Update SOS component status
     */
    public void updateStatus() {
        // update component status; broadcast state 3 means the audio stream is running
        boolean audioIsTransmitting = (null != mBroadcast && 3 == mBroadcast.getStatus().getState());

        // Database and location are both reported from registration alone; only audio depends on
        // the live stream state.
        sendUpdateStatusBroadcast(SOS_COMPONENT_DATABASE, mStatus.isRegistered());
        sendUpdateStatusBroadcast(SOS_COMPONENT_LOCATION, mStatus.isRegistered());
        sendUpdateStatusBroadcast(SOS_COMPONENT_AUDIO, audioIsTransmitting);

        // we are ready when all sos data components are transmitting

        boolean broadcastIsRunning = (mStatus.isRegistered() && audioIsTransmitting);

        // Registered and streaming shows "SOS Transmitting..."; registered with audio still in
        // state 1 or 2 shows "SOS Connecting...".
        if (broadcastIsRunning) {
            mBuilder.setContentTitle("SOS Transmitting...");
            mBuilder.setContentText("Transmitting all available information");
        } else {
            mBuilder.setContentTitle("SOS Connecting...");
            mBuilder.setContentText("Establishing connection...");
        }

        // While deactivating, the notification is not re-posted, so a stream status change
        // arriving after the cancel does not show it again.
        if (!isSosDeactivating) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        }
        // The combined state is sent last, after its three component states.
        sendUpdateStatusBroadcast(SOS_COMPONENT_BROADCAST, broadcastIsRunning);
    }

    /**
     * Sends one component's state as two extras: "component", which holds a code from 0 to 3, and
     * "status".
     */
    private void sendUpdateStatusBroadcast(int component, boolean isRunning) {

        Intent intent = new Intent();
        intent.setAction(Constants.BROADCAST_SOS_UPDATE);
        intent.putExtra("component", component);
        intent.putExtra("status", isRunning);
        sendBroadcast(intent);
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // BEGIN wowza methods
    ///////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onWZStatus(WOWZStatus wowzStatus) {
        // Only starting, ready and running refresh the notification and the status broadcasts;
        // idle and stopping are only logged.
        switch (wowzStatus.getState()) {
            case 0:
                Log.i(tag, "Audio idle");
                break;
            case 1:
                Log.i(tag, "Audio starting");
                updateStatus();
                break;
            case 2:
                Log.i(tag, "Audio ready");
                updateStatus();
                break;
            case 3:
                Log.i(tag, "Audio running");
                updateStatus();
                break;
            case 4:
                Log.i(tag, "Audio stopping");
                break;
        }
    }

    @Override
    public void onWZError(WOWZStatus wowzStatus) {
        // After an error, updateStatus re-reads the stream state, so the notification drops back
        // to "Connecting" if the stream is no longer in state 3.
        Log.w(tag, "Audio failure " + wowzStatus.getLastError().getErrorDescription());
        updateStatus();
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // BEGIN Activate SOS stuff
    ///////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onSOSActivateComplete(String sosId,
                                      String audioHostname,
                                      int audioPort,
                                      String audioApplication,
                                      String audioUsername,
                                      String audioPassword,
                                      String updateUrl,
                                      String deactivateUrl) {
        // Stores the server reply and clears the registering flag, so the next location result
        // takes the registered branch, posts the location and starts audio.
        Log.d(tag, "SOS activated with ID || " + sosId);

        mStatus.setSOSId(sosId);
        mStatus.setAudioHostname(audioHostname);
        mStatus.setAudioPort(audioPort);
        mStatus.setAudioApplication(audioApplication);
        mStatus.setAudioUsername(audioUsername);
        mStatus.setAudioPassword(audioPassword);
        mStatus.setUpdateUrl(updateUrl);
        mStatus.setDeactivateUrl(deactivateUrl);

        mStatus.setIsRegistering(false);



        // This only reports status; the audio stream is started by the next location result, not
        // here.
        updateStatus();
    }

    @Override
    public void onSOSActivateFailed() {
        // Clearing the registering flag lets the next location result start ActivateSOSTask again.
        Log.d(tag, "SOS activate failed.");

        mStatus.setIsRegistering(false);

        updateStatus();
    }

    /**
     * Undoes startLocationTracking: it removes the SOS location request and hands location back to
     * LocationService when the user shares location.
     */
    private void stopLocationTracking() {
        Log.d(tag, "stopLocationTracking");

        // We need to either stop monitoring (if the user isn't sharing their location) OR start normal location monitoring
        mLocationClient.removeLocationUpdates(mLocationCallback);
        if (Settings.isSharingLocation(this)) {
            LocationService.startMonitoringLocation(this);
        }
    }

    /**
     * Setting mBroadcast to null makes updateStatus report audio as not transmitting.
     */
    private void stopAudio() {
        if (mBroadcast != null) {
            mBroadcast.endBroadcast();
            mBroadcast = null;
        }
    }

    /**
     * Sends an action-only broadcast with no extras, used for the deactivation states.
     */
    private void SendBroadcast(String action) {
        Intent intent = new Intent();
        //Set the action to my Custom Action
        intent.setAction(action);
        //Send the Broadcast
        sendBroadcast(intent);
    }

    @Override
    public void onDeactivateSOSComplete() {
        // stopSelf only asks for the service to stop, so clearing the status and sending the
        // completion broadcast after it still run.
        Log.d(tag, "SOS deactivated on server. Stopping all updates.");
        Log.d(tag, "SOS Data removed.");


        Log.d(tag, "SOS data transmission stopped.");
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);

        // Remove the SOS information from the cache.
        new RootTaskCache(this).UnsetSOS();




        // Stop the foreground service and notification
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        stopSelf();

        mStatus.clear();

        // Notify the UI to update its state
        SendBroadcast(Constants.BROADCAST_SOS_DEACTIVATION_COMPLETE);
    }

    /**
     * deactivateSOS has already stopped location and audio and left isSosDeactivating set, so SOS
     * transmission does not resume by itself; only the UI is told.
     */
    @Override
    public void onDeactivateSOSFailed() {
        // Notify the UI that SOS deactivation has failed
        SendBroadcast(Constants.BROADCAST_SOS_DEACTIVATION_FAILED);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same LocalBinder.
        return mBinder;
    }

    private final IBinder mBinder = new LocalBinder();

    /**
     * A countdown start goes into the foreground at once with the countdown notification and then
     * asks the server to create the timer; the countdown itself starts only in
     * onSOSTimerActivateComplete.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Call the superclass's implementation
        super.onStartCommand(intent, flags, startId);

        // An SOS trigger skips the countdown entirely. After a sticky restart the intent is null:
        // an SOS that was registered goes on, and a countdown, whose time lived only in the ended
        // process, is not shown again.
        if (intent == null && !new SOSServiceStatus(this).isRegistered()) {
            // START_NOT_STICKY keeps the system from restarting the service again with nothing to
            // resume.
            stopSelf();
            return START_NOT_STICKY;
        }
        // By this point, a null intent means a restart with a registered SOS, which resumes SOS
        // mode.
        if (intent == null || intent.getBooleanExtra("triggeredSos", false)) {
            Log.i(tag, "onStartCommand - SOS triggered " + startId);
            SwitchToSos();
            return START_STICKY;


        } else {
            // foreground service time!
            // build the notification information
            Intent coreIntent = new Intent(this, SOSTimerActivity.class);

            // Tapping the countdown notification opens SOSTimerActivity.
            PendingIntent contentIntent = PendingIntent.getActivity(
                    this,
                    0, // class-local notification ID
                    coreIntent, // intent
                    PendingIntent.FLAG_IMMUTABLE); // flags


            Intent cancelTimerIntent = new Intent();
            cancelTimerIntent.setAction("com.quatavik.callmy.v2.CANCEL_SOS_TIMER");
            // setPackage makes the broadcast go only to this app, matching the non-exported
            // receiver. FLAG_CANCEL_CURRENT replaces any earlier pending intent for this action
            // and request code.
            cancelTimerIntent.setPackage(getPackageName());
            int flag = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent cancelIntent = PendingIntent.getBroadcast(this, 0, cancelTimerIntent,
                    flag);


            // Intent for Extend Timer button
            Intent extendSOSTimerIntent = new Intent(this, SOSTimerActivity.class);
            // Extend Timer opens SOSTimerActivity with this action instead of calling extendTimer
            // from the notification.
            extendSOSTimerIntent.setAction("com.quatavik.callmy.v2.EXTEND_SOS_TIMER");
            PendingIntent extendTimerPendingIntent = PendingIntent.getActivity(this, 0, extendSOSTimerIntent, PendingIntent.FLAG_IMMUTABLE);

            // Shown in place of the private countdown notification on a secure lock screen, with
            // only the title and no actions.
            NotificationCompat.Builder publicNotification =
                        new NotificationCompat.Builder(this, Constants.SOS_TIMER_CHANNEL_ID)
                                .setContentTitle("SOS timer active")
                                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                publicNotification.setSmallIcon(R.drawable.ic_stat_callmy_symbol_w);
                publicNotification.setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE);
                publicNotification.setColor(getResources().getColor(R.color.primary));

                // Notification - Basic
                mBuilder =
                        new NotificationCompat.Builder(this, Constants.SOS_TIMER_CHANNEL_ID)
                                .setContentTitle("SOS Countdown")
                                .setContentText("Starting SOS Timer...")
                                .setAutoCancel(true) // close the notification after it has been tapped
                                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                                .setContentIntent(contentIntent)
                                .setPublicVersion(publicNotification.build())
                                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                                .addAction(R.drawable.callmy_icon, "Cancel Timer", cancelIntent)
                                .addAction(R.drawable.callmy_icon, "Extend Timer", extendTimerPendingIntent);

                // icon
                mBuilder.setSmallIcon(R.drawable.ic_stat_callmy_symbol_w);
                mBuilder.setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE);
                mBuilder.setColor(getResources().getColor(R.color.primary));

                // The special-use type exists from Android 14 (UPSIDE_DOWN_CAKE); on earlier
                // versions no type is passed.
                int type = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    type = ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;
                }

                // Goes into the foreground before the server request below, so the service is
                // already in the foreground while it waits for the reply.
                ServiceCompat.startForeground(this, NOTIFICATION_ID, mBuilder.build(), type);


            if(intent != null){

                // get passed values
                int sosLengthInSeconds = intent.getIntExtra("timerLengthInSeconds", -1);
                // A missing timerLengthInSeconds extra becomes -1 and is sent, together with the
                // reason, to ActivateSOSTimerTask unchanged.
                String sosReason = intent.getStringExtra("timerReason");


                // start the activation task
                new ActivateSOSTimerTask(this, this, sosLengthInSeconds, sosReason).execute();
            }

        }
        // START_STICKY brings the service back after the process is killed, with a null intent,
        // which the checks at the top of this method handle.
        return START_STICKY;
    }

    /**
     * Reached from onFinish or from onStartCommand. It cancels any countdown, wakes the CPU,
     * replaces the foreground notification with the SOS alarm, starts location tracking and the
     * audio SDK, and starts registration when the new status has no deactivate URL.
     */
    public void SwitchToSos(){
        Log.i(tag, "Switching to SOS mode");

        // Cancel the timer if its running
        if (mCustomTimer != null) {
            mCustomTimer.cancel();
        }

        // Unset the SOS Timer in the cache
        cache.UnsetSOSTimer();

        // wake the device
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.quatavik.callmy.v2::SOSTimerServiceWakelockTag");
        // The 60000 ms timeout releases the lock after one minute by itself; the lock is not kept
        // anywhere to be released earlier.
        wakeLock.acquire(60000);

        // switch over to the sos activity
        // build the pending intent
        PendingIntent contentIntentFullscreen =
                PendingIntent.getActivity(
                        this,
                        3075, // request code
                        new Intent(this, SOSActivity.class)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // A new builder on the SOS channel replaces mBuilder, so later updateStatus calls edit
        // this SOS notification rather than the countdown one.
        mBuilder =
                new NotificationCompat.Builder(this, Constants.SOS_CHANNEL_ID)
                        .setContentTitle("SOS Activated")
                        .setCategory(Notification.CATEGORY_ALARM)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setStyle(
                                new NotificationCompat.BigTextStyle()
                                        .bigText("Transmitting SOS information"))
                        .setContentText("Transmitting SOS information")
                        .setOnlyAlertOnce(true) // so when data is updated don't make sound and alert in android 8.0+
                        .setContentIntent(contentIntentFullscreen)
                        .setFullScreenIntent(contentIntentFullscreen, true);

        // icon
        mBuilder.setSmallIcon(R.drawable.ic_stat_callmy_symbol_w);
        mBuilder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);
        mBuilder.setColor(getResources().getColor(R.color.primary));

        int type = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            type = ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;
        }

        // Same ID as the countdown notification, so the alarm notification replaces it while the
        // service stays in the foreground.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, mBuilder.build(), type);

        // Setup location callback
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                handleLocationChanged(locationResult.getLastLocation());
            }
        };
        // The client must exist before startLocationTracking, which requests updates through it.
        mLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // Start Location Service.
        startLocationTracking();



        // Initialize the SDK
        String key = "GOSK-XXXX-XXXX-XXXX-XXXX-XXXX";

        // An init failure is only logged; SOS mode continues with location and registration.
        if (WowzaGoCoder.init(getApplicationContext(), key) == null) {
            Log.d(tag, "onCreate - goCoder failure || " + WowzaGoCoder.getLastError().getErrorDescription());
        }
        // Associate audio input from the device microphone
        mGoCoderAudioDevice = new WOWZAudioDevice();

        // setup the status tracker
        mStatus = new SOSServiceStatus(this);

        //begin sos activation
        if (mStatus.getDeactivateUrl() == null){
            // start the activation task
            new ActivateSOSTask(this, this).execute();
            // A location result that comes before the reply then waits rather than registering too.
            mStatus.setIsRegistering(true);
        }
    }

    /**
     * Stops LocationService's normal monitoring so that only this high-accuracy request, every 30
     * seconds, runs; results arrive on the calling thread's Looper. Without location permission no
     * results come, and because audio is only started from handleLocationChanged, no stream starts
     * either.
     */
    private void startLocationTracking() {

        Log.d(tag, "startLocationTracking");

        // stop monitoring
        LocationService.stopMonitoringLocation(this);

        LocationRequest locationRequest = LocationRequest
                .create()
                .setInterval(30000) // We want 30 sec delay
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        try {
            // and here we start location updates
            mLocationClient.requestLocationUpdates(locationRequest, mLocationCallback, Looper.myLooper());
        } catch (SecurityException e) {
            Log.e(tag, "Could not start SOS monitoring due to missing permissions");
        }
    }

    /**
     * Each location result does one of three things: when registered, it posts the location and
     * makes sure audio is streaming; while registering, it waits; otherwise it starts
     * registration.
     */
    private void handleLocationChanged(Location location) {

        Log.d(tag, "Location updated received!");
        if(isSosDeactivating){
            Log.d(tag, "SOS deactivation in progress. Not sending location updates.");
            return;
        }

        // Location received
        if (mStatus.isRegistered()) {
            // Location received & we are registered
            new UpdateSOSLocationTask(
                    this,
                    mStatus.getUpdateUrl()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, location); // assuming we want parallel requests...

            // The broadcast and its config are built once from mStatus and reused; only stopAudio
            // sets the broadcast back to null.
            if (mBroadcast == null) {

                Log.d(tag, "Wowza GoCoder broadcast not ready. Creating.");

                mBroadcast = new WOWZBroadcast();
                mBroadcast.setStatusCallback(this);
                mBroadcastConfig = new WOWZBroadcastConfig();

                // set configuration for audio broadcast
                mBroadcastConfig.setAudioEnabled(true);
                mBroadcastConfig.setVideoEnabled(false);

                Log.d(tag, "Host || " + mStatus.getAudioHostname());
                mBroadcastConfig.setHostAddress(mStatus.getAudioHostname());
                Log.d(tag, "Port || " + mStatus.getAudioPort());
                mBroadcastConfig.setPortNumber(mStatus.getAudioPort());
                Log.d(tag, "SOS || " + mStatus.getSOSId());
                mBroadcastConfig.setApplicationName(mStatus.getAudioApplication());
                mBroadcastConfig.setStreamName(mStatus.getSOSId());
                mBroadcastConfig.setUsername(mStatus.getAudioUserName());
                mBroadcastConfig.setPassword(mStatus.getAudioPassword());

                mBroadcastConfig.setAudioBroadcaster(mGoCoderAudioDevice);

                WOWZStreamingError configValidationError = mBroadcastConfig.validateForBroadcast();
                // A validation error is shown to the user as a toast; the start below is not
                // skipped because of it.
                if (configValidationError != null) {
                    Toast.makeText(this, configValidationError.getErrorDescription(), Toast.LENGTH_LONG).show();
                }
            }
            // state 0 means the broadcast is idle
            if (mBroadcast.getStatus().getState() == 0) {
                // start new broadcast
                Log.d(tag, "Starting audio broadcast");
                // Started only from the idle state, so location results arriving every 30 seconds
                // do not restart a stream that is starting or running.
                mBroadcast.startBroadcast(mBroadcastConfig, this);
            }

        } else if (mStatus.isRegistering()) {

            // Nothing is sent; the reply to ActivateSOSTask clears the flag and a later result
            // continues.
            Log.d(tag, "SOS already registering. Must wait for it to complete");
            // Sos is already registering, we just need to wait for the call to complete

        } else {

            Log.d(tag, "Registering SOS");

            // Register Sos
            new ActivateSOSTask(this, this).execute();
            // The flag is set right after the request starts, so the next result waits instead of
            // registering a second time.
            mStatus.setIsRegistering(true);


        }
    }

}
