/*
 * Tests the main menu's settings items against a test server: location sharing, mute, check-in and
 * calling the SOS number, and also the notification diagnostics screen. Each test registers one
 * user and builds MainActivity with startMain. It then drives items through click, which requires
 * each item to be visible in the menu as MainActivity prepares it, and then runs Harness.idle.
 * Screens that MainActivity starts for a result are built separately, and their result code is fed
 * back with receiveResult, so the test does the system's part between the activities. The
 * assertions read the server's user record as well as the app's own state: Settings, the menu
 * checks and LocationManager requests.
 */
package com.quatavik.callmy.v2;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.Button;
import android.widget.PopupMenu;

import androidx.appcompat.widget.SwitchCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.Harness;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static final String PHONE = "+4791234567";
    /**
     * The application context shared with the activities, so permissions granted on it through
     * shadowOf also apply to main.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = Harness.start(context);
        server.addUser(PHONE, null);
        Harness.register(context, server, PHONE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private MainActivity startMain() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The result of Harness.idle is asserted, so startMain stops the test whenever the idle
        // reports false.
        assertTrue(Harness.idle());
        return main;
    }

    /** The options menu as MainActivity builds and prepares it now. */
    private Menu menu() {
        // A PopupMenu supplies a real Menu without an action bar; the anchor is only needed to
        // build it.
        Menu menu = new PopupMenu(main, main.findViewById(R.id.main_content_layout)).getMenu();
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void click(int itemId) throws Exception {
        // Checks visibility first, so clicking a hidden item fails here and is never sent to the
        // activity.
        assertTrue(menu().findItem(itemId).isVisible());
        shadowOf(main).clickMenuItem(itemId);
        assertTrue(Harness.idle());
    }

    private ShadowLocationManager locations() {
        return shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    }

    private String lastDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Share on: the menu item leads through the privacy screen (RESULT_OK) to the permission request. */
    private void agreeToShare() throws Exception {
        click(R.id.action_share_location);
        // Taking the next for-result intent both checks that the privacy screen comes first and
        // removes it from the queue.
        ShadowActivity.IntentForResult privacy = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LocationPrivacyInformationActivity.class.getName(), privacy.intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(LocationPrivacyInformationActivity.class, privacy.intent).setup().get();
        // The continue button finishes the screen; its result code is then handed back to main as
        // the system would hand it.
        screen.findViewById(R.id.location_privacy_continue_button).performClick();
        assertTrue(screen.isFinishing());
        shadowOf(main).receiveResult(privacy.intent, shadowOf(screen).getResultCode(), null);
    }

    /** The user answers the permission request that MainActivity made. */
    private void answerPermissionRequest(boolean grant) {
        // A permission request shows up as a started ACTION_REQUEST_PERMISSIONS activity. Taking
        // it here leaves the next queued intent to whatever main starts after the answer.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Arrays.asList(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), Arrays.asList(request.requestedPermissions));
        int result = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // Grants are added only when granting, so checkSelfPermission agrees with the result
        // passed below.
        if (grant) shadowOf(context).grantPermissions(request.requestedPermissions);
        // Both requested permissions get the same answer, in request order.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result, result});
    }

    /** Job 9: sharing on (privacy, permission, background rationale, POST, monitoring) and off (DELETE, monitoring stopped). */
    @Test
    public void shareLocationOnAndOff() throws Exception {
        startMain();
        assertFalse(menu().findItem(R.id.action_share_location).isChecked());
        agreeToShare();
        answerPermissionRequest(true);
        // With fine and coarse access but no background access, main next starts the background
        // rationale screen.
        ShadowActivity.IntentForResult rationale = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AlwaysAllowLocationRationalActivity.class.getName(), rationale.intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(AlwaysAllowLocationRationalActivity.class, rationale.intent).setup().get();
        // Leaving through Up sets the screen's result code; passing that back lets main go on and
        // save the setting.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        shadowOf(main).receiveResult(rationale.intent, shadowOf(screen).getResultCode(), null);
        assertTrue(Harness.idle());

        assertTrue(server.user(PHONE).sharingLocation);
        assertTrue(Settings.isSharingLocation(context));
        assertTrue(menu().findItem(R.id.action_share_location).isChecked());
        // Monitoring shows as GPS location requests registered with the LocationManager.
        assertFalse(locations().getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        // Off, with the device's location turned off: the DELETE carries that in its header.
        locations().setLocationEnabled(false);
        // With location off, the DELETE should still be sent and should carry false in
        // X-DeviceLocationEnabled.
        click(R.id.action_share_location);
        assertEquals("false", server.lastHeader(PHONE, "X-DeviceLocationEnabled"));
        assertFalse(server.user(PHONE).sharingLocation);
        assertFalse(Settings.isSharingLocation(context));
        assertFalse(menu().findItem(R.id.action_share_location).isChecked());
        // Monitoring has stopped, so no GPS requests remain.
        assertTrue(locations().getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    /** Job 9 branches: a denied permission shares nothing; with background access granted no rationale is shown. */
    @Test
    public void shareLocationPermissionBranches() throws Exception {
        startMain();
        agreeToShare();
        answerPermissionRequest(false);
        assertEquals("Location sharing needs access to your location.", lastDialogMessage());
        // After a denial no rationale screen is started and nothing is sent to the server.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertFalse(server.user(PHONE).sharingLocation);

        // With all three permissions held in advance, agreeToShare goes straight to the save, with
        // no permission request and no rationale.
        shadowOf(context).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION);
        agreeToShare();
        assertTrue(Harness.idle());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertTrue(server.user(PHONE).sharingLocation);
        assertTrue(Settings.isSharingLocation(context));
    }

    /** Job 10: mute sets mutedUntil on the server, unmute clears it; the item's check follows. */
    @Test
    public void muteAndUnmute() throws Exception {
        startMain();
        assertFalse(menu().findItem(R.id.action_mute_notifications).isChecked());
        // Each click toggles mute; the server's mutedUntil and the item's check are read after
        // each one.
        click(R.id.action_mute_notifications);
        assertEquals("2029-01-01T00:00:00", server.user(PHONE).mutedUntil);
        assertTrue(menu().findItem(R.id.action_mute_notifications).isChecked());
        click(R.id.action_mute_notifications);
        assertNull(server.user(PHONE).mutedUntil);
        assertFalse(menu().findItem(R.id.action_mute_notifications).isChecked());
    }

    /** Jobs 9 and 10: a save the server refuses turns the item back and tells the user. */
    @Test
    public void refusedSavesRevert() throws Exception {
        // Sharing starts on, so a refused switch-off must leave the item checked and the server
        // unchanged.
        server.user(PHONE).sharingLocation = true;
        startMain();
        // From here on the server answers this device with 401.
        server.rejectDevice(PHONE, 401);
        click(R.id.action_mute_notifications);
        assertTrue(lastDialogMessage().startsWith("Failed to update your settings."));
        // The refused mute leaves the item unchecked, as it was before the click.
        assertFalse(menu().findItem(R.id.action_mute_notifications).isChecked());
        click(R.id.action_share_location);
        assertTrue(lastDialogMessage().startsWith("Failed to update your settings."));
        assertTrue(menu().findItem(R.id.action_share_location).isChecked());
        assertTrue(server.user(PHONE).sharingLocation);
        assertNull(server.user(PHONE).mutedUntil);
    }

    /** Job 12: check in while the root has a checkin link; the server records it and the item hides. */
    @Test
    public void checkIn() throws Exception {
        // Makes the root carry a checkin link, so the item is visible once main loads.
        server.makeCheckInDue(PHONE);
        startMain();
        click(R.id.action_check_in);
        assertEquals("You have checked in.", lastDialogMessage());
        assertEquals(1, server.user(PHONE).checkIns);
        assertFalse(server.user(PHONE).checkInDue);
        assertFalse(menu().findItem(R.id.action_check_in).isVisible());
    }

    /** Job 12 error: a check-in the server refuses is reported. */
    @Test
    public void checkInRefused() throws Exception {
        server.makeCheckInDue(PHONE);
        startMain();
        // Cleared after main loaded the root: the item stays visible, but the server refuses the
        // check-in.
        server.user(PHONE).checkInDue = false;
        click(R.id.action_check_in);
        assertEquals("Failed to perform check-in. Please try again!", lastDialogMessage());
        assertEquals(0, server.user(PHONE).checkIns);
    }

    /** Job 15: the item shows the root's SOS number and dials it; without a number it is hidden. */
    @Test
    public void callSosNumber() throws Exception {
        server.setSosFeatures(PHONE, true, true, "+4711223344");
        startMain();
        assertEquals("Call +4711223344", menu().findItem(R.id.action_call_sos).getTitle().toString());
        click(R.id.action_call_sos);
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:+4711223344"), dial.getData());

        // An empty number hides the item; a new MainActivity is built so that the root is read
        // again.
        server.setSosFeatures(PHONE, true, true, "");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Harness.idle());
        assertFalse(menu().findItem(R.id.action_call_sos).isVisible());
    }

    /** Job 18: test alerts post their configs' notifications, the player's comes round again, the report is shared through the FileProvider, the switch sets the preference. */
    @Test
    public void notificationDiagnostics() throws Exception {
        // The sound the critical test plays. The media info registered for it (1000 ms) lets
        // ShadowMediaPlayer prepare and play it.
        Uri sound = Uri.parse("android.resource://com.quatavik.callmy.v2/2131755008");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Every player created is kept, so the test can check that the first one plays.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as a device's player
            players.add(player);
        });
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Alarm volume 1, checked again after the test alert to show the test leaves it unchanged.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        startMain();
        click(R.id.action_notification_diagnostics);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(NotificationDiagnosticsActivity.class.getName(), next.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(NotificationDiagnosticsActivity.class, next).setup().get();

        Button test = screen.findViewById(R.id.button_test_critical_alerts);
        // Eight tests make one round; the label shows which test comes next.
        assertEquals("Test Critical Alerts [1 of 8]", test.getText().toString());
        // The critical channel may bypass Do Not Disturb, but with no policy access nothing is raised.
        test.performClick();
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("TEST: Critical Alert [ignore]", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("callmy_channel_02_1", posted.get(0).getChannelId());
        assertEquals(Notification.CATEGORY_ALARM, posted.get(0).category);
        assertTrue(players.get(0).isPlaying());
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        // The button stays disabled while a test runs; five seconds of clock end the test, clear
        // its notification and move the label on to 2 of 8.
        assertFalse(test.isEnabled());
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals("Test Critical Alerts [2 of 8]", test.getText().toString());

        // With policy access granted and a policy set, tests 2 to 8 each post a notification whose
        // category is recorded.
        shadowOf(notifications).setNotificationPolicyAccessGranted(true); // a device always has a policy
        notifications.setNotificationPolicy(new NotificationManager.Policy(0, 0, 0));
        List<String> categories = new ArrayList<>();
        for (int i = 2; i <= 8; i++) {
            test.performClick();
            categories.add(shadowOf(notifications).getAllNotifications().get(0).category);
            ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        }
        assertEquals(Arrays.asList("alarm", "alarm", "msg", "msg", "call", "alarm", "alarm"), categories);
        // Round two starts again with the player's test.
        test.performClick();
        assertTrue(players.get(0).isPlaying());

        // Diagnostics are shared as a SEND intent wrapped in a chooser, with the report in
        // EXTRA_STREAM.
        screen.findViewById(R.id.collect_diagnostics).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri report = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", report.getScheme());
        assertEquals("com.quatavik.callmy.v2.fileprovider", report.getAuthority());
        // Read as the receiving app would; not closed, as closing needs java.io opened to Robolectric.
        List<String> lines = new BufferedReader(new InputStreamReader(context.getContentResolver().openInputStream(report)))
                .lines().collect(Collectors.toList());
        assertTrue(lines.contains("App Version: 4.2.2"));
        assertTrue(lines.contains("Permissions: "));
        assertTrue(lines.contains("Notification Channels: "));

        SwitchCompat alternative = screen.findViewById(R.id.switch_alternative_notification);
        assertFalse(alternative.isChecked());
        // Clicking the switch writes true to the alternativeNotification preference.
        alternative.performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("alternativeNotification", false));
    }
}
